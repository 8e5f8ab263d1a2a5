/*
 * An exception raised while running a rule. It records the rule name and, optionally, a component
 * name and description. When displayed, it writes a labelled line for each of these that is
 * non-blank, then a message label, then the text built by WebrunException. printStackTrace also
 * prints the rule name to standard output when the thread has no Resources.
 */
package wfr.exceptions;

import unnamed.a;

import wfr.util.Resources;

public class WFRRuleException extends WebrunException{

  private static final long serialVersionUID = 6636051583787149575L;

  public WFRRuleException(String message, String ruleName) {
    super(message);
    this.ruleName = ruleName;
  }

  public WFRRuleException(ExceptionMessage reportMessage, String ruleName,
      Object... parameters) {
    super(reportMessage, parameters);
    this.ruleName = ruleName;
  }

  public WFRRuleException(Throwable cause) {
    super(cause);
  }

  public WFRRuleException(String message) {
    super(message);
  }

  /**
   * A call with a message and one String binds here, so the String becomes the rule name rather
   * than a message parameter of the varargs overload.
   */
  public WFRRuleException(ExceptionMessage message, String ruleName) {
    super(message);
    this.ruleName = ruleName;
  }

  public WFRRuleException(ExceptionMessage message, String ruleName,
      ExceptionMessage... details) {
    super(message, details);
    this.ruleName = ruleName;
    // This constructor alone sets the inherited localizeParameters flag, marking its details for
    // lookup through Resources.
    this.localizeParameters = true;
  }

  public WFRRuleException(ExceptionMessage message, ExceptionMessage... details) {
    super(message, details);
  }

  private String ruleName;
  private String componentName;
  private String componentDescription;

  public String getRuleName(){
    return this.ruleName;
  }

  public String getComponentName(){
    return this.componentName;
  }

  public String getComponentDescription(){
    return this.componentDescription;
  }

  public WFRRuleException(ExceptionMessage message, String ruleName, String componentName, String componentDescription) {
    super(message);
    this.ruleName = ruleName;
    this.componentName = componentName;
    this.componentDescription = componentDescription;
  }

  @Override
  public String getShowMessage(Resources resources, boolean showToUser, boolean htmlMarkup) {
    StringBuilder builder = new StringBuilder();
    // Null or whitespace-only values are skipped, so each labelled line appears only for real
    // content.
    boolean fillLabels = this.getRuleName() != null && this.getRuleName().trim().length() > 0;
    if (fillLabels){
      // The label text comes from Resources; the pieces appended only when htmlMarkup is true
      // surround it, so plain output differs only by their absence.
      builder.append(htmlMarkup?a.a(""):"").append(resources.getString(ExceptionMessage.LABEL_RULE)).append(a.a(""));
      if (htmlMarkup)
        builder.append(a.a(""));
      builder.append(this.getRuleName()).append("\n");
    }
    fillLabels = this.getComponentName() != null && this.getComponentName().trim().length() > 0;
    if (fillLabels){
      builder.append(htmlMarkup?a.a(""):"").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_CODE))
      .append(a.a(""));
      if (htmlMarkup)
        builder.append(a.a(""));
      builder.append(this.getComponentName()).append("\n");
    }
    fillLabels = this.getComponentDescription() != null && this.getComponentDescription().trim().length() > 0;
    if (fillLabels){
      builder.append(htmlMarkup?a.a(""):"").append(resources.getString(ExceptionMessage.LABEL_COMPONENT_DESCRIPTION))
      .append(a.a(""));
      if (htmlMarkup)
        builder.append(a.a(""));
      builder.append(this.getComponentDescription()).append("\n");
    }
    // Recomputed as "any of the three lines was written", so the message label is added only when
    // something precedes it. With ruleName "R1" and no component data, output is the rule line,
    // the message label, then the base text.
    fillLabels = this.getRuleName() != null && this.getRuleName().trim().length() > 0;
    fillLabels = fillLabels || this.getComponentName() != null && this.getComponentName().trim().length() > 0;
    fillLabels = fillLabels || this.getComponentDescription() != null && this.getComponentDescription().trim().length() > 0;
    if (fillLabels){
      builder.append(htmlMarkup?a.a(""):"").append(resources.getString(ExceptionMessage.LABEL_MESSAGE)).append(a.a(""));
      if (htmlMarkup){
        builder.append(a.a(""));
      }
    }

    // The three-argument form of the superclass builds the actual message text after the labels.
    builder.append(super.getShowMessage(resources, showToUser, htmlMarkup));
    return builder.toString();
  }

  @Override
  public void printStackTrace() {
    // Without thread Resources the rule name is printed to standard output with printf before the
    // usual trace.
    if (Resources.getThreadResources() == null){
      System.out.printf(a.a(""), this.ruleName);
    }
    super.printStackTrace();
  }

  /**
   * A call with only a message binds to this fixed-arity form rather than to either varargs
   * overload.
   */
  public WFRRuleException(ExceptionMessage message) {
    super(message);
  }

  public WFRRuleException(ExceptionMessage message, Object... parameters) {
    super(message, parameters);
  }

}
