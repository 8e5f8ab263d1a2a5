package wfr.exceptions;

/**
 * Wraps an exception raised while a page was already being written, so that
 * the caller sees the original cause.
 */
public class InnerException extends WebrunException{

  private static final long serialVersionUID = 5902613476011830215L;

  public InnerException(Throwable cause) {
    super(cause);
  }

}
