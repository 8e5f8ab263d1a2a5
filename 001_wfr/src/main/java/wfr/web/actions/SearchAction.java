/*
 * Renders the search view by passing 1, 1, the request, the response and the output to
 * designComSearch. No login is required, but form authorization is checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class SearchAction extends Action {
	private static final long serialVersionUID = 1307397560069992304L;

	public SearchAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		htmlInterface.designComSearch(1,1,request,response,out);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=false;
		checkFormAuthorization=true;
		allowsExternalAccess=true;
		// The inner print writer is chosen when either of two boolean request parameters is true.
		isInnerPrintWriter=getBooleanParameter(Texts.get(""))||getBooleanParameter(Texts.get(""));
		showLoadTime=false;
	}
}
