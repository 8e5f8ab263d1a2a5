package wfr.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all needed information about the given
 * Java method. The return type and the list of arguments' types as well.
 */
public class WFRRuleMetaData
{
  private List<WFRRuleType> types;

  private WFRRuleType returnType;

  public WFRRuleMetaData()
  {
    types = new ArrayList<WFRRuleType>();
  }
  
  /**
   * Returns the Type stored at the given index.
   * 
   * @param index
   * @return WFRRuleType
   */
  public WFRRuleType get(int index)
  {
    return types.get(index);
  }
  
  /**
   * Defines the Method's return type
   * @param returnType Java primitive type
   */
  public void setReturnType(String returnType)
  {
    this.returnType = WFRRuleType.get(returnType);
  }

  /**
   * Adds the Java primitive type of the Method's
   * argument. Use it in the same sequence of method's
   * definition.
   * @param argType
   */
  public void add(String argType)
  {
    types.add(WFRRuleType.get(argType));
  }
  
  /**
   * Gives the return type of the Method
   * @return WFRRuleType
   */
  public WFRRuleType getReturnType()
  {
    return returnType;
  }
  
  /**
   * Returns the number of argument added
   * to the Method
   * @return int
   */
  public int size()
  {
    return this.types.size();
  }
}
