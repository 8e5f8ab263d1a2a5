/*
 * Returns the display value of a lookup component as the bare response body. The component named
 * by a request parameter is fetched from the current form. It is rendered as an HTMLLookup bound
 * to the form's result set, which converts a key from a second parameter and returns the value
 * shown for it.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLLookup;
import wfr.web.Action;

public class LookupShowValueAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = 4499596377278128023L;

/**
 * Open to unauthenticated and external callers but still checked for form authorization; the
 * output is not cached.
 */
@Override
protected void beforeExecute() throws Exception 
{
	requiresAuthentication = false;
	checkFormAuthorization = true;
	allowsExternalAccess = true;
	isInnerPrintWriter = true;
	isCacheable = false;

}
//--------------------------------------------------------------------------  
public LookupShowValueAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception 
{
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception 
{
	WFRComponent com = system.getForm(form, htmlInterface.getData().connection()).getComponent(getParameter(a.a("")));

	// The cast expects the factory to return an HTMLLookup for this component; any other element
	// type fails here with a ClassCastException.
	HTMLLookup elemento = (HTMLLookup)HTMLElementFactory.getInstance(htmlInterface, data, com, system, data.getFormResultSet(form), out);
	elemento.setHttpServletRequest(request);
	elemento.setHttpServletResponse(response);
	
	Object key = elemento.convertKey(getParameter(a.a("")));
	out.print(elemento.getShowValue(key));
}
//--------------------------------------------------------------------------  
}
