/*
 * Answers with a single line holding the current server time and the caller's HTTP session id, and
 * requires no login.
 */
package wfr.web.actions;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class RemainSessionAction extends Action{
	private static final long serialVersionUID = 8498843247484043682L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication =false;
		isInnerPrintWriter=true;
		isCacheable=false;
	}

	public RemainSessionAction(HttpServletRequest request,HttpServletResponse response, ServletContext app) throws Exception {
		super(request, response, app, false);
	}

	@Override
	protected void execute() throws Exception {
		// getSession() with no argument creates a session when none exists, so the printed id is
		// never null.
		out.println(new Date()+Texts.get("")+request.getSession().getId());
	}

}
