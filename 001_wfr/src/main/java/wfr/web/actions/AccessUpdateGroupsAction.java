/*
 * Refreshes the access groups through the system's access object, using this action's data
 * connection, then prints one line to the response. It runs only for authenticated manager users,
 * and caching is turned off.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.web.Action;

public class AccessUpdateGroupsAction extends Action {

	private static final long serialVersionUID = -8252667272131840773L;

	/**
	 * These flags are set before execute runs: authentication and a manager user are required,
	 * output goes to the inner print writer, and the response is not cached.
	 */
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		requiresManagerUser = true;
		isInnerPrintWriter = true;
		isCacheable = false;
	}

	public AccessUpdateGroupsAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		system.getAccess().updateGroups(data.connection());
		out.println(StringDecoder.decode(""));
	}
}
