/*
 * Reads a user value, a procedure name, a success text and layout values from the request, then
 * queries the digital capture service for that user. A result of -1 or -2 prints an error message.
 * A positive result is logged and passed as the only argument to the named stored procedure, and
 * the success text is echoed if it is not empty. Finally one of two script lines is printed,
 * chosen by whether the multiselection value is 2.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.web.Action;

public class ActiondigitalcaptureAction extends Action {

	private static final long serialVersionUID = 1391436036228506629L;
	private static final Logger logger = Logger.getLogger(ActiondigitalcaptureAction.class);
	
	protected void execute() throws Exception {
		String user_a = getParameter(StringDecoder.decode(""));
		String procedure_a = getParameter(StringDecoder.decode(""));
		String success = getParameter(StringDecoder.decode(""));
		int retorno_query;
		int multiselection = getIntegerParameter(StringDecoder.decode(""));
		int select_row = getIntegerParameter(StringDecoder.decode(""));
		String dataid = getParameter(StringDecoder.decode(""));
		
		// The result decides what follows: -1 means an unregistered fingerprint, -2 means the
		// fingerprint server was not found, and a positive number is the matched code. Zero and
		// other negative values print no error and run no procedure.
		retorno_query = system.getDigitalCapture().query(user_a);

		out.println("");
		if(retorno_query== -1)
	    	out.println(StringDecoder.decode("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
		if(retorno_query== -2)
			out.println(StringDecoder.decode("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
		// For example, a result of 42 is logged and the procedure is called with the string "42".
		if(retorno_query>0) {
			logger.info(htmlInterface.getUser(), system.getCode(), StringDecoder.decode("") + procedure_a + StringDecoder.decode("") + retorno_query + StringDecoder.decode(""));
			data.exeStoredProcedure(procedure_a,String.valueOf(retorno_query));
			if(success.length()>0) out.println(StringDecoder.decode("") + Functions.stringToJs(success) + StringDecoder.decode(""));				
		}
		// Only the value 2 takes this branch, which builds a page path from the pages extension
		// and system code and passes procedure, row, data id and success escaped through
		// stringToJs; any other value prints the fixed line.
		if(multiselection==2)
			out.println(StringDecoder.decode("") + Settings.PAGES_EXTENSION + StringDecoder.decode("") + system.getCode() + StringDecoder.decode("")+ Functions.stringToJs(procedure_a) + StringDecoder.decode("")+ multiselection + StringDecoder.decode("") + select_row+ StringDecoder.decode("") + Functions.stringToJs(dataid) + StringDecoder.decode("") + Functions.stringToJs(success) + StringDecoder.decode(""));
		else out.println(StringDecoder.decode(""));		
		out.println("");

	}

	public ActiondigitalcaptureAction(HttpServletRequest request,
					HttpServletResponse response, ServletContext servletContext) throws Exception {					
		super(request, response, servletContext);
	}
}
