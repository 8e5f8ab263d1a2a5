/*
 * Maps a component's one-character type code to three things: a localized display name, a simple
 * class name, and a new renderer element. Chart ('A') and series ('S') elements can be replaced by
 * registering an HTMLElementInstance through setClassChart or setClassSerie. These are static
 * fields shared by every caller, so a registration must happen before getInstance to take effect.
 * The three switches cover different codes: 'N' and 'S' can be built but have no name or class
 * name, and any code not listed yields null from getInstance.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Resources;

public class HTMLElementFactory
{
  private static HTMLElementInstance CHART_CLASS;
  private static HTMLElementInstance SERIE_CLASS;

  /**
   * Example: type 'E' returns the LABEL_TEXTBOX resource string. Codes not listed, including 'N'
   * and 'S', fall through to LABEL_UNKNOWN.
   */
  public static String getComponentName(WFRComponent component, Resources resources)
  {
    switch (component.getType()) {
    case 'G':
      return resources.getString(ExceptionMessage.LABEL_GRID);
    case 'K':
      return resources.getString(ExceptionMessage.LABEL_DYNAMIC_LIST);
    case 'C':
      return resources.getString(ExceptionMessage.LABEL_LIST);
    case 'R':
      return resources.getString(ExceptionMessage.LABEL_OPTIONS);
    case 'H':
      return resources.getString(ExceptionMessage.LABEL_CHECKING);
    case 'Z':
      return resources.getString(ExceptionMessage.LABEL_HIDDEN_TEXT);
    case 'A':
      return resources.getString(ExceptionMessage.LABEL_CHART);
    case 'V':
      return resources.getString(ExceptionMessage.LABEL_FRAME);
    case 'D':
      return resources.getString(ExceptionMessage.LABEL_SUBFORM);
    case 'E':
      return resources.getString(ExceptionMessage.LABEL_TEXTBOX);
    case 'M':
      return resources.getString(ExceptionMessage.LABEL_LONG_TEXT);
    case 'I':
      return resources.getString(ExceptionMessage.LABEL_IMAGE);
    case 'L':
      return resources.getString(ExceptionMessage.LABEL_TEXT);
    case 'T':
      return resources.getString(ExceptionMessage.LABEL_TREEVIEW);
    case 'U':
      return resources.getString(ExceptionMessage.LABEL_DUAL_LIST);
    case 'B':
      return resources.getString(ExceptionMessage.LABEL_BUTTON);
    case 'W':
      return resources.getString(ExceptionMessage.LABEL_MAKER_FLOW_COMPONENT);
    }
    return resources.getString(ExceptionMessage.LABEL_UNKNOWN);
  }

  /**
   * A null argument restores the built-in HTMLSerie.
   */
  public static void setClassSerie(HTMLElementInstance serieClass)
  {
    SERIE_CLASS = serieClass;
  }

  /**
   * Always builds a hidden element, whatever the component's type. The arguments are reordered to
   * match the constructor's order (resources before component).
   */
  public static HTMLHidden getHiddenInstance(HTMLInterface htmlInterface, WFRData data, WFRComponent component, WFRSystem resources, ResultSet rs, PrintWriter out)
    throws Exception
  {
    return new HTMLHidden(htmlInterface, data, resources, component, rs, out);
  }

  /**
   * A null argument restores the built-in HTMLChart.
   */
  public static void setClassChart(HTMLElementInstance chartClass)
  {
    CHART_CLASS = chartClass;
  }

  /**
   * Returns null for codes that are not listed, such as 'N' and 'S', even though getInstance can
   * build those.
   */
  public static String getComponentClassName(WFRComponent component)
  {
    switch (component.getType()) {
    case 'G':
      return HTMLGrid.class.getSimpleName();
    case 'K':
      return HTMLLookup.class.getSimpleName();
    case 'C':
      return HTMLComboBox.class.getSimpleName();
    case 'R':
      return HTMLRadioGroup.class.getSimpleName();
    case 'H':
      return HTMLCheckbox.class.getSimpleName();
    case 'Z':
      return HTMLHidden.class.getSimpleName();
    case 'A':
      return HTMLChart.class.getSimpleName();
    case 'V':
      return HTMLGroupBox.class.getSimpleName();
    case 'D':
      return HTMLDetailPanel.class.getSimpleName();
    case 'E':
      return HTMLEdit.class.getSimpleName();
    case 'M':
      return HTMLMemo.class.getSimpleName();
    case 'I':
      return HTMLImage.class.getSimpleName();
    case 'T':
      return HTMLTreeview.class.getSimpleName();
    case 'U':
      return HTMLDualList.class.getSimpleName();
    case 'L':
      return HTMLLabel.class.getSimpleName();
    case 'B':
      return HTMLButton.class.getSimpleName();
    case 'W':
      return HTMLMakerFlowComponent.class.getSimpleName();
    }
    return null;
  }

  /**
   * Each element receives the same six arguments. The returned element is null when the type code
   * matches no case.
   */
  public static HTMLElement getInstance(HTMLInterface htmlInterface, WFRData data, WFRComponent component, WFRSystem resources, ResultSet rs, PrintWriter out)
    throws Exception
  {
    HTMLElement objectDesigner = null;

    switch (component.getType()) {
    case 'G':
      objectDesigner = new HTMLGrid(htmlInterface, data, resources, component, rs, out);
      break;
    case 'K':
      objectDesigner = new HTMLLookup(htmlInterface, data, resources, component, rs, out);
      break;
    case 'C':
      objectDesigner = new HTMLComboBox(htmlInterface, data, resources, component, rs, out);
      break;
    case 'R':
      objectDesigner = new HTMLRadioGroup(htmlInterface, data, resources, component, rs, out);
      break;
    case 'H':
      objectDesigner = new HTMLCheckbox(htmlInterface, data, resources, component, rs, out);
      break;
    case 'Z':
      objectDesigner = new HTMLHidden(htmlInterface, data, resources, component, rs, out);
      break;
    case 'A':
      // A registered chart factory takes precedence over the built-in HTMLChart.
      if (CHART_CLASS != null)
        objectDesigner = CHART_CLASS.newInstance(htmlInterface, data, resources, component, rs, out);
      else {
        objectDesigner = new HTMLChart(htmlInterface, data, resources, component, rs, out);
      }
      break;
    case 'V':
      objectDesigner = new HTMLGroupBox(htmlInterface, data, resources, component, rs, out);
      break;
    case 'D':
      objectDesigner = new HTMLDetailPanel(htmlInterface, data, resources, component, rs, out);
      break;
    case 'E':
      objectDesigner = new HTMLEdit(htmlInterface, data, resources, component, rs, out);
      break;
    case 'M':
      objectDesigner = new HTMLMemo(htmlInterface, data, resources, component, rs, out);
      break;
    case 'I':
      objectDesigner = new HTMLImage(htmlInterface, data, resources, component, rs, out);
      break;
    case 'T':
      objectDesigner = new HTMLTreeview(htmlInterface, data, resources, component, rs, out);
      break;
    case 'N':
      objectDesigner = new HTMLTreeViewLevel(htmlInterface, data, resources, component, rs, out);
      break;
    case 'U':
      objectDesigner = new HTMLDualList(htmlInterface, data, resources, component, rs, out);
      break;
    case 'L':
      objectDesigner = new HTMLLabel(htmlInterface, data, resources, component, rs, out);
      break;
    case 'B':
      objectDesigner = new HTMLButton(htmlInterface, data, resources, component, rs, out);
      break;
    case 'W':
      objectDesigner = new HTMLMakerFlowComponent(htmlInterface, data, resources, component, rs, out);
      break;
    case 'S':
      // Last case, so having no break here cannot fall into another branch.
      if (SERIE_CLASS != null)
        objectDesigner = SERIE_CLASS.newInstance(htmlInterface, data, resources, component, rs, out);
      else {
        objectDesigner = new HTMLSerie(htmlInterface, data, resources, component, rs, out);
      }
    }

    return objectDesigner;
  }
}
