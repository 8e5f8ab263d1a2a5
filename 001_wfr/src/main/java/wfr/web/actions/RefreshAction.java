/*
 * Re-renders one component of the current form. The component named by a request parameter is
 * looked up on the form and wrapped by the element factory over the form's result set. Data-aware
 * components first receive a posted value, and then the element refreshes its output into the
 * response.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class RefreshAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -6841048146351839753L;

//--------------------------------------------------------------------------
@Override
protected void beforeExecute() throws Exception 
{
	// Only caching and the inner writer are set, so the authentication and authorization flags
	// keep whatever the base class gives them.
	isCacheable = false;
	isInnerPrintWriter = true;
}
//--------------------------------------------------------------------------  
public RefreshAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------
@Override
protected void execute() throws Exception {
	
	String componente = getParameter(a.a(""));
	WFRForm wfrForm = system.getForm(form, data.connection());
	ResultSet rs = data.getFormResultSet(form, request);
	WFRComponent com = wfrForm.getComponent(componente);

	HTMLElement elemento = HTMLElementFactory.getInstance(htmlInterface, data, com, system, rs, out);
	elemento.setHttpServletRequest(request);
	elemento.setHttpServletResponse(response);

	// Only data-aware components take the posted value; any other component is refreshed without a
	// value being set.
	if (com.isDBAware())
		elemento.setValue(getParameter(a.a("")));
	
	elemento.refresh();
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
