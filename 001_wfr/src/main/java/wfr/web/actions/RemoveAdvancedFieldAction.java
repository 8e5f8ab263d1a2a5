/*
 * Removes one advanced field, picked by integer index, from the current user's settings for the
 * action's form, then reloads the parent window.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class RemoveAdvancedFieldAction extends Action{
	private static final long serialVersionUID = -8432239748774854480L;
	
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=false;
		checkFormAuthorization=true;
		allowsExternalAccess=true;
	}

	public RemoveAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext app) throws Exception {
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {		
		int index=getIntegerParameter(Texts.get(""));
		// The removal must finish before reloadParent writes its output, so that the parent
		// redraws with the updated fields.
		htmlInterface.getUserInfo().removeAdvancedField(form, index);
		reloadParent(out);
	}
}
