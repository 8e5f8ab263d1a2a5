/*
 * Copies access permissions between two four-part targets. Four values are taken from session
 * attributes and four from request parameters, and all eight are passed in that order, with the
 * current data object, to the system's copyPermTo. A fixed line is written back afterwards.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

//------------------------------------------------------------------------------
public class PasteaccessAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -894763983112536251L;

//--------------------------------------------------------------------------
public PasteaccessAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {
		
	// These values come from session attributes set by an earlier request; a missing attribute
	// arrives as null. Only the request values below go through checkNull.
	String destinoUsuario = (String)session.getAttribute(a.a(""));
	String destinoLivro = (String)session.getAttribute(a.a(""));
	String destinoTipo = (String)session.getAttribute(a.a(""));
	String destinoTela = (String)session.getAttribute(a.a(""));
	
	String origemUsuario = htmlInterface.checkNull(getParameter(a.a("")));
	String origemLivro = htmlInterface.checkNull(getParameter(a.a("")));
	String origemTipo = htmlInterface.checkNull(getParameter(a.a("")));
	String origemTela = htmlInterface.checkNull(getParameter(a.a("")));

	system.getAccess().copyPermTo(data, destinoUsuario, destinoLivro, destinoTipo, destinoTela, origemUsuario, origemLivro, origemTipo, origemTela);	

	out.println(a.a(""));
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// Only an authenticated manager user may run this, and the output is not cached.
	requiresAuthentication = true;
	isCacheable = false;
	isInnerPrintWriter = true;
	requiresManagerUser = true;
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
