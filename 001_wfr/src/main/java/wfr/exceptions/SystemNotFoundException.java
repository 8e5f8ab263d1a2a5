package wfr.exceptions;

/**
 * Raised when the requested system is not given or does not exist.
 */
public class SystemNotFoundException extends WebrunException{

  private static final long serialVersionUID = -4021985317140457362L;

  public SystemNotFoundException(ExceptionMessage message) {
    super(message);
  }

  public SystemNotFoundException(ExceptionMessage message, Object... parameters) {
    super(message, parameters);
  }

}
