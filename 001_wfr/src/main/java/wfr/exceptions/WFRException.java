package wfr.exceptions;

/**
 * Basic exception class of the framework.
 * <p>It allows to register message (as exception type), nested exception
 * and additional details.</p>
 * <p>Additional details can be specified as <code>Object</code>'s and might
 * also be localized.</p>
 */
public class WFRException extends WebrunException{

  private static final long serialVersionUID = 633493873649024409L;

  public WFRException(ExceptionMessage message, Object... parameters) {
    super(message, parameters);
  }

  public WFRException(Throwable cause, ExceptionMessage message,
      ExceptionMessage... details) {
    super(cause, message, details);
  }

  public WFRException(ExceptionMessage message) {
    super(message);
  }

  public WFRException(Throwable cause, ExceptionMessage message) {
    super(cause, message);
  }

  public WFRException(ExceptionMessage message, ExceptionMessage ... details) {
    super(message, details);
  }

  public WFRException(Throwable cause) {
    super(cause);
  }

  public WFRException(Throwable cause, ExceptionMessage message,
      Object... parameters) {
    super(cause, message, parameters);
  }

}
