/*
 * Handles every request to the administration interface, treating GET and POST alike. Each call
 * stores the servlet context and reads the system name, command, extra parameter and connection
 * ids. It screens the client address against configured patterns, then runs one branch of a long
 * command chain. A single HTMLAdminInterface per session carries login state between requests.
 * Most branches get a writer, call checkAccess and delegate, but logon and the two locale commands
 * skip that check. At the end, exceptions are mapped to a logon form, a password-change form, a
 * denial message, or a logged and formatted error.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ChangePasswordException;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Servlet that takes requests from the WFR Administration interface
 */
public class AdminCore extends HttpServlet {
    /**
     * Content type for every response: an a.a prefix followed by Settings.CHARSET.
     */
    private static final String CONTENT_TYPE = a.a("") + Settings.CHARSET;
	private static final long serialVersionUID = 4897201021221551862L;
	/**
	 * Matched case-insensitively against the command parameter to select the reload-all branch.
	 */
	private static final String RELOAD_ALL_SYSTEMS = "";
    private static Logger logger = Logger.getLogger(AdminCore.class);
    
    /**
     * POST needs no separate handling; it runs the same dispatch as GET.
     */
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	doGet(request, response);
    }

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Stores the context and request in WFRConfig before WFRConfig.config() is read below.
        WFRConfig.setContext(getServletContext(), request);
        String sysName = request.getParameter(a.a(""));
        String command = request.getParameter(a.a(""));
        // The extra parameter is only used by the configChangeAllTemp and generateWarFile
        // branches.
        String param = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        // Boolean.valueOf gives false for a missing parameter or any text other than "true" in any
        // case, so an absent flag means the changes are not applied.
        boolean applyChanges = Boolean.valueOf(request.getParameter(a.a(""))).booleanValue();
        Integer active_connection_id = null;
        // A missing or non-numeric id leaves the value null, because new Integer throws
        // NumberFormatException on both and the exception is swallowed.
        try {
            active_connection_id = new Integer(request.getParameter(a.a("")));
        } catch (NumberFormatException e) {}
        Integer new_active_connection_id = null;
        try {
            new_active_connection_id = new Integer(request.getParameter(a.a("")));
        } catch (NumberFormatException e) {}
        PrintWriter out = null;
        response.setContentType(CONTENT_TYPE);
        Resources resources = Resources.getInstance(request);
        HTMLAdminInterface ai = null;
        try {
        	// go starts true. Depending on one configured value, it is cleared outright or only
        	// when the address matches the first pattern list. A second pattern list can then set
        	// it back to true, so under the first mode only addresses on that second list get
        	// through.
        	boolean go = true;
            Config c = WFRConfig.config();
        	String admin = c.get(a.a(""), a.a("")).trim();
        	if (admin.equals(a.a(""))) {
        		go = false;
        	} else if (admin.equals(a.a(""))) {
        		List l = c.getList(a.a(""), a.a(""));
        		for (int i=0,j=0;i<l.size();i++,j++) {
        			// Each pattern is recompiled on every request, and matches() needs the whole
        			// remote address to match, not just part of it.
        			Pattern p = Pattern.compile((String) l.get(j));
        			Matcher m = p.matcher(request.getRemoteAddr());
        			if (m.matches()) {
        				go = false;
        				break;
        			}
        		}
        	}
        	if (!go) {
            	List l = c.getList(a.a(""), a.a(""));
            	for (int i=0,j=0;i<l.size();i++,j++) {
        			Pattern p = Pattern.compile((String) l.get(j));
        			Matcher m = p.matcher(request.getRemoteAddr());
        			if (m.matches()) {
        				go = true;
        				break;
        			}
        		}
        	}
        	// A blocked client gets an info log line and a WFRException carrying its address,
        	// which the general catch formats through the writer opened here.
        	if (!go) {
           	    out = response.getWriter();
        		logger.info(a.a("") + request.getRemoteAddr() + a.a(""));
        		throw new WFRException(ExceptionMessage.INFO_ADMIN_BLOCKED_IP, request.getRemoteAddr());
        	}
            // getSession() creates a session if none exists. Reusing the stored interface keeps
            // login state, and setResources refreshes it with this request's Resources.
            ai = (HTMLAdminInterface) request.getSession().getAttribute(a.a(""));
            if (ai == null) {
                ai = new HTMLAdminInterface(resources);
                request.getSession().setAttribute(a.a(""), ai);
            } else {
            	ai.setResources(resources);
            }
            // Commands compare case-insensitively, and the first match wins. A command that
            // matches no branch writes nothing.
            if (command.compareToIgnoreCase(a.a("")) == 0) {
           	    out = response.getWriter();
            	String user = Functions.fromISOtoBASE(request.getParameter(a.a("")));
            	String password = Functions.fromISOtoBASE(request.getParameter(a.a("")));
            	// No checkAccess call comes before logon. The other admin branches call it first,
            	// and a failure there surfaces in one of the catch blocks below.
            	ai.logon(out, user, password, request, response);
            } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();
            	ai.checkAccess();
            	String oldPassword = Functions.fromISOtoBASE(request.getParameter(a.a("")));
            	String newPassword = Functions.fromISOtoBASE(request.getParameter(a.a("")));
            	String confirmNewPassword = Functions.fromISOtoBASE(request.getParameter(a.a("")));
            	ai.changeAdminPassword(out, oldPassword, newPassword, confirmNewPassword, request, response);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
          	    out = response.getWriter();
          	    ai.checkAccess();
          	    ai.loadAllConnections(sysName, active_connection_id, request, out);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
          	    out = response.getWriter();
          	    ai.checkAccess();
          	    // Pending edits on the current active connection are stored before the active
          	    // connection switches to the new id.
          	    ai.saveTemporaryChangesOnActiveConnection(sysName, active_connection_id, request);
          	    ai.changeActiveConnection(sysName, new_active_connection_id, request, out);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
          	    out = response.getWriter();
          	    ai.checkAccess();
          	    ai.changeInfo(sysName, request, out);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
          	    out = response.getWriter();	
          	    ai.checkAccess();
          	    // With applyChanges, temporary edits are saved and the connection changes
          	    // persisted; without it, configChangeAll handles the system instead.
          	    if (applyChanges) {
          	        ai.saveTemporaryChangesOnActiveConnection(sysName, active_connection_id, request);
          	        ai.saveConnectionsChanges(sysName, request, out);
          	    } else {
          	    	ai.configChangeAll(sysName, request, out);
          	    }
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
           	    out = response.getWriter();
           	    ai.checkAccess();
              	ai.configChangeAllTemp(sysName, request, out, param);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
          	    // Applying passes both connection ids after saving the pending edits; otherwise
          	    // the overload without ids is used. The remove-parameter branch below follows the
          	    // same pattern.
          	    if (applyChanges) {
          	        ai.saveTemporaryChangesOnActiveConnection(sysName, active_connection_id, request);
          	        ai.configNewParameter(sysName, active_connection_id, new_active_connection_id, request, out);
          	    } else {
          	    	ai.configNewParameter(sysName, request, out);
          	    }
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
          	    if (applyChanges) {
          	        ai.saveTemporaryChangesOnActiveConnection(sysName, active_connection_id, request);
          	        ai.configRemoveParameter(sysName, active_connection_id, new_active_connection_id, request, out);
          	    } else {
          	    	ai.configRemoveParameter(sysName, request, out);
          	    }
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
                ai.wfreAddFile(request, out);	
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
                ai.wfreRemoveFile(sysName, request, out);	
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
                ai.resetSystem(sysName, out, request);
           } else if (command.compareToIgnoreCase(a.a("")) == 0) {
            	out = response.getWriter();	
                ai.checkAccess();
                ai.endReset(sysName, out);
           } else if (command.equalsIgnoreCase(RELOAD_ALL_SYSTEMS)) {
        	   // The writer is wrapped in InnerPrintWriter, a type the access-denied handler
        	   // checks to decide whether to print extra lines around its message.
        	   out = new InnerPrintWriter(response.getWriter());
        	   nocache(response);
        	   ai.checkAccess();
        	   WFRLoader.reloadAll();
        	   // The success message is stored in errorMessagesManager, and the id it returns is
        	   // embedded in the printed line.
        	   String id = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_RELOADED_SYSTEMS));
        	   out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + id + a.a(""));
           } else if (command.equalsIgnoreCase(a.a(""))) {
        	   out = new InnerPrintWriter(response.getWriter());
        	   nocache(response);
        	   ai.checkAccess();
        	   // Integer.parseInt throws NumberFormatException on a missing or non-numeric id,
        	   // which falls through to the general catch.
        	   int id = Integer.parseInt(request.getParameter(a.a("")));
        	   // The rule is looked up by id in the named system's rule manager; the next two id
        	   // branches call resumeAll and resumeNext on it the same way.
        	   WFRLoader.getSystem(sysName).getRuleManager().getRunningRule(id).stop();
        	   out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND, id)) + a.a(""));
           } else if (command.equalsIgnoreCase(a.a(""))) {
        	   out = new InnerPrintWriter(response.getWriter());
        	   nocache(response);
        	   ai.checkAccess();
        	   out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_NOT_IMPLEMENTED)) + a.a(""));
           } else if (command.equalsIgnoreCase(a.a(""))) {
        	   out = new InnerPrintWriter(response.getWriter());
        	   nocache(response);
        	   ai.checkAccess();
        	   int id = Integer.parseInt(request.getParameter(a.a("")));
        	   WFRLoader.getSystem(sysName).getRuleManager().getRunningRule(id).resumeAll();
           } else if (command.equalsIgnoreCase(a.a(""))) {
        	   out = new InnerPrintWriter(response.getWriter());
        	   nocache(response);
        	   ai.checkAccess();
        	   int id = Integer.parseInt(request.getParameter(a.a("")));
        	   WFRLoader.getSystem(sysName).getRuleManager().getRunningRule(id).resumeNext();
           } else if (command.equalsIgnoreCase(a.a(""))) {   
        	    response.setContentType(CONTENT_TYPE);
           	    out = response.getWriter();
        	   nocache(response);
        	   // Compilation is refused unless the system type is enterprise or extreme, and this
        	   // check runs before access is checked.
        	   if (!WFRSystem.isEnterpriseType() && !WFRSystem.isExtremeType()) {
       			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION_FOR_RESOURCE, "");
            	}
        	   // Each flag is true only when its parameter equals the compared literal. A missing
        	   // parameter yields false, since equalsIgnoreCase(null) returns false.
        	   boolean del = "".equalsIgnoreCase(request.getParameter(a.a("")));
        	   boolean refs = "".equalsIgnoreCase(request.getParameter(a.a("")));
        	   boolean lazy = "".equalsIgnoreCase(request.getParameter(a.a("")));
        	   boolean includeMissingList = "".equalsIgnoreCase(request.getParameter(a.a("")));
        	   ai.checkAccess();
        	   ai.compile(sysName, del, refs, lazy, includeMissingList, out);
           } else if (command.equalsIgnoreCase(a.a(""))) {
        	   response.setContentType(CONTENT_TYPE);
              	out = response.getWriter();
           	    a.a("");
           	    // For each parameter name with the a.a prefix, the text after the first occurrence
           	    // of a marker is collected. If the marker is absent, indexOf returns -1, the start
           	    // index becomes 0, and the whole name is added.
           	    ArrayList l = new ArrayList();
           	    Enumeration en;
           	    for (en = request.getParameterNames();en.hasMoreElements();) {
           	    	String param0 = (String) en.nextElement();
           	    	if (param0.startsWith(a.a(""))) {
        	    		int i = param0.indexOf(a.a("")) + 1;
        	    		l.add(param0.substring(i));
        	    	}
           	    }
        	    l.trimToSize();
           	    // includeLibs uses case-sensitive equals, while the other two flags ignore case.
           	    boolean includeLibs = "".equals(request.getParameter(a.a("")));
           	    boolean includeConfig = "".equalsIgnoreCase(request.getParameter(a.a("")));
           	    boolean win32Root = "".equalsIgnoreCase(request.getParameter(a.a("")));
          	    nocache(response);
           	    ai.checkAccess();
           	    // The collected names, the three flags and the extra parameter all go to
           	    // generateWarFile.
           	    ai.generateWarFile(sysName, out, l, includeLibs, includeConfig, win32Root, param);
           } else if (command.equalsIgnoreCase(a.a(""))) {
           	    out = new InnerPrintWriter(response.getWriter());
           	    nocache(response);
           	    ai.checkAccess();
           	    ai.removeCompiledSystem(sysName, out);
           } else if (command.equalsIgnoreCase(a.a(""))) {
           	    out = new InnerPrintWriter(response.getWriter());
           	    nocache(response);
           	    ai.checkAccess();
           	    // hotDeploy's result chooses between a line built around Settings.PAGES_EXTENSION
           	    // and a localized message that the systems list is unchanged.
           	    if (WFRLoader.hotDeploy()) {
           	    	out.println(a.a("") + Settings.PAGES_EXTENSION + a.a(""));
           	    } else {
           	    	out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_UNMODIFIED_SYSTEMS_LIST)) + a.a(""));
           	    }
           } else if (command.equalsIgnoreCase(a.a(""))) {
              	out = new InnerPrintWriter(response.getWriter());
              	nocache(response);
           	    // Both locale branches run without checkAccess. The requested locale is resolved
           	    // through Resources.getInstance and stored in a cookie, and the two branches
           	    // differ only in the line they print.
           	    String locale = request.getParameter("");
              	Resources res = Resources.getInstance(request, locale);
              	Functions.setCookie(response, "", res.getLocale().toString(), a.a(""));
              	out.println("");
           	    out.println(a.a("") + Settings.PAGES_EXTENSION + a.a(""));
           	    out.println("");
           } else if (command.equalsIgnoreCase(a.a(""))) {
              	out = new InnerPrintWriter(response.getWriter());
              	nocache(response);
           	    String locale = request.getParameter("");
              	Resources res = Resources.getInstance(request, locale);
              	Functions.setCookie(response, "", res.getLocale().toString(), a.a(""));
              	out.println("");
           	    // The system name is escaped with Functions.stringToJs before it is embedded in
           	    // the output.
           	    out.println(a.a("") + Functions.stringToJs(sysName) + a.a(""));
           	    out.println("");
           }
        } catch (WFRUserNotLogged e) {
        	out = response.getWriter();
        	// The logon form for sysName is rendered only when a session interface exists.
        	if (ai != null) {
        		ai.designLogon(out, sysName, e);
        	}
        } catch (ChangePasswordException e) {
         	out = response.getWriter();
        	if (ai != null) {
        		ai.designChangePassword(out, e);
        	}
        } catch (WFRAccessDenied e) {
        	// The writer from the branch is reused when one was obtained; otherwise one is opened
        	// here.
        	if (out == null) {
            	out = response.getWriter();
        	}
        	// A plain writer gets lines printed before and after the stringToJs-escaped message,
        	// while InnerPrintWriter output gets the message line alone.
        	if (!(out instanceof InnerPrintWriter)) {
            	out.println("");
            	out.println(a.a(""));
        	}
        	out.println(a.a("") + Functions.stringToJs(e.getShowMessage(resources)) + a.a(""));
        	if (!(out instanceof InnerPrintWriter)) {
        		out.println(a.a(""));
            	out.println("");
        	}
        } catch (Exception e) {
        	// Every other failure, including the blocked-address exception and id parse errors, is
        	// logged against sysName. It is then formatted with out, which is still null if no
        	// branch obtained a writer.
        	logger.error("", sysName, e);
            Functions.formatFinalException(e, out, response, resources);
        }
    }
    
    /**
     * Sets two headers from a.a and a date header with value 0, the epoch. The branches call it
     * before printing through their writers.
     */
    private void nocache(final HttpServletResponse response) {
		response.setHeader(a.a(""), a.a(""));
		response.setHeader(a.a(""), a.a(""));
		response.setDateHeader(a.a(""), 0);
    }

}
