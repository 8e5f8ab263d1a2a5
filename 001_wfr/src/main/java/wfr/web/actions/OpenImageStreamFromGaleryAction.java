/*
 * Streams a gallery image by name. Every occurrence of a fixed substring is stripped from the name
 * parameter, and the interface then writes the image to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class OpenImageStreamFromGaleryAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -2369515242714898041L;

//--------------------------------------------------------------------------  
public OpenImageStreamFromGaleryAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {
	
	String nome = getParameter(a.a(""));
	nome = nome.replace(a.a(""), "");
	htmlInterface.designImageStream(nome, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// No login, external access allowed and no form check. Output type 1 is set, as in the other
	// image-stream actions in this package.
	requiresAuthentication = false;
	allowsExternalAccess = true;
	checkFormAuthorization = false;
	outputType = 1;
}
//--------------------------------------------------------------------------  
}
