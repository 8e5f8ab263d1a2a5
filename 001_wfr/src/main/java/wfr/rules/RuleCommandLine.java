package wfr.rules;

import java.util.Locale;

import unnamed.a;

import wfr.exceptions.WebrunException;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * This class contains the main method to call the system to run a rule outside of WebRun.<BR>
 * 
 */
public class RuleCommandLine
{
  /**
   * The command usage
   * @return The string with command usage.
   */
  private static String help()
  {
    StringBuilder str = new StringBuilder();
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
 /*** LOCALIZAR ***/ str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    str.append(a.a(""));
    return str.toString();
  }

  /**
   * Writes to STDERR the error message of an exception
   * @param ex The exception with the error message to be printed.
   * @param locale The locale needed to internacionalize the exception message.
   */
  private static void handleException(Exception ex, String locale)
  {
    String msg;
    if (ex instanceof WebrunException)
    {
      if (locale == null)
      {
        locale = Locale.US.toString();
      }
      msg = ((WebrunException)ex).getShowMessage(Resources.getInstance(null, locale));
    }
    else
    {
      msg = ex.getMessage();
    }
    System.err.println(msg);
  }

  /**
   * The main entry method<br>
   * If the arguments contain the help option flag, writes the help
   * text into STDOUT<br>
   * In a try catch block, runs the executor, if any Exception occurs,
   * writes to STDERR the error message and if the debug option was set,
   * throws the exception for stack trace printing.
   * @param args The command line arguments.
   * @throws Exception The execution error, when the debug option is set.
   */
  public static void main(String[] args) throws Exception
  {
 /*** LOCALIZAR ***/ System.out.println(a.a(""));
    for (String arg : args)
    {
      if (a.a("").equalsIgnoreCase(arg))
      {
        System.out.println(help());
        return;
      }
    }
    RuleCommandLineExecutor executor = null;
    try
    {
      executor = new RuleCommandLineExecutor(args);
      executor.run();
    }
    catch (Exception ex)
    {
      String locale = null;
      boolean debug = false;
      for (String arg : args)
      {
        int indexIgu = arg.indexOf("");
        String tag = arg.substring(0, indexIgu);
        String value = arg.substring(indexIgu + 1, arg.length());
 /*** LOCALIZAR ***/ if (a.a("").equals(tag) && value.trim().length() > 0)
        {
          locale = value;
        }
 /*** LOCALIZAR ***/ else if (a.a("").equals(tag) && value.trim().length() > 0)
        {
          debug = Functions.stringToBoolean(value);
        }
      }
      if (locale == null || locale.trim().length() == 0)
      {
        locale = Locale.US.toString();
      }
      if (executor != null)
      {
        debug = executor.debug();
      }
      handleException(ex, locale);
      if (debug)
      {
        throw ex;
      }
    }
  }
}
