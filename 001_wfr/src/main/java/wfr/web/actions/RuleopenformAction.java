/*
 * Prints the command that opens a form, whose definition is loaded by a name taken from a request
 * parameter; null is passed as the second argument.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

public class RuleopenformAction extends Action{
	private static final long serialVersionUID = 8910709851616436439L;

	@Override
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter=true;
		checkFormAuthorization=true;
		allowsExternalAccess=true;
		// form is assigned here in beforeExecute from a trimmed request parameter, alongside the
		// flags, instead of in execute.
		form=getTrimParameter(Texts.get(""));
	}

	public RuleopenformAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		out.println(HTMLForm.getFormOpenCommand(system.getForm(getParameter(Texts.get("")),data.connection()),null));
	}

}
