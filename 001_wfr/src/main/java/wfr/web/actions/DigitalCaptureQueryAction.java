/*
 * Runs a query string taken from a request parameter against the system's digital capture
 * component and writes the integer result as the response body; external access is allowed, form
 * authorization kept and load time hidden.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class DigitalCaptureQueryAction extends Action {
	
	private static final long serialVersionUID = -7681341932152500721L;

	@Override
	protected void beforeExecute() throws Exception {
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		this.showLoadTime = false;
	}

	public DigitalCaptureQueryAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		String query = getParameter(a.a(""));
		int result = this.system.getDigitalCapture().query(query);
		out.println(result);
	}
}
