/*
 * Holds a failed form, element, component and exception. toString formats them through
 * Functions.formatError using the resources set by setResources, which getRequest returns.
 */
package wfr.sys.HTMLInterface;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.util.Functions;
import wfr.util.Resources;

public class HTMLError
{
  public WFRForm FORM;
  private Resources resources;
  public HTMLElement ELEMENT;
  public Exception EXCEPTION;
  public WFRComponent COMPONENT;

  public String toString()
  {
    return Functions.formatError(this.EXCEPTION, this.COMPONENT, this.FORM, this.resources);
  }

  public void setResources(Resources value)
  {
    this.resources = value;
  }

  public Resources getRequest()
  {
    return this.resources;
  }
}
