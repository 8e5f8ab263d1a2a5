/*
 * Opens a system in the browser once the browser requirements check passes. A visitor with no user
 * or password is forwarded to the configured login form, or else logged on directly when the
 * authentication property allows it; otherwise an exception is thrown. Control then forwards to
 * the main page URL, built from the query string or the system code. A manager may switch the
 * access type through a request parameter, and a menu parameter that reads false adds a suffix to
 * the URL.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.AccessType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class OpenAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -1409810866943829833L;

//--------------------------------------------------------------------------  
public OpenAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext);
}
//--------------------------------------------------------------------------  
@Override
protected void execute() throws Exception {

	// When the browser check fails, the method returns without forwarding anywhere.
	if (!Functions.checkBroserRequirements(request, response))
		return;
	
	String formularioDeLogin = system.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
	String formularioPrincipal = system.getProperty(ComponentProperty.CODIGO_FORM);

	// An empty user or password means nobody is logged on, so a main form must be configured
	// before any login path is tried.
	if (htmlInterface.getUser().length() == 0 || htmlInterface.getPassword().length() == 0)
	{
		if (formularioPrincipal == null || formularioPrincipal.length() <= 0 || formularioPrincipal.equals(""))
			throw new WFRException(ExceptionMessage.ERROR_MAIN_FORM_NOT_FOUND);

		// A configured login form takes precedence: the selected-system cookie is set and the
		// request is forwarded to that form. The extra parameter value is carried along only when
		// it is non-empty, and the method returns there.
		if (formularioDeLogin != null && formularioDeLogin.length() > 0 && !formularioDeLogin.equals(""))
		{	
			Functions.setWebrunSelectedSystemCookie(response, system.getCode());
			
			String readervalue = request.getParameter(a.a(""));
			if (readervalue != null && readervalue.length() > 0)
				forward(a.a("") + Settings.PAGES_EXTENSION + a.a("") + system.getCode() + a.a("") + formularioDeLogin + a.a("") + readervalue);
			else
				forward(a.a("") + Settings.PAGES_EXTENSION + a.a("") + system.getCode() + a.a("") + formularioDeLogin + a.a(""));
			return;
		}

		// Without a login form, the direct logon below runs only when the authentication property
		// matches the fixed value, ignoring case; any other value reports the missing login form.
		if (!system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")))
			throw new WFRException(ExceptionMessage.ERROR_LOGIN_FORM_NOT_FOUND);
		
		htmlInterface.logonSys(out, a.a(""), a.a(""), dataConnection, request, response, false, true);
	}
	
	if (htmlInterface.isManager()) {
		
		String access = getParameter(a.a(""));
		if (access != null && access.length() > 0)
			htmlInterface.setAccess(AccessType.get(access));
	}	
	String url = a.a("") + Settings.PAGES_EXTENSION + a.a("");
	
	// An existing query string is passed through unchanged. Without one, the system code is
	// appended instead.
	if (getRequest().getQueryString() != null && getRequest().getQueryString().length() > 0)
		url += getRequest().getQueryString();
	else
		url += a.a("") + system.getCode();
	
	boolean abrirMenu = true;
	String abrirMenuString = getTrimParameter(a.a(""));
	// A blank menu parameter leaves the URL as built. Only a value that converts to false appends
	// the extra suffix.
	if (abrirMenuString.length() > 0)
	{
		abrirMenu = Functions.stringToBoolean(abrirMenuString);
		if (!abrirMenu)
			url += a.a("");
	}
	forward(url);
	
}
//--------------------------------------------------------------------------  
}
//------------------------------------------------------------------------------
