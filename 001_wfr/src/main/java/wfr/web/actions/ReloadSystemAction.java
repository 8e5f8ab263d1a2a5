/*
 * Reloads a system definition while the browser waits. A loading page is written and flushed
 * first, and then the loader reloads the system. The returned exception text is stored in the
 * loader's error message store under a key, and a session attribute tied to the system code is
 * removed. The response then carries a target built from the pages extension, the system code and
 * that key, plus the login form name when one is configured.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

//------------------------------------------------------------------------------
public class ReloadSystemAction extends Action {

/**
 * @hidden 
 */
private static final long serialVersionUID = -9030588021489971391L;

//--------------------------------------------------------------------------
public ReloadSystemAction(HttpServletRequest request , HttpServletResponse response, ServletContext servletContext) throws Exception {
	super(request, response, servletContext, false);
}
//--------------------------------------------------------------------------
@Override
protected void execute() throws Exception {
	
	Functions.createLoading(out, htmlInterface.getSkin().getDir(), true, resources);

	// Flushing before the reload sends the loading page to the browser at once, because
	// reloadSystem runs before anything else is written.
	out.flush();
	
	String exception = WFRLoader.reloadSystem(system.getCode());
	// The exception text is stored, whatever it holds, and only the returned key is placed in the
	// output below.
	String key = WFRLoader.errorMessagesManager.put(exception);

	request.getSession().removeAttribute(a.a("") + system.getCode());
	
	String formularioDeLogin = system.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
	// With no login form configured, the written target names only the system code and key.
	// Otherwise it also includes the login form.
	if (formularioDeLogin == null || formularioDeLogin.length() <= 0 || formularioDeLogin.equals(""))
	{
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + system.getCode() + a.a("") + key + a.a(""));
		out.println(a.a(""));
		out.println("");
	}
	else
	{
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + system.getCode() + a.a("") + formularioDeLogin + a.a("") + key + a.a(""));
		out.println("");
	}
}
//--------------------------------------------------------------------------  
@Override
protected void beforeExecute() throws Exception 
{
	// Reloading requires a logged-in manager user.
	requiresAuthentication = true;
	requiresManagerUser = true;
}
//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
