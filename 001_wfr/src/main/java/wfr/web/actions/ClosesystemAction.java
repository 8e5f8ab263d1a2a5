/*
 * Removes from the session the one attribute whose key is a fixed prefix joined with a request
 * parameter. It requires no other input and writes nothing, with caching off and output through
 * the inner print writer.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.web.Action;

public class ClosesystemAction extends Action {

	private static final long serialVersionUID = -1009649729120167650L;

	@Override
	protected void beforeExecute() throws Exception {		
		isCacheable = false;
		isInnerPrintWriter = true;
	}
	
	
	public ClosesystemAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void execute() throws Exception {		
		session.removeAttribute(StringDecoder.decode("") + getParameter(StringDecoder.decode("")));
	}
}
