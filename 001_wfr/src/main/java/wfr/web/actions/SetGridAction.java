/*
 * Stores a grid string under a grid number for the current user and the action's form, and writes
 * nothing to the response. No login is needed, but form authorization is checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class SetGridAction extends Action{
	private static final long serialVersionUID = -3808387053411070397L;

	public SetGridAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		int gridNumber=getIntegerParameter(Texts.get(""));
		String grid=getParameter(Texts.get(""));		
		htmlInterface.getUserInfo().setGrid(form,gridNumber,grid);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=false;
		checkFormAuthorization=true;
		allowsExternalAccess=true;
	}

}
