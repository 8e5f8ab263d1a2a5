/*
 * Renders one form image component as HTML and script text written to the element's output stream.
 * The constructor sets the image kind, the url and dBAware from the component's field and
 * properties. hasImage checks the current row of rs for image content. getMD5 hashes that content,
 * and designJsObject and innerHTML print it with the other script lines. getGridShowValue builds
 * the text of one grid cell, using a per-row url and a click command. All of these read the
 * inherited component, data, rs and out, so rs must already be positioned on the row being drawn.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRImage;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class HTMLImage extends HTMLElement {

  private static final long serialVersionUID = 8954918532626266408L;
  
  /**
   * Kinds of image held in imageType. The constructor picks one of them, and only URL_IMAGE makes
   * hasImage, getMD5, innerHTML and getGridShowValue skip reading the row.
   */
  public static final int DATABASE_IMAGE = 1;
  public static final int DIGITAL_CAPTURE_IMAGE = 2;
  public static final int URL_IMAGE = 3;
  
  /**
   * Set only by the constructor. It stays null when the component is null or has no field and no
   * URL or IMAGEM property.
   */
  private String url;
  /**
   * Read once from a system advanced property. When true, grid cells get a compact click command
   * built from codes instead of getGridClickCommand.
   */
  private boolean optmizeGridComponents;
  private int imageType;
  
  private Logger logger = Logger.getLogger(getClass());

  /**
   * Image values are never typed in, so the value is ignored and false is returned.
   */
  public boolean setValue(String value) throws Exception {
    return false;
  }

  /**
   * Joins the component's field names with an a.a piece between them. For fields X and Y the
   * result is "X", then the piece, then "Y". It is empty when the component is null or has no
   * fields.
   */
  public String getValue() {
    String ret = "";
    if (component != null) {
      for (String field:component.getFields()) {
        if (ret.length() > 0) ret += a.a("")+field; else ret = field;
      }
    }
    return ret;
  }

  public String design(WFRImage img, String mainUrl, String alt) {
    return design(getImage(img), mainUrl, alt);
  }

  /**
   * Returns an empty string unless the component is DB-aware, the image is not URL_IMAGE and
   * hasImage is true. A binary column hashes its bytes. A text column is treated as a file name
   * under WFRConfig.filesDir(): the file's bytes are hashed if it exists, otherwise the text
   * itself is hashed.
   */
  private String getMD5() throws Exception {
    String md5 = "";
    if (component.isDBAware() && imageType!=URL_IMAGE && hasImage()) {
      if (data.isBinary(rs, component.getField())) {
        md5 = Functions.MD5AsString(rs.getBytes(component.getField()));
      } else {
        File f = new File(WFRConfig.filesDir()+File.separator+rs.getString(component.getField()));
        if (f.exists()) {
          md5 = Functions.MD5AsString(Functions.getBytesFromFile(f.getAbsolutePath()));  
        } else {
          md5 = Functions.MD5AsString(rs.getString(component.getField()));
        }
      }
    }
    return md5;
  }
  
  /**
   * Any exception is logged and leaves ret empty, including one from the CachedResultSet cast
   * below when rs is another kind of result set.
   */
  public String getGridShowValue(HTMLElement grid, int row, int column) {
    String ret = "";
    try {
      if (component != null && hasImage()) {
        String rurl = url;
        // A row-bound image needs its own url per row. A cached result set is addressed by the row
        // index, and any other result set by the primary-key criteria of the current row.
        if (imageType != URL_IMAGE) {
          Criteria crit = new Criteria(component.getForm().getPrimaryKeys(), rs);
          String critStr = crit.toString();
          if (((CachedResultSet)rs).isCached()) {
            rurl = a.a("")+component.getForm().getSystem().getCode()+a.a("")+component.getForm().getCodeStr()+a.a("")+component.getCodeStr()+a.a("")+getValue()+a.a("")+component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO)+a.a("")+row;
          } else {
            rurl = a.a("")+sys.getCode()+a.a("")+component.getForm().getCode()+a.a("")+getValue()+a.a("")+critStr;
          }
        }
        // onClick is cleared before processEvents, so events from an earlier cell's call are not
        // kept.
        onClick.clear(); processEvents();
        String cmd;
        if (optmizeGridComponents) {
          cmd = a.a("")+grid.getComponent().getCode()+a.a("")+component.getCode()+a.a("")+row+a.a("")+column+a.a("");
        } else {
          cmd = getGridClickCommand(grid, row, column);
        }
        ret = a.a("")+rurl+a.a("")+getWidth()+a.a("")+getHeight()+a.a("")+getGridJSONProperties(cmd)+a.a("")+grid.getComponent().getCode()+a.a("");
      }
    } catch (Exception e) {
      logger.error(htmli.getUser(), sys.getCode(), e);
    }
    return ret;
  }

  /**
   * The defaults set here are DATABASE_IMAGE and dBAware true. The branches below override them.
   */
  public HTMLImage(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs , PrintWriter out) throws Exception {
    super(htmli, data, sys, component, rs, out);
    imageType = DATABASE_IMAGE;
    optmizeGridComponents = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
    dBAware = true;        
    if (component != null) {
      // A bound field gives a row-fed url made of system, form and component codes, getValue() and
      // the encryption flag.
      if (getField().length() > 0) {
        url = a.a("")+component.getForm().getSystem().getCode()+a.a("")+component.getForm().getCodeStr()+a.a("")+component.getCodeStr()+a.a("")+getValue()+a.a("")+component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO);
        // A non-blank CAMPO_COD_IMP_DIGITAL selects DIGITAL_CAPTURE_IMAGE, and a blank one keeps
        // DATABASE_IMAGE.
        imageType = component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim().length() == 0?DATABASE_IMAGE:DIGITAL_CAPTURE_IMAGE;
      } else if (component.getProperty(ComponentProperty.URL).length() > 0 || component.getProperty(ComponentProperty.IMAGEM).length() > 0) {
        // URL takes precedence over IMAGEM when both are set.
        url = component.getProperty(ComponentProperty.URL);
        if (url.length() == 0) url = component.getProperty(ComponentProperty.IMAGEM);
        dBAware = false;
        imageType = URL_IMAGE;
        // A url that starts and ends with the two a.a markers is made relative by prefixing the
        // system and form codes.
        if (url.startsWith(a.a(""))&&url.endsWith(a.a(""))) {
          url = a.a("")+sys.getCode()+a.a("")+component.getForm().getCodeStr()+a.a("")+url;
        }
      } else {
        // With no source at all, imageType stays DATABASE_IMAGE, url stays null and the element is
        // not DB-aware.
        dBAware = false;
      }
    } 
  }


  public String getOldShowValue() { return a.a(""); }
  public boolean setValue(String value, String key) throws Exception { return false; }
    
  /**
   * Returns true without reading the row for non-DB-aware or URL images, and false when the row
   * has no data. Each text field overwrites found. So with a binary field followed by a blank text
   * field the result is false, while a binary field with a non-null stream only ever sets it to
   * true.
   */
  private boolean hasImage() throws Exception {
    boolean has = true;
    if (component.isDBAware() && imageType != URL_IMAGE) {
      boolean found = false;
      if (data.hasData(rs)) {
        for (String field:component.getFields()) {
          if (data.isBinary(rs, field)) {
            InputStream bin = null;
            try {
              // A failure to open the stream is logged and counts as no image for that field.
              bin = rs.getBinaryStream(field);
            } catch (Exception e) {
              logger.error(htmli.getUser(), sys.getCode(), e);
            }
            if (bin != null) found = true;
          } else {
            found = (rs.getString(field)!=null&&rs.getString(field).trim().length()> 0);   
          }
        }
      }
      has = found;
    }
    return has;
  }

  public String design(String img, String mainUrl, String alt) { return design(img, mainUrl, alt, 0, 0); }

  /**
   * A non-empty mainUrl wraps the image in opening and closing link pieces. Each positive zoom
   * size adds a popup piece. For example, zoomWidth 300 with zoomHeight 0 adds only the width
   * piece. alt is placed twice.
   */
  public String design(String img, String mainUrl, String alt, int zoomWidth, int zoomHeight) {
    String url = "";
    String urlEnd = "";
    if (mainUrl.length() > 0) {
      url = a.a("")+mainUrl+a.a("");
      urlEnd = a.a("");
    }
    String imagePopup = "";
    if (zoomWidth > 0) {
      imagePopup = a.a("")+zoomWidth+a.a("");
    }
    if (zoomHeight > 0) {
      imagePopup += a.a("")+zoomHeight+a.a("");
    }
    return url+a.a("")+img+a.a("")+alt+a.a("")+alt+a.a("")+imagePopup+a.a("")+urlEnd;
  }
  
  public String getImage(WFRImage imageGenerator) {
    return imageGenerator.getMainImage();
  }
  
  /**
   * Writes to out, not to writer. URL images print nothing, because their state does not change
   * with the row.
   */
  public void innerHTML(WFRPrintWriter writer, String mainUrl) throws Exception {
    if (imageType!=URL_IMAGE) {
      out.println(a.a("")+component.getCode()+a.a("")+hasImage()+a.a("")+mainUrl+a.a("")+getMD5()+a.a(""));
    }
  }

  /**
   * A non-blank onClick gives a JSON-like string with the enabled and read-only flags, the command
   * and the escaped hint. Otherwise the inherited no-argument version is used.
   */
  protected String getGridJSONProperties(String onClick) {
    if (onClick != null && onClick.trim().length() > 0) {
      String hint = component.getProperty(ComponentProperty.DICA);
      if (hint != null && hint.length() > 0) hint = Functions.translate(hint, component.getForm(), sys.getApplicationResources());
      StringBuilder str = new StringBuilder();
      str.append(a.a(""));
      str.append(a.a("")).append(isEnabled());
      str.append(a.a(""));
      str.append(a.a("")).append(isReadOnly());
      str.append(a.a(""));
      str.append(a.a("")).append(a.a("")).append(onClick).append(a.a(""));
      str.append(a.a(""));
      str.append(a.a("")).append(Functions.stringToJs(hint)).append(a.a(""));
      str.append(a.a(""));
      return str.toString();
    } else {
      return getGridJSONProperties();
    }
  }
  
  public String getShowValue() {
    return a.a("");
  }
  
  @Override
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
    str.append(Functions.stringToJs(getDescription())).append(a.a(""));
    str.append(url).append(a.a(""));
    str.append(imageType).append(a.a(""));
    str.append(component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO)).append(a.a(""));
    str.append(component.getPropertyAsBool(ComponentProperty.LENTE_AUMENTO, false)).append(a.a(""));
    out.println(str);
    out.println(a.a("")+component.getCode()+a.a("")+hasImage()+a.a(""));
    out.println(a.a("")+component.getCode()+a.a("")+component.getProperty(ComponentProperty.EXIBICAO)+a.a(""));
    // The description line is printed only when the interface is accessed in PERMISSION mode.
    if (htmli.getAccess() == AccessType.PERMISSION)  {
      out.println(a.a("")+component.getCode()+a.a("")+Functions.stringToJs(component.getDescription())+a.a(""));
    }
    out.println(a.a("")+component.getCode()+a.a("")+component.getPropertyAsInt(ComponentProperty.TIPO_EXIBICAO)+a.a(""));
    out.println(a.a("")+component.getCode()+a.a("")+component.getPropertyAsInt(ComponentProperty.LARGURA_ZOOM)+a.a(""));
    out.println(a.a("")+component.getCode()+a.a("")+component.getPropertyAsInt(ComponentProperty.ALTURA_ZOOM)+a.a(""));
    out.println(a.a("")+component.getCode()+a.a("")+getMD5()+a.a(""));
  }

  /**
   * Same as the five-argument design, with popupId and popupTitle placed after the popup pieces
   * and before the closing link piece.
   */
  public String design(String img, String mainUrl, String alt, int zoomWidth, int zoomHeight, String popupId, String popupTitle) {
    String url = "";
    String urlEnd = "";
    if (mainUrl.length() > 0) {
      url = a.a("")+mainUrl+a.a("");
      urlEnd = a.a("");
    }
    String imagePopup = "";
    if (zoomWidth > 0) {
      imagePopup = a.a("")+zoomWidth+a.a("");
    }
    if (zoomHeight > 0) {
      imagePopup += a.a("")+zoomHeight+a.a("");
    }
    return url+a.a("")+img+a.a("")+alt+a.a("")+alt+a.a("")+imagePopup+a.a("")+popupId+a.a("")+popupTitle+a.a("")+urlEnd;
  }
}
