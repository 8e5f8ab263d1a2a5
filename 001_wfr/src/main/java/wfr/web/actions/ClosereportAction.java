/*
 * In development mode, after the manager check, reloads the report named by a request parameter;
 * otherwise it does nothing. Authentication is not required, external access is allowed, and
 * nothing is written to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.web.Action;

public class ClosereportAction extends Action {

	private static final long serialVersionUID = 6091145835243813655L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		isCacheable = false;
		isInnerPrintWriter = true;
		allowsExternalAccess = true;
	}
	
	
	public ClosereportAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void execute() throws Exception {		
		// Outside development mode no check runs and the request completes with no effect.
		if(htmlInterface.isDevelopmentMode()) {
			checkManagerUser();
			system.reloadReport(getParameter(StringDecoder.decode("")));
		}		
	}
}
