/*
 * For a logged-in manager, reloads the system's menus and answers with one fixed line; the
 * response is not cached.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class ResetMenusAction extends Action{
	private static final long serialVersionUID = 3720996012459374952L;

	public ResetMenusAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		// The reload reads through the action's data connection, so the menus reflect what the
		// database holds now.
		system.reloadMenus(data.connection());
		out.println(Texts.get(""));
	}
	
	@Override
	protected void beforeExecute() throws Exception{
		requiresAuthentication=true;
		isCacheable=false;
		isInnerPrintWriter=true;
		requiresManagerUser=true;
	}
}
