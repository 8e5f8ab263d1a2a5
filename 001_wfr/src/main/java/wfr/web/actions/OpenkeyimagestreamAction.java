/*
 * Streams an image chosen by a value. The field name and a second parameter value are passed,
 * together with the current form, to the interface, which writes the stream to the response and
 * has access to the request and servlet context.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

//------------------------------------------------------------------------------  
public class OpenkeyimagestreamAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = 433332413045429489L;

//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// Unlike the other stream actions, requiresAuthentication is not cleared here, so the base
	// class setting applies. External access and the form authorization check are on, and output
	// type 1 is set.
	allowsExternalAccess = true;
	checkFormAuthorization = true;
	outputType = 1;
}
//--------------------------------------------------------------------------  
public OpenkeyimagestreamAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {
	
	String field = getParameter(a.a(""));
	htmlInterface.designImageStream(form, field, getParameter(a.a("")), response, request, servletContext);
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
