package wfr.exceptions;

/**
 * Raised when the password of the logged user has expired and must be changed.
 */
public class WFRMustChangePassword extends WebrunException{

  private static final long serialVersionUID = -2650318471926604513L;

  public WFRMustChangePassword(ExceptionMessage message) {
    super(message);
  }

}
