/*
 * Deletes one saved query for a logged-in user and the action's form; the query is named by a
 * request parameter.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class RemoveSavedQueryAction extends Action{
	private static final long serialVersionUID = -8419376930661336780L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=true;
	}

	public RemoveSavedQueryAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		htmlInterface.getUserInfo().removeSavedQuery(form, getParameter(Texts.get("")));
		// Both reloads write into the same output, first for the parent window and then for its
		// opener, with false passed to the second.
		reloadParent(out);
		reloadParentOpener(out,false);
	}
}
