/*
 * Adds one advanced field value, taken from two request parameters, to the current user's info for
 * this form, then reloads the page that opened this one. Authentication is not required, but form
 * authorization is checked and external access is allowed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.web.Action;

public class AddAdvancedFieldAction extends Action {

	private static final long serialVersionUID = 7146333790746897658L;

	public AddAdvancedFieldAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// Login is not required, and access is controlled by the form authorization check instead.
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception {
		String field = getParameter(StringDecoder.decode(""));
		String value = getParameter(StringDecoder.decode(""));
		htmlInterface.getUserInfo().addAdvancedField(form, field, value);
		reloadParentOpener(out);
	}

}
