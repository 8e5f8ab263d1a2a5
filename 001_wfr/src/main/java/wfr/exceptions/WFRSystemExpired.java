/*
 * An exception that also carries an entity name, set only by its single constructor and read
 * through getEntityName.
 */
package wfr.exceptions;

public class WFRSystemExpired extends WebrunException{

  private static final long serialVersionUID = 338300340250435628L;
  private String entityName;

  public WFRSystemExpired(ExceptionMessage message, String entityName) {
    super(message);
    this.entityName = entityName;
  }

  public String getEntityName(){
    return this.entityName;
  }

}
