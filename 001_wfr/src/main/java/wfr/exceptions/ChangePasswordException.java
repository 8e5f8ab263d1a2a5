/*
 * An exception for a failed password change, holding the user, the current password and the new
 * password, with a getter for each. getShowMessage builds localized display text through
 * Resources. It uses the exception's own message key, falls back to the plain exception message,
 * and can append the cause's text. When no usable key is set, it defers to a WebrunException
 * cause, or to the cause message or getMessage().
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class ChangePasswordException extends WebrunException{

  /**
   * Defaults to an empty string, so the getters return "" rather than null when a constructor
   * without user data is used.
   */
  private String password = "";
  private String user = "";

  public String getPassword(){
    return this.password;
  }

  public String getUser(){
    return this.user;
  }

  public ChangePasswordException(ExceptionMessage message, String user, String password, String newPassword, Object... parameters) {
    super(message, parameters);
    this.user = user;
    this.password = password;
    // Field initializers, including the one for newPassword declared further down, run before this
    // body, so this assignment is not overwritten.
    this.newPassword = newPassword;
  }

  public ChangePasswordException(ExceptionMessage message, String user, String password, String newPassword) {
    super(message);
    this.user = user;
    this.password = password;
    this.newPassword = newPassword;
  }

  private static final long serialVersionUID = 792080059029109860L;

  public ChangePasswordException(Throwable cause, ExceptionMessage message) {
    super(cause, message);
  }

  public ChangePasswordException(ExceptionMessage message) {
    super(message);
  }

  @Override
  public String getShowMessage(Resources resources, boolean showToUser) {
    StringBuilder builder = new StringBuilder();
    String myMessage = "";
    // The key is compared by reference, so only that very LABEL_EMPTY_STRING instance sends
    // control to the cause-based branch.
    if (this.message != null && this.message != ExceptionMessage.LABEL_EMPTY_STRING){
      if (this.parameters != null){
        if (localizeParameters){
          String[] r = new String[parameters.length];
          // With localizeParameters set, each parameter is treated as a resource key and cast to
          // String, so a non-String parameter throws ClassCastException.
          for (int i = 0 ; i < r.length; i++) r[i] = resources.getString((String)parameters[i]);
          myMessage = resources.getString(this.message, (Object[])r);
        }else {
          myMessage = resources.getString(this.message, this.parameters);
        }
      }else {
        myMessage = resources.getString(this.message);
      }
      builder.append(myMessage);
      // An empty localized text means the key resolved to nothing, so the raw exception message is
      // shown instead.
      if (myMessage.length() == 0){
        builder.append("\n").append(this.getExceptionMessage(this.getMessage(), resources));
      }
      if (showToUser){
        builder.append("\n").append(this.getCauseMessage());
      }
    }
    else{
      if (this.getCause() != null){
        Throwable t = this.getCause();
        if (t instanceof WebrunException){
          builder.append(((WebrunException) t).getShowMessage(resources, showToUser));
        }else {
          if (this.getCauseMessage() != null){
            builder.append(this.getCauseMessage());
          }
        }
      }
      else{
        if (this.getMessage() != null){
          builder.append(this.getMessage());
        }
      }
    }
    return builder.toString();
  }

  /**
   * Null or whitespace-only text becomes the localized "error not specified" message; anything
   * else goes through Functions.handleUserErrorMessage.
   */
  private String getExceptionMessage(String exceptionMessage, Resources resources) {
    String result = "";
    if (exceptionMessage == null || exceptionMessage.trim().length() <= 0){
      result = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }
    else{
      result = Functions.handleUserErrorMessage(exceptionMessage);
    }
    return result;
  }

  public ChangePasswordException(Throwable cause) {
    super(cause);
  }

  /**
   * new password specified in the Exception
   */
  private String newPassword = "";

  /**
   * @return the newPassword
   */
  public String getNewPassword() {
    return this.newPassword;
  }

}
