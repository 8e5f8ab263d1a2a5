/*
 * An exception type whose constructors only forward to WFRException, adding no state or behaviour
 * of its own.
 */
package wfr.exceptions;

public class WFRCompileException extends WFRException {

  private static final long serialVersionUID = 633493873649024409L;

  public WFRCompileException(Throwable cause) {
    super(cause);
  }

  public WFRCompileException(Throwable cause, ExceptionMessage message,
      Object... parameters) {
    super(cause, message, parameters);
  }

  public WFRCompileException(Throwable cause, ExceptionMessage message) {
    super(cause, message);
  }

  /**
   * A call passing ExceptionMessage values after the message binds here instead of to the Object
   * varargs overload, since this one is more specific.
   */
  public WFRCompileException(ExceptionMessage message, ExceptionMessage... details) {
    super(message, details);
  }

  public WFRCompileException(ExceptionMessage message) {
    super(message);
  }

  public WFRCompileException(ExceptionMessage message, Object... parameters) {
    super(message, parameters);
  }

}
