/*
 * Writes timestamped log entries to standard output through one shared instance, and the static
 * debugMode flag switches all output on or off. The info and error methods forward to the debug
 * overload with matching arguments, so every level prints the same way. Each entry is a date line,
 * the given fields printed in order, an optional stack trace and a trailing blank section.
 */
package wfr.util;

import java.util.Calendar;

import unnamed.a;

/**
 * A simple utility logger that writes logging messages
 * to System.out
 *
 */
public class Logger {

    public void info(String loggerName, String u, String ip, String message) {
        // Forwarding makes info output identical to debug and governed by the same flag.
        debug(loggerName, u, ip, message);
    }

    public void debug(String loggerName, String u, String ip, String message) {
            if (debugMode)
            {
                printDateTime();
                // Each field is printed by its own printf call, in the order name, user, ip,
                // message.
                System.out.printf(a.a(""), loggerName);
                System.out.printf(a.a(""), u);
                System.out.printf(a.a(""), ip);
                System.out.printf(a.a(""), message);
                blankLines();
            }
    }

    public void error(String loggerName, String u, Object message) {
        // The Object message selects the three-argument debug overload, which prints a Throwable
        // message as a stack trace.
        debug(loggerName, u, message);
    }

    public void debug(String loggerName, String u, String ip, String message, Throwable ex) {
            if (debugMode)
            {
                printDateTime();
                System.out.printf(a.a(""), loggerName);
                System.out.printf(a.a(""), u);
                System.out.printf(a.a(""), ip);
                System.out.printf(a.a(""), message);
                // An exception prints its stack trace; otherwise a single println closes the
                // entry.
                if (ex != null) {
                    printStackTrace(ex);
                }
                else
                    System.out.println(a.a(""));
                blankLines();
            }
    }

    private void printDateTime() {
        Calendar calendar = Calendar.getInstance();
        // One Calendar is passed four times, so every printed date field comes from the same
        // moment.
        System.out.printf(a.a(""), calendar, calendar, calendar, calendar);
    }

    private void blankLines() {
        System.out.print(a.a(""));
    }

    public void error(String loggerName, String u, Object message, Throwable ex) {
        debug(loggerName, u, message, ex);
    }

    @Deprecated
    public void sql(String loggerName, String SQL, String orderByOrWhereClause, long epoch) {
        if (debugMode)
        {
            printDateTime();
            System.out.printf(a.a(""), loggerName);
            System.out.printf(a.a(""), SQL);
            System.out.printf(a.a(""), orderByOrWhereClause);
            Calendar calendar = Calendar.getInstance();
            // The epoch is read as milliseconds since 1970 before formatting.
            calendar.setTimeInMillis(epoch);
            System.out.printf(a.a(""), calendar);
            blankLines();
        }
    }

    /**
     * Public and static, so one assignment silences or enables every method at once.
     */
    public static boolean debugMode = true;

    public void debug(Object message) {
            if (debugMode)
            {
                printDateTime();
                // A Throwable message prints as a stack trace rather than being formatted.
                if (message instanceof Throwable)
                    printStackTrace((Throwable) message);
                else
                    System.out.printf(a.a(""), message);
                blankLines();
            }
    }

    public void debug(String loggerName, String u, Object message, Throwable ex) {
            if (debugMode)
            {
                printDateTime();
                System.out.printf(a.a(""), loggerName);
                System.out.printf(a.a(""), u);
                if (message instanceof Throwable)
                    printStackTrace((Throwable) message);
                else
                    System.out.printf(a.a(""), message);
                if (ex != null)
                    printStackTrace(ex);
                else
                    System.out.println(a.a(""));
                blankLines();
            }
    }


    public void info(Object message) {
        debug(message);
    }

    @Deprecated
    public void sql(String loggerName, String SQL, String orderByOrWhereClause, String method, long epoch) {
            if (debugMode)
            {
                printDateTime();
                System.out.printf(a.a(""), loggerName);
                System.out.printf(a.a(""), SQL);
                System.out.printf(a.a(""), method);
                System.out.printf(a.a(""), orderByOrWhereClause);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(epoch);
                System.out.printf(a.a(""), calendar);
                blankLines();
            }
    }

    public void info(String loggerName, String u, Object message) {
        debug(loggerName, u, message);
    }

    public void error(String loggerName, String u, String ip, String method, Throwable message) {
        // Here the method name is printed in the message slot, and the Throwable supplies the
        // stack trace.
        debug(loggerName, u, ip, method, message);
    }

    public static Logger getLogger(Class<?> class1) {
        // The class argument is ignored; every caller shares the same instance.
        return logger;
    }

    /**
     * Private, so the static instance is the only Logger.
     */
    private Logger()
    {
    }

    public void info(String loggerName, String u, Object message, Throwable ex) {
        debug(loggerName, u, message, ex);
    }

    public void error(Object message) {
        debug(message);
    }

    public void debug(String loggerName, String userName, Object message) {
        if (debugMode)
        {
            printDateTime();
            System.out.printf(a.a(""), loggerName);
            System.out.printf(a.a(""), userName);
            if (message instanceof Throwable)
                printStackTrace((Throwable) message);
            else
                System.out.printf(a.a(""), message);
            blankLines();
        }
    }

    private void printStackTrace(Throwable ex) {
        if (ex != null)
        {
            System.out.println(a.a(""));
            // Traces go to System.err while the rest goes to System.out, so in combined output
            // they can appear out of order.
            ex.printStackTrace();
        }
    }

    /**
     * Created when the class loads, before any getLogger call can return it.
     */
    private static final Logger logger = new Logger();
}
