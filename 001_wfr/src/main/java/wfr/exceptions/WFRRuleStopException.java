package wfr.exceptions;

/**
 * Raised to stop the execution of a rule (and of its sub-rules); carries the
 * message given to the stop command.
 */
public class WFRRuleStopException extends WebrunException{

  private static final long serialVersionUID = 3816402759146327180L;

  public WFRRuleStopException(ExceptionMessage message, String detail) {
    super(message, detail);
  }

}
