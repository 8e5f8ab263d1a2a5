/*
 * Renders the search filter of a report. A report builder is created for the current form, using
 * the name from a request parameter. It is given the interface's current access and then draws its
 * search components into the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLReportBuilder;
import wfr.web.Action;

public class OpenReportFilterAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -2225818339465887666L;

//--------------------------------------------------------------------------  
public OpenReportFilterAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception 
{
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception 
{
	String nome = getParameter(a.a(""));
		
	HTMLReportBuilder report = htmlInterface.createReport(form, out, request, response, nome, true);
	// Access is assigned before designComponentsSearch runs, so the search components are drawn
	// under the interface's current access.
	report.setAccess(htmlInterface.getAccess());		
	report.designComponentsSearch();
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// Anonymous and external requests are allowed; this action asks for a report authorization
	// check rather than a form check.
	requiresAuthentication = false;
	allowsExternalAccess = true;
	checkReportAuthorization = true;
}
//--------------------------------------------------------------------------  
}
