/*
 * Renders a form label as script lines written to out. designJsObject prints the object with its
 * geometry and text, then optional alignment and wrap lines. innerHTML reprints only the current
 * value, and only for DB-aware labels. Labels are excluded from tab order.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLLabel extends HTMLElement
{
  private static final long serialVersionUID = -1539993806327604851L;
  /**
   * Comes from QUEBRA_AUTOMATICA_DE_LINHA. It is also printed as its own line by designJsObject.
   */
  private boolean wrap;
  /**
   * True when either of two system advanced properties is true. The text is HTML-escaped only when
   * this and wrap are both true.
   */
  private boolean scriptDisabled;
  
  public HTMLLabel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs , PrintWriter out) throws Exception
  {
    super(htmli, data, sys, component, rs, out);
    tabable = false;
    this.scriptDisabled = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))||Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
    this.wrap = component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA);
  }

  public void innerHTML(WFRPrintWriter writer, String mainUrl) throws Exception
  {
    if (component.isDBAware()) {
      String v = getJsShowValue();
      if (wrap&&scriptDisabled) v = Functions.stringToHTMLString(v);
      out.println(a.a("")+component.getCode()+a.a("")+v+a.a(""));
    }
  }
  
  /**
   * Uses the component's own width rather than the inherited computation.
   */
  public int getWidth() {
    return component.getWidth();
  }
  
  public void designJsObject() throws Exception {
    StringBuilder str = new StringBuilder();
    str.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
    str.append(component.getForm().getSystem().getCode()).append(a.a(""));
    str.append(component.getForm().getCode()).append(a.a(""));
    str.append(component.getCode()).append(a.a(""));
    str.append(getX()).append(a.a(""));
    str.append(getY()).append(a.a(""));
    str.append(getWidth()).append(a.a(""));
    str.append(getHeight()).append(a.a(""));
    str.append(a.a(""));
    String s;
    // A DB-aware label shows the row value, and a static label shows its description converted by
    // toJs.
    if (component.isDBAware()) {
      s = getJsShowValue();
      if (wrap&&scriptDisabled) s = Functions.stringToHTMLString(s);
    } else {
      s = toJs(getDescription());
    }
    str.append(s);
    str.append(a.a("")).append(a.a(""));
    out.println(str);
    String alignment;
    // Each alignment line is printed only when the property is non-blank, trimmed and lowercased.
    if((alignment = component.getProperty(ComponentProperty.HORIZONTAL_ALIGNMENT)).trim().length() > 0) {
      out.println(a.a("")+component.getCode()+a.a("")+alignment.toLowerCase().trim()+a.a(""));
    }
    if((alignment = component.getProperty(ComponentProperty.VERTICAL_ALIGNMENT)).trim().length() > 0) {
      out.println(a.a("")+component.getCode()+a.a("")+alignment.toLowerCase().trim()+a.a(""));
    }
    if (wrap) out.println(a.a("")+component.getCode()+a.a(""));
    
  }

}
