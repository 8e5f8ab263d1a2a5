/*
 * An exception type for reports whose constructors only forward to WebrunException.
 */
package wfr.exceptions;

public class WFRReportException extends WebrunException{

  private static final long serialVersionUID = -8619623284983010893L;

  public WFRReportException(ExceptionMessage message) {
    super(message);
  }

  public WFRReportException(Throwable cause) {
    super(cause);
  }

  public WFRReportException(ExceptionMessage message, Object... parameters) {
    super(message, parameters);
  }

  /**
   * A single String argument binds here rather than to the varargs overload, because fixed arity
   * is preferred.
   */
  public WFRReportException(ExceptionMessage message, String detail) {
    super(message, detail);
  }

}
