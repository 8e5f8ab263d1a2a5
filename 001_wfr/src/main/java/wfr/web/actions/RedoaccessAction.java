/*
 * Answers the request with one fixed line of output. execute reads no parameters and touches no
 * data.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

//------------------------------------------------------------------------------  
public class RedoaccessAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -199923373354034482L;

//--------------------------------------------------------------------------  
public RedoaccessAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {
	
	out.println(a.a(""));
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// The guard matches the paste action: login and manager rights are required, output is not
	// cached, and isInnerPrintWriter is set.
	requiresAuthentication = true;
	isCacheable = false;
	isInnerPrintWriter = true;
	requiresManagerUser = true;
}
//--------------------------------------------------------------------------  
}
