/*
 * Handles the closing of a form. It sets two response headers, removes the form's session entry,
 * closes its result set when data is present, and drops its stored sort order. In development
 * mode, after the manager check, it also reloads the form definition and prints a confirmation
 * message.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class CloseformAction extends Action {

	private static final long serialVersionUID = -1479107723389719650L;
	
	public CloseformAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void execute() throws Exception {
		
        // Define cabeçalhos da resposta
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		response.setHeader(StringDecoder.decode(""), "");
		
		// Remove o formulario da sessão
		String formKey = StringDecoder.decode("") + form;
		// The key is a fixed prefix plus the form code, and it is removed only if something is
		// stored under it.
		if(session.getAttribute(formKey)!=null)
			session.removeAttribute(formKey);
	
		// Encerra o ResultSet associado a este formulario
		if(data!=null) {
			// The form is looked up first so that closeFormResultSet receives the form object
			// together with the session.
			WFRForm fm = system.getForm(form, data.connection());
			data.closeFormResultSet(fm, session);
		}
		
		// Remove a ordenação deste formulario
		if(htmlInterface.getOrders()!=null && !htmlInterface.getOrders().isEmpty())
			htmlInterface.getOrders().remove(StringDecoder.decode("") + system.getCode() + form);
	
		// Recarrega o formulario em modo de desenvolvimento
		if(htmlInterface.isDevelopmentMode()) {
			// This check comes before reloadForm, so the reload and the message happen only once
			// it has passed.
			checkManagerUser();
			system.reloadForm(form, data.connection());
			out.println(StringDecoder.decode("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + StringDecoder.decode(""));
		}		
	}
	
	/**
	 * Output goes to the inner print writer with caching off, so the development-mode message is
	 * written directly and never served from a cache.
	 */
	@Override
	protected void beforeExecute() throws Exception {		
		isCacheable = false;
		isInnerPrintWriter = true;
	}
}
