/*
 * Opens a record form at a given row. The HTML form is created by name from a request parameter
 * and moved to the row number from another parameter. It is optionally switched into edit or
 * include mode according to an activity code, and then drawn.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class OpenformAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = 8779612949889271570L;

//--------------------------------------------------------------------------
public OpenformAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------
@Override
protected void execute() throws Exception {

	String nome = getParameter(a.a(""));
	int posicao = getIntegerParameter(a.a(""));
	// The activity code starts at -1. A missing or non-numeric parameter is swallowed by the empty
	// catch and leaves it there, so neither edit nor include is called.
	int atividade = -1;
	try
	{
		atividade = Integer.parseInt(getParameter(a.a("")));
	}
	catch (Exception e) { }
	
	HTMLForm ficha = htmlInterface.createForm(form, out, request, response, nome, true);
	ficha.absolute(posicao);
	
	// A value of 2 calls edit and a value of 1 calls include. Because a single value cannot match
	// both tests, at most one of them runs before design draws the form.
	if (atividade == 2)
		ficha.edit();

	if (atividade == 1)
		ficha.include();

	ficha.design();
}
//--------------------------------------------------------------------------
@Override
protected void beforeExecute() throws Exception 
{
	requiresAuthentication = false;
	checkFormAuthorization = true;
	allowsExternalAccess = true;
}
//--------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
