/*
 * Removes a shortcut for a logged-in user. It builds a WFRShortcut holding only the id from a
 * request parameter and passes it, with true, to the shortcut store's remove method.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.com.WFRShortcut;
import wfr.web.Action;

public class RemoveshortcutAction extends Action {
	private static final long serialVersionUID = -6028409299726030465L;
	
	public RemoveshortcutAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		WFRShortcut shortcut=new WFRShortcut();
		// Only the id is filled in; every other property of this shortcut object keeps its
		// default.
		shortcut.setId(getParameter(Texts.get("")));
		htmlInterface.getShortcut().remove(shortcut, true);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
		isCacheable=false;
		isInnerPrintWriter=true;
	}

}
