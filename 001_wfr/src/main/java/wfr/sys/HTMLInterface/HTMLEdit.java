/*
 * Renders a single-line edit component and emits its client-side script settings. The constructor
 * decides whether the field is a date or a number. designJsObject prints lines for maximum length,
 * type flags, placeholder and auto-complete settings. For database-aware date fields that are not
 * read-only, innerHTML prints the month and year from date() before delegating to the parent
 * class.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.Decoder;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLEdit extends HTMLElement
{
  private static final long serialVersionUID = -2719943154148344760L;
  private boolean isNumeric = false;
  private boolean isDate = false;

  /**
   * Starts from the current time and overrides it only when the value is non-empty. A result-set
   * date is used when rs is present and the component is not crypted (null for multiple fields).
   * Otherwise the shown value is parsed with the resource date pattern, and a parse failure leaves
   * the current time in place.
   */
  private Calendar date()
    throws Exception
  {
    Calendar cal = Calendar.getInstance();

    Object value = null;

    if ((value = getValue()) != null) {
      if ((value.toString().length() > 0)) {
        if ((this.rs != null) && (!this.component.isCrypt())) {
          Date date = (this.component.isMultipleField()) ? null : this.rs.getDate(this.component.getFields()[0]);

          if (date != null) {
            java.util.Date javaDate = new java.util.Date(date.getTime());

            cal.setTime(javaDate);
          }
        }
        else {
          DateFormat formatter = new SimpleDateFormat(getResources().getDatePattern());

          java.util.Date date = null;
          try {
            date = formatter.parse(getShowValue());
          }
          catch (Exception ex) {
          }

          if (date != null) {
            cal.setTime(date);
          }
        }

      }

    }

    return cal;
  }

  public void designJsObject() throws Exception {
    super.designJsObject();

    // A positive maximum size from the property takes priority. Example: a value of "0" is
    // ignored, so a single data field of size 40 emits 40 instead.
    String maxSizeString = this.component.getProperty(ComponentProperty.TAMANHO_MAXIMO);

    boolean findMaxSize = false;

    if ((maxSizeString != null) && (maxSizeString.trim().length() > 0)) {
      int maxSize = Integer.parseInt(maxSizeString.trim());

      if (maxSize > 0) {
        findMaxSize = true;
        this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + maxSize + Decoder.decode(""));
      }
    }

    if ((findMaxSize ^ true)&&(this.component.isDBAware())&&(!this.component.isMultipleField())&&(this.component.getDataFields() != null)&&(this.component.getDataFields()[0] != null)&&(this.component.getDataFields()[0].getDataType().getSize() > 0))
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + this.component.getDataFields()[0].getDataType().getSize() + Decoder.decode(""));
    }

    if (this.isNumeric)
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode(""));
    }

    if (this.isDate)
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode(""));
    }

    if (this.component.isPassword())
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode(""));
    }
    
    String secondType = null;
    
    // The placeholder is trimmed and emitted only when non-empty. The auto-complete list below is
    // not trimmed, so a value made only of spaces is still emitted.
    if ((secondType = this.component.getProperty(ComponentProperty.PLACE_HOLDER).trim()).length() > 0)
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("")+secondType+Decoder.decode(""));
    }

    if ((secondType = this.component.getProperty(ComponentProperty.LISTA_AUTO_COMPLETAR)).length() > 0)
    {
      this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + secondType + Decoder.decode(""));
    }
    
    // Always emitted; the flag defaults to true when the property is not set.
    this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + this.component.getPropertyAsBool(ComponentProperty.AUTO_COMPLETAR,true) + Decoder.decode(""));
  }

  public HTMLEdit(HTMLInterface htmlInterface, WFRData data, WFRSystem resources, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception
  {
    super(htmlInterface, data, resources, component, rs, out);

    if ((component.isMultipleField() ^ true)&&(component.getDataFields() != null)&&(component.getDataFields()[0] != null))
    {
      // SQL type 91 is java.sql.Types.DATE, so a date SQL type marks the field as a date even when
      // its data type does not.
      this.isDate = ((component.getDataFields()[0].getDataType().isDate()) || (component.getSQLTypeProperty() == 91));
    }

    // Content type 2 forces date handling and content type 1 forces numeric handling, whatever the
    // data field's type.
    if (this.contentType == 2) {
      this.isDate = true;
    }

    this.isNumeric = ((super.isNumeric()) || (this.contentType == 1));
  }

  public void innerHTML(WFRPrintWriter printWriter, String value) throws Exception
  {
    // Components that are not database-aware produce no output here at all.
    if (this.component.isDBAware()) {
      if ((this.isDate) && (super.isReadOnly() ^ true)) {
        Calendar cal = date();

        // Calendar fields 2 and 1 are MONTH and YEAR. MONTH is zero-based, so a March value emits
        // mes 2.
        int mes = cal.get(2);
        int ano = cal.get(1);

        this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + mes + Decoder.decode(""));
        this.out.println(Decoder.decode("") + this.component.getCode() + Decoder.decode("") + ano + Decoder.decode(""));
      }
      super.innerHTML(printWriter,value);
    }
  }
}
