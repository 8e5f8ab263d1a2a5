/*
 * For a logged-in manager, reloads the action's form definition and prints a success message, but
 * only in development mode; otherwise nothing is written.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class ResetFormAction extends Action{
	private static final long serialVersionUID = 1116359542417718988L;
	
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
		isCacheable=false;
		isInnerPrintWriter=true;
		requiresManagerUser=true;
	}

	public ResetFormAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		if(htmlInterface.isDevelopmentMode()){
			system.reloadForm(form,data.connection());
			// The localized message goes through stringToJs before it is placed between the two
			// fixed texts, so quotes and line breaks cannot break the surrounding script.
			out.println(Texts.get("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM))+Texts.get(""));
		}
	}
}
