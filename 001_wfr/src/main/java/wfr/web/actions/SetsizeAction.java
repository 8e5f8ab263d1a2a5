/*
 * Saves a grid size for the current user, keyed by the form's GUID rather than its name, together
 * with a string and an integer from request parameters.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.com.WFRForm;
import wfr.web.Action;

public class SetsizeAction extends Action{
	private static final long serialVersionUID = -758020403244037107L;

	public SetsizeAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		// The form definition is loaded here only to obtain its GUID.
		WFRForm wfrForm=system.getForm(form,data.connection());
		htmlInterface.getUserInfo().setGridSize(wfrForm.getGuid(),getParameter(Texts.get("")),getIntegerParameter(Texts.get("")));
	}

	@Override
	protected void beforeExecute()throws Exception{
		requiresAuthentication=false;
		isCacheable=false;
		isInnerPrintWriter=true;
		allowsExternalAccess=true;
	}

}
