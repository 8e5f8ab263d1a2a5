/*
 * Lets a logged-in manager set access logging for one form. Two boolean parameters choose what is
 * logged, the access component stores the setting through the data connection, and a fixed line is
 * printed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class SetlogAction extends Action{
	private static final long serialVersionUID = -554839959491021540L;

	public SetlogAction(HttpServletRequest request,HttpServletResponse response,ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		boolean isLogged=getBooleanParameter(Texts.get(""));
		boolean isOpenLogged=getBooleanParameter(Texts.get(""));
		// The arguments go in this order: the form name, then isOpenLogged, then isLogged. That is
		// the reverse of the order in which the two flags were read.
		system.getAccess().logForm(data.connection(),getParameter(Texts.get("")),isOpenLogged,isLogged);
		out.println(Texts.get(""));
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
		isCacheable=false;
		isInnerPrintWriter=true;
		requiresManagerUser=true;
	}
}
