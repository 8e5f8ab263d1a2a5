package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * This class has the necessary methods to manage the execution of
 * a rule outside the WebRun environment.<br>
 * Controls the components necessary to perform the task, the WFRSystem, 
 * WFRData, a connection that the rule executes, and finally the rule itself.<br>
 * Connects and executes the rules based on the parameters given by the class 
 * RuleCommandLine and the possibility of passing a XML file with
 * configurations provided to complement the passed parameters.<br>
 * 
 */
public class RuleCommandLineExecutor
{
  /**
   * The instance of the WFRSystem class, the object who acts as an entry 
   * point in the webrun system and that allow the access to all system
   * objects.
   */
  private WFRSystem system;
  /**
   * The map of configuration values given by the command line and the XML.
   */
  private Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  /**
   * The locale string to be used to define the language to be used
   * to throw up exception error messages to the user.
   */
  private String locale;
  /**
   * The session data returned by the logon, holding the connection.
   */
  private WFRData data;
  /**
   * Boolean indicating whether the debug mode is on. In debug mode the
   * command line also rethrows the execution error.
   */
  private boolean debug;
  /**
   * Map containing the values and keys of rule entries to be 
   * used to execute rules.
   */
  private Map<String, String> ruleParamsValues;

  /**
   * Reads the XML given by one of the values, if present, and puts its
   * settings into the values map and its rule inputs into the rule
   * parameters map.<br>
   * Since this method runs after <code>loadFromArguments</code>, the
   * values from the XML override the ones sent by the command line.
   * @throws Exception If the XML can't be read or parsed.
   */
  private void loadFromXML() throws Exception
  {
 /*** LOCALIZAR ***/ if (!values.containsKey(a.a("")))
    {
      return;
    }
 /*** LOCALIZAR ***/ Element root = Functions.parseXML(values.get(a.a("")).trim(), null, false).getRootElement();
 /*** LOCALIZAR ***/ values.put(a.a(""), root.getChildTextTrim(a.a("")));
 /*** LOCALIZAR ***/ values.put(a.a(""), root.getChildTextTrim(a.a("")));
 /*** LOCALIZAR ***/ values.put(a.a(""), root.getChildTextTrim(a.a("")));
 /*** LOCALIZAR ***/ values.put(a.a(""), root.getChildTextTrim(a.a("")));
 /*** LOCALIZAR ***/ Element firstOptional = root.getChild(a.a(""));
    if (firstOptional != null)
    {
 /*** LOCALIZAR ***/ values.put(a.a(""), firstOptional.getTextTrim());
    }
 /*** LOCALIZAR ***/ Element secondOptional = root.getChild(a.a(""));
    if (secondOptional != null)
    {
 /*** LOCALIZAR ***/ values.put(a.a(""), secondOptional.getTextTrim());
    }
 /*** LOCALIZAR ***/ Element inputs = root.getChild(a.a(""));
    if (inputs != null)
    {
 /*** LOCALIZAR ***/ List rulesInputs = inputs.getChildren(a.a(""));
      for (Iterator iterator = rulesInputs.iterator(); iterator.hasNext();)
      {
        Element ruleInput = (Element)iterator.next();
        if (ruleInput != null)
        {
 /*** LOCALIZAR ***/ String ruleInputName = ruleInput.getChildTextTrim(a.a(""));
          if (ruleInputName != null && ruleInputName.length() > 0)
          {
 /*** LOCALIZAR ***/ String ruleInputValue = ruleInput.getChildTextTrim(a.a(""));
            ruleParamsValues.put(ruleInputName, ruleInputValue);
          }
        }
      }
    }
  }

  /**
   * Checks the system file, sets the debug mode and the context folders
   * and gets the WFRSystem instance for the system file.
   * @throws Exception If the system file doesn't exist or the system can't be started.
   */
  private void connect() throws Exception
  {
 /*** LOCALIZAR ***/ File file = new File(values.get(a.a("")));
    if (!file.exists())
    {
 /*** LOCALIZAR ***/ throw new Exception(a.a("") + values.get(a.a("")) + a.a(""));
    }
 /*** LOCALIZAR ***/ debug = Functions.stringToBoolean(values.get(a.a("")));
    Logger.debugMode = debug;
    WFREFile wfreFile = new WFREFile(file);
 /*** LOCALIZAR ***/ wfreFile.setParameter(a.a(""), "");
 /*** LOCALIZAR ***/ String contextPath = new File(a.a("")).getCanonicalPath();
    WFRConfig.setContext(contextPath);
 /*** LOCALIZAR ***/ Functions.setClassFolder(contextPath + a.a(""));
 /*** LOCALIZAR ***/ Functions.setSourceFolder(contextPath + a.a(""));    
    system = WFRSystem.getInstance(wfreFile);
  }

  /**
   * Getter for the debug boolean.
   * @return The debug boolean value.
   */
  public boolean debug()
  {
     return debug;
  }
  
  /**
   * Getter for locale.
   * @return The locale string.
   */
  public String getLocale()
  {
     return locale;
  }
  
