/*
 * Runs a form's stored-procedure button for an authenticated request, then writes a short response
 * with a success message and the form's URL. When the procedure call returns false, the form's
 * result set is fetched again and pushed back into the data layer, and an extra notice is added to
 * the message.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.web.Action;

public class StoredprocedureAction extends Action {
	private static final long serialVersionUID = 5432674452737633167L;
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = true;		
	}
	
	public StoredprocedureAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		final HTMLForm htmlForm = this.htmlInterface.createForm(this.form, out, null, null, "", true);		
		String msg = "";
		final String btCode = this.getParameter(a.a(""));
		final String chavePrimaria = this.getParameter(a.a(""));
		// Se a execucao do procedimento retornar false, recarrega os dados do formulario
		if(!this.data.exeStroredProcedure(htmlForm.getWFRForm(),btCode,chavePrimaria,request)) {
			final ResultSet resultSet = this.data.getFormResultSet(this.form, request);
			this.data.refreshData(this.form, (WFRResultSet)resultSet);
			// msg stays empty when the procedure returns true, so the printed text is then only
			// the success message and the separator.
			msg = this.resources.getString(ExceptionMessage.INFO_ACTION_EXECUTION_UPDATED_FORM);
		}
		out.println("");
		// Both resource strings and the separator are escaped together by stringToJs, so the whole
		// text can sit inside one JavaScript string literal.
		out.println(a.a("") + Functions.stringToJs((resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_EXECUTED_ACTION) + a.a("") + msg)) + a.a(""));
		out.println(a.a("") + htmlForm.getURL() + a.a(""));	
		out.println("");
	}
}
