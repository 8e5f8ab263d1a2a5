/*
 * Accepts only file names that start with the system code reduced by RulesFunctions.reduceVariable
 * and end in ".java", picking out that system's rule source files.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import wfr.com.WFRSystem;

public class WFRSystemRulesFilenameFilter implements FilenameFilter 
{
  private WFRSystem sys;
  
  public WFRSystemRulesFilenameFilter(WFRSystem sys)
  {
    this.sys = sys;
  }

  public boolean accept(File file, String name) 
  {
    // A null name is rejected instead of throwing, and the directory argument plays no part in the
    // decision.
    if (name != null && name.startsWith(RulesFunctions.reduceVariable(this.sys.getCode())) && name.endsWith(".java")) return true;
    else return false;
  }

}
