package wfr.exceptions;

/**
 * Raised when the user may not reach the requested page or action.
 */
public class WFRAccessDenied extends WebrunException{

  private static final long serialVersionUID = 7148230965521740118L;

  public WFRAccessDenied(ExceptionMessage message) {
    super(message);
  }

}
