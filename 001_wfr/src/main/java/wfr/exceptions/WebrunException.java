/*
 * Represents application errors whose user-facing text is looked up through Resources from an
 * ExceptionMessage label, optionally filled with parameters, and combined with a plain message
 * string or a cause. The constructors record the label, its numeric code, the plain text and any
 * parameters. getShowMessage turns that state into text, and toXML and printStackTrace build on
 * it. When an exception has no label, its text is taken from the plain message string, then from
 * the cause, and finally from the Throwable message.
 */
package wfr.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class WebrunException extends Exception implements Serializable
{
    private static final long serialVersionUID = -3195506377273098927L;
    /**
     * Label for retrieving text for exception.
     */                             
    protected ExceptionMessage message;
    /**
     * Exception code, taken from the label.
     */
    protected long code;
    /**
     * Plain message text, shown in addition to or instead of the labelled text.
     */
    protected String messageStr;

    /**
     * Parameters for putting into retrieved message string. If "localizeParameters" is true, then each parameter is an
     * {@link ExceptionMessage} or a string that is localized before use.
     */
    protected Object parameters[];
    /**
     * Used for dynamic translation of custom error messages
     */
    protected boolean localizeParameters;

    /**
     * Built once in the static block with Settings.CHARSET spliced in. toXML fills it through
     * Functions.formatMessage with three arguments in order: code, message, stack trace.
     */
    public static final StringBuilder XML_ERROR = new StringBuilder();
    static
    {
        XML_ERROR.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
        XML_ERROR.append(a.a(""));
        XML_ERROR.append(a.a(""));
        XML_ERROR.append(a.a(""));
        XML_ERROR.append(a.a(""));
    }

    public WebrunException(ExceptionMessage label, String message)
    {
        super();
        this.messageStr = message;
        this.message = label;
        // When the label is null the code is 0.
        this.code = label != null?label.getCode():0L;
    }

    public WebrunException(ExceptionMessage label, String message, Object... parameters)
    {
        this.messageStr = message;
        this.message = label;
        this.code = label != null?label.getCode():0L;
        this.parameters = parameters;
    }

    public boolean localizeParameters()
    {
        return localizeParameters;
    }

    public WebrunException(Throwable t)
    {
        super(t);
    }

    public WebrunException(Throwable t, ExceptionMessage label)
    {
        this(t);
        this.message = label;
        this.code = label != null?label.getCode():0L;
    }

    /**
     * Only the ExceptionMessage-varargs constructors set localizeParameters, so getShowMessage
     * resolves each parameter through Resources before formatting. When every argument is an
     * ExceptionMessage, Java picks this overload over the Object... one as the more specific
     * match.
     */
    public WebrunException(Throwable t, ExceptionMessage label, ExceptionMessage... parameters)
    {
        this(t, label);
        this.parameters = parameters;
        this.localizeParameters = true;
    }

    protected String getCauseMessage()
    {
        return getCause() != null?getCause().getMessage():null;
    }

    public WebrunException(String message)
    {

        super();
        this.messageStr = message;
    }


    public String toXML(Resources rsc)
    {
        // Passes false for both printStackTrace and lookForCause, then escapes the text for XML,
        // as is done with the stack trace.
        String message = Functions.stringToXMLString(getShowMessage(rsc, false, false));
        String stackTrace = Functions.stringToXMLString(Functions.getStackTrace(this, rsc, false));
        DecimalFormat df = new DecimalFormat(a.a(""));
        // The code is formatted with the DecimalFormat pattern and then given a prefix before it
        // goes into the template.
        String codeStr = a.a("")+df.format(code);
        return Functions.formatMessage(XML_ERROR.toString(), codeStr, message, stackTrace);
    }


    public Object[] getParameters()
    {
        return parameters;
    }

    public WebrunException(ExceptionMessage label)
    {
        super();
        
        this.message = label;
        this.code = label != null?label.getCode():0L;
    }

    public WebrunException(Throwable t, ExceptionMessage label, Object... parameters)
    {
        this(t, label);
        this.parameters = parameters;
    }

    public final String getShowMessage(Resources rsc)
    {
        return getShowMessage(rsc, false);
    }

    public String getShowMessage(Resources rsc, boolean printStackTrace)
    {
        return getShowMessage(rsc, printStackTrace, true);
    }

    /**
     * With a label, the text is the localized label text, followed by messageStr when that is not
     * blank. Without a label, the text is messageStr if set, otherwise the cause's text, otherwise
     * getMessage; the result may be empty.
     */
    public String getShowMessage(Resources rsc, boolean printStackTrace, boolean lookForCause)
    {
        StringBuilder sb = new StringBuilder();
        if (message != null)
        {
            boolean appended = false;
            String text;
            if (parameters != null) 
            {
                if (localizeParameters)
                {
                    // Localized values go into a local array, so the stored parameters keep their
                    // original form and are resolved again on each call with whatever Resources is
                    // passed.
                    Object parameters[] = new Object[this.parameters.length];
                    for (int i = 0; i < this.parameters.length; i++) 
                    {
                        if (this.parameters[i] instanceof ExceptionMessage) 
                        {
                            parameters[i] = rsc.getString(ExceptionMessage.class.cast(this.parameters[i]));
                        } 
                        else 
                        {
                            parameters[i] = rsc.getString(String.class.cast(this.parameters[i]));
                        }
                    }
                    text = rsc.getString(message, parameters);
                }
                else
                {
                    text = rsc.getString(message, this.parameters);
                }
            }
            else
            {
                text = rsc.getString(message);
            }
            sb.append(text);
            // If the label resolves to an empty string, a generic not-specified text is used
            // instead, and messageStr then follows it without a newline. With label text "Saving
            // failed" and messageStr "disk full", the result is "Saving failed\ndisk full".
            appended = sb.length() > 0;
            if (!appended)
            {
                sb.append(rsc.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED));
            }
            if (messageStr != null && messageStr.trim().length() > 0)
            {
                if (appended)
                {
                    sb.append("\n");
                }
                sb.append(messageStr);
            }
        }
        else
        {
            if (messageStr != null && messageStr.trim().length() > 0)
            {
                sb.append(messageStr);
            } 
            else
            {
                if (getCause() != null) 
                {
                    Throwable cause;
                    // A WebrunException cause is rendered recursively with the same flags, so a
                    // chain of wrapped exceptions without labels or messages ends at the first one
                    // that has text.
                    if ((cause = getCause()) instanceof WebrunException) 
                    {
                        sb.append(((WebrunException) cause).getShowMessage(rsc, printStackTrace, lookForCause));
                    } 
                    else if (getCauseMessage() != null && getCauseMessage().trim().length() > 0)
                    {
                        sb.append(getCauseMessage());
                    }
                }
                else
                {
                    // Here getMessage is the override below; because messageStr is blank on this
                    // path, it returns Throwable's own message.
                    if (getMessage() != null && getMessage().trim().length()>0) {
                        sb.append(getMessage());
                    }
                }
            }
        }
        return sb.toString();
    }

    public ExceptionMessage getLabelMessage()
    {
        return message;
    }

    public WebrunException(ExceptionMessage label, Object... parameters)
    {
        this(label);
        this.parameters = parameters;
    }

    public long getCode()
    {
        return code;
    }

    /**
     * A messageStr that holds only whitespace counts as absent, and the call then falls back to
     * the message passed to Throwable.
     */
    public String getMessage()
    {
        return messageStr != null && messageStr.trim().length() > 0?messageStr:super.getMessage();
    }

    public WebrunException(ExceptionMessage label, ExceptionMessage... parameters)
    {
        this(label);
        this.parameters = parameters;
        this.localizeParameters = true;
    }

    public void printStackTrace()
    {
        // Uses the Resources bound to the current thread when there is one to print the localized
        // message; otherwise only a non-blank messageStr is printed, with a prefix. The standard
        // stack trace is printed afterwards in both cases.
        Resources r = Resources.getThreadResources();
        if (r != null)
        {
            System.out.println(getShowMessage(r, true, false));
        }
        else
        {
            if (messageStr != null && messageStr.trim().length() > 0)
            {
                System.out.println(a.a("")+messageStr);
            }
        }
        super.printStackTrace();
    }
}