  /**
   * Read the strings passed as arguments from the command line to set 
   * the map of <code>values</code> for connecting to the webrun.
   * This values are from both WebRun connection parameters and rule 
   * parameter values.
   * @param args The string array of arguments passed by the command line.
   * @throws Exception If an argument can't be read.
   */
  private void loadFromArguments(String args[]) throws Exception
  {
    for (String arg : args)
    {
      int indexIgu = arg.indexOf("");
      String tag = arg.substring(0, indexIgu);
      String value = arg.substring(indexIgu + 1, arg.length());
 /*** LOCALIZAR ***/ if (tag.startsWith(a.a("")))
      {
        values.put(tag, value);
      }
      else
      {
        ruleParamsValues.put(tag, value);
      }
    }
  }

  /**
   * The main method to execute the rule for this class.<br>
   * Logs on to the system and uses the RuleManager to load the instance of
   * WFRRule that represents the rule to be executed.<br>
   * The inputs of the rule are built from the rule parameters map by the
   * input names of the rule.<br>
   * The rule is executed in a transaction. If any error occurs the rollback
   * method is invoked and the exception is again thrown.<br>
   * The result of the rule is written to the output file when one is given,
   * otherwise to the STDOUT. The session is closed at the end.
   * @throws Exception If the logon, the rule loading, the rule execution or
   * the writing of the result fails.
   */
  public void run() throws Exception
  {
    try
    {
      data = system.logon(values.get(a.a("")), values.get(a.a("")), null, true, a.a(""), a.a(""));
      WFRRuleClient client = new WFRRuleClient(system, data, new PrintWriter(new StringWriter()), null);
 /*** LOCALIZAR ***/ WFRRule rule = system.getRuleManager().getRuleClass(values.get(a.a("")), client, data.connection(), new WFRFormData(), false);
      Variant[] inputs = null;
      String[] names = rule.getInputNames();

      if (names != null && names.length > 0)
      {
        inputs = new Variant[names.length];
        for (int index = 0; index < names.length; index++)
        {
          String ruleParamValue = ruleParamsValues.get(names[index]);
          WFRRuleType type = rule.getMetaData().get(index);
          inputs[index] = new Variant(type, ruleParamValue);
        }
      }
      Variant value = Variant.VARIANT_NULL;

      try
      {
        data.connection().startTransaction();
        value = rule.execute(inputs);
        data.connection().commitTransaction();
      }
      catch (Exception ex)
      {
        data.connection().rollbackTransaction();
        throw ex;
      }
 /*** LOCALIZAR ***/ String outputPath = values.get(a.a(""));
      if (outputPath != null && outputPath.trim().length() > 0)
      {
        File outputFile = new File(outputPath);
        FileOutputStream out = null;
        if (!outputFile.exists() && outputFile.getParentFile() != null)
        {
          outputFile.getParentFile().mkdirs();
        }
        try
        {
          out = new FileOutputStream(outputFile);
          out.write(value.toString().getBytes(Settings.CHARSET));
        }
        finally
        {
          if (out != null)
          {
            out.close();
          }
        }
      }
      else
      {
        System.out.print(value.toString());
      }
    }
    finally
    {
      if(data != null)
      {
        data.close();		
      }
    }
  }

  /**
   * The constructor method for this class.<br>
   * Limits the construction to a call to internal methods that
   * perform all the construction work.
   * <br>
   * The method sequence called is as follows:
   * <ol>
   * <li>load</li>
   * <li>validate</li>
   * <li>connect</li>
   * </ol>
   * @param args The string array of arguments passed by the command line.
   * @throws Exception If the arguments are missing and when any of the internal
   * procedure throws exceptions.
   */
  public RuleCommandLineExecutor(String args[]) throws Exception
  {
    ruleParamsValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    load(args);
    validate();
    connect();
  }

  /**
   * Loads the values from the command line arguments and then from the XML.
   * <br>
   * The method sequence called is as follows:
   * <ol>
   * <li>loadFromArguments(args)</li>
   * <li>loadFromXML</li>
   * </ol>
   * @param args The string array of arguments passed by the command line.
   * @throws Exception If the arguments or the XML can't be read.
   */
  private void load(String args[]) throws Exception
  {
    loadFromArguments(args);
    loadFromXML();
  }

  /**
   * Validation method to ensure that the mandatory values are filled.
   * @throws Exception If any of the mandatory values are missing, listing them. 
   */
  private void validate() throws Exception
  {
    boolean valid = true;
 /*** LOCALIZAR ***/ String itens[] = {a.a(""), a.a(""), a.a(""), a.a("")};
    StringBuilder str = new StringBuilder();
 /*** LOCALIZAR ***/ str.append(a.a(""));
    for (String identificador : itens)
    {
      if (!values.containsKey(identificador) || values.get(identificador) == null || values.get(identificador).trim().length() == 0)
      {
        str.append("\n" + identificador);
        valid = false;
      }
    }
    if (!valid)
    {
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
      throw new Exception(str.toString());
    }
  }
}
