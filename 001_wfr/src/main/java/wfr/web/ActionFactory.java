/*
 * Turns an action name from a request into a new Action instance by reflection. The three-argument
 * overload reads the name from a request parameter and hands it to the four-argument one. That
 * overload rejects blanks, resolves the class through a static cache shared by all callers, and
 * calls the class's (request, response, context) constructor. An unresolvable class is logged and
 * reported as a permission denial.
 */
package wfr.web;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Logger;

public class ActionFactory {

	/**
	 * Keyed by the derived class name; lookups run without a lock, and only inserts synchronize on
	 * the map.
	 */
	private static final Map<String, Class<?>> actions = new HashMap<String, Class<?>>();
	
	private final static Logger logger = Logger.getLogger(ActionFactory.class);
	
	public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		String act = request.getParameter(a.a(""));
		return getAction(request, response, context, act);
	}
	
	public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext context, String act) throws Exception {
		if (act == null || act.trim().length() == 0) {
			throw new WFRException(ExceptionMessage.ERROR_UNSPECIFIED_ACTION);
		}
		try {
			Class<?> actionClass = getActionClass(act.trim());
			Constructor<?> c = actionClass.getConstructor(HttpServletRequest.class, HttpServletResponse.class, ServletContext.class);
			return Action.class.cast(c.newInstance(request, response, context));
		} catch (ClassNotFoundException e) {
			logger.error("", "", a.a("") + act + "", e);
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
		}
	}
	
	
	private ActionFactory() {
	}
	
	private static Class<?> getActionClass(final String actionName) throws Exception {
		String classNameActionSecure = actionName;
		classNameActionSecure = classNameActionSecure.trim();
		// Only the first character is upper-cased before the a.a suffix is appended, so "save"
		// becomes "Save" plus that suffix.
		classNameActionSecure = classNameActionSecure.substring(0, 1).toUpperCase() + classNameActionSecure.substring(1) + a.a("Action");
		Class<?> actionClass = actions.get(classNameActionSecure);
		if (actionClass == null) {
			actionClass = Class.forName(a.a("wfr.web.actions.") + classNameActionSecure);
			synchronized (actions) {
				// The re-check under the lock keeps whichever class was stored first when two
				// threads resolve the same name at once.
				if (actions.get(classNameActionSecure) == null) {
					actions.put(classNameActionSecure, actionClass);
				}
			}
		}
		return actionClass;
	}
	
	
}
