/*
 * Front servlet of the application. GET and POST both go to process, which sets the content type
 * and context, resolves an Action from a request parameter or the servlet path, and runs it. Any
 * Throwable is unwrapped and passed to handleException. handleException rethrows the error inside
 * its own try so that catch blocks pick the reply by type: a password-change redirect, an
 * expired-system form, a logon page, a rule stop that is only logged, a compile error, or a
 * generic formatted error. TRACE and OPTIONS can be refused through a config flag.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRRuleStopException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * <p>Titulo: Controller</p>
 * <p>Descrição: Controlador da aplicação</p>
 * 
 * @see wfr.com.WFRSystem
 */
public class Controller extends HttpServlet
{
    /** Logger */
    private static final Logger logger = Logger.getLogger(Controller.class);
    
    /** Content type */
    private static final String CONTENT_TYPE = a.a("") + Settings.CHARSET;
    
    /** Unique identifier */
	private static final long serialVersionUID = 3956319911221254389L;
	
	/** Marcador do primeiro acesso */
    private static boolean first = true;

	/* POST */
	
	/**
	 * doPost
	 * 
	 * @param request
	 * @param response
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// POST and GET share the same processing.
		process(request, response);
	}
	
	/* TRACE */
	
	/**
	 * doTrace
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void doTrace(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException{
		// When the config flag is on, TRACE is refused with a ServletException instead of the
		// default echo.
		if (Functions.stringToBoolean(WFRConfig.config().get(a.a(""),a.a("")))) {
			String message = Resources.getInstance(req).getString(ExceptionMessage.ERROR_TRACE_REQUEST_NOT_ALLOWED);
			throw new ServletException(message);
		}
		
		super.doTrace(req, resp);
	}

	/**
	 * Processa as exceções
	 * 
	 * @param request
	 * @param response
	 * @param action
	 * @param throwable
	 */
	public static void handleException(final HttpServletRequest request, final HttpServletResponse response, final Action action, final Throwable throwable) {
		Resources resources = Resources.getInstance(request);
		PrintWriter out = null;
		
		// Uses the action's writer when it has one, so error output joins what the action already
		// wrote; otherwise it falls back to the response writer, and a failure there is only
		// logged.
		if (action != null && action.getOut() != null) 
		    out = action.getOut();
		else 
			try {
				out = response.getWriter();
			} catch (Exception e) {
			    logger.error("", "", e);
			}
		// Raw request parameter, passed through Functions.stringToJs before it goes into script
		// output.
		String sys = request.getParameter(a.a(""));
		try {
		    Throwable t = throwable;
			
			// Cadeia de exceções
			if (t instanceof SQLException && action != null && action.getSystem() != null) {
				// Only SQL errors with a known system can be swapped for a configured message.
				t = checkSQLException((SQLException)t, action.getSystem());
			}
			
			// Rethrown so the catch blocks below choose the handling by exception type.
			throw t;
		} catch (WFRMustChangePassword e) {
			/* ********************************************************** *
			 * EXCEÇÃO: Senha expirada                                    *
			 * USUÁRIO: User                                              *
			 * ********************************************************** */
			String id = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
			// Redirecionar para o formulário de troca de senha
			String form = null;

			// The system's password form property is tried first, then an advanced property; if
			// both are empty, form stays null and the script below uses the message id instead.
			if (action.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).length() > 0 && !action.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).equals(""))
				form = action.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA);
			else if (action.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !action.getSystem().getAdvancedProperty(a.a("")).equals(""))
				form = action.getSystem().getAdvancedProperty(a.a(""));
			
			// The message is stored in errorMessagesManager, and only the id it returns goes into
			// the generated script.
			out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
			out.println("");
		    out.println(a.a(""));
		    if (form == null)
		        out.println(a.a("")+Functions.stringToJs(String.valueOf(sys))+a.a("")+id+a.a(""));
		    else {
			    // A failure to open the password form is logged, and the script block is still
			    // closed.
			    try {
			        WFRForm wfrForm = action.getSystem().getForm(form, action.getHtmlInterface().getData().connection());
		            out.println(HTMLForm.getFormOpenCommand(wfrForm, ""));
			   } catch (Exception ex) {
			        logger.error(action.getHtmlInterface().getUser(), action.getSystem().getCode(), ex);
			   }
		    }
		    out.println(a.a(""));
			out.println("");

			if (action != null) {
				logger.error(action.htmlInterface.getUser(),action.htmlInterface.getSystem().getCode(), e);
			}
		} catch (WFRSystemExpired e) {
			/* ********************************************************** *
			 * EXCEÇÃO: Sistema expirado                                  *
			 * USUÁRIO: Master                                            *
			 * ********************************************************** */
			out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
			// Without a serial form, this case only logs.
			if (action.getSystem().getSerialForm() != null) {
			    String id = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
				try {
					HTMLInterface master = action.getHtmlInterface();
					// The master interface reconnects to the action's data connection first when
					// one is named, so HTMLForm below reads through it.
					if (action.dataConnection != null && action.dataConnection.length() > 0) master.connect(action.dataConnection);
					
					HTMLForm form = new HTMLForm(master, master.getSystem(), master.getSystem().getSerialForm().getCodeStr(), master.getData(), out, true, true, request);
					
					out.println("");
					out.println(a.a(""));
					out.println(a.a("")+Functions.stringToJs(e.getShowMessage(resources))+a.a(""));
					// The script line carries the pages extension, system code, form code, message
					// id and entity name, all escaped for JavaScript.
					out.println(a.a("")+Settings.PAGES_EXTENSION+a.a("")+Functions.stringToJs(String.valueOf(sys))+a.a("")+form.getWFRForm().getCode()+a.a("")+id+a.a("")+Functions.stringToJs(e.getEntityName())+a.a(""));
					out.println(a.a(""));
					out.println("");
				} catch (Exception e1) {
				    logger.error(action.getHtmlInterface().getUser(), action.getSystem().getCode(), e);
				}
			}
			
			if (action != null) {
			    HTMLInterface inter = action.htmlInterface;
				logger.error(inter == null ? "" : inter.getUser(), sys, e.getMessage() == null ? a.a("") : e.getMessage(), e);
			}
		} catch (WFRUserNotLogged e) {
			/* ********************************************************** *
			 * EXCEÇÃO: Usuário não logado                                *
			 * USUÁRIO: User                                              *
			 * ********************************************************** */
			if (action != null) {
				// A config flag chooses between a script that shows the message and stack trace
				// and the interface's logon page.
				if (WFRConfig.config().getBoolean(a.a(""),a.a(""))) 
					out.println(a.a("")+Functions.stringToJs(e.getShowMessage(resources))+a.a("")+Functions.stringToJs(Functions.getStackTrace(e, resources))+a.a(""));
				else
					action.htmlInterface.designLogon(out, request, e, resources);
			}
		} catch (WFRRuleStopException e) {
			/* ********************************************************** *
			 * EXCEÇÃO: Fim de regra                                      *
			 * USUÁRIO: User                                              *
			 * ********************************************************** */
			if (action != null) {
			    // A rule stop writes nothing to the client; it is only logged.
			    HTMLInterface inter = action.htmlInterface;
			    logger.error(inter.getUser(), inter.getSystem().getCode(), e);
			}
		} catch (WFRCompileException e) {
			/* ********************************************************** *
			 * EXCEÇÃO: WFRCompileException                               *
			 * USUÁRIO: User                                              *
			 * ********************************************************** */
			if (action != null) {
			    HTMLInterface inter = action.htmlInterface;
			    logger.error(inter.getUser(), inter.getSystem().getCode(), e);
			    
			    // The logon page is shown only when the user is not authenticated; otherwise the
			    // compile error is only logged.
			    if (!inter.isAuthenticated()) {
			        inter.designLogon(out, request, e, resources, inter.getUser());
			    }
			} else {
			    // Without an action, the message and stack trace are written as escaped script.
			    String stack = Functions.stringToJs(Functions.getStackTrace(e, resources));
			    out.println(a.a(""));
				out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
				out.println("");
			    out.println(a.a(""));
			    out.println(a.a("")+Functions.stringToJs(e.getShowMessage(resources))+a.a("")+stack+a.a(""));
			    out.println(a.a(""));
				out.println("");
			}
		} catch (Throwable t2) {
			/* ********************************************************** *
			 * EXCEÇÃO: Demais exceções                                   *
			 * USUÁRIO: Interno (Back controller)                         *
			 * ********************************************************** */
		    
		    // Pega os resources da tela
		    ApplicationResources res = null;
		    // Application resources come from the action's system, so without an action the
		    // formatter gets null.
		    if(action != null)
		        res = action.htmlInterface.getSystem().getApplicationResources();

		    if (action != null) {
		    	// Obter o formulário do request, para tentar mostrar mensagem instrutiva
		    	WFRForm form = null; try {form = action.htmlInterface.getSystem().getForm(action.getForm(), action.getData().connection());} catch (Exception e) {}
		    	// Any failure while looking up the form is swallowed and leaves form null, so the
		    	// generic formatter still runs.
		    	Functions.formatFinalException(t2, out, response, resources, form, res);
		    } else
		        Functions.formatFinalException(t2, out, response, resources, null, res);

			// Registra o erro no log
			if (action != null) {
			    HTMLInterface inter = action.htmlInterface;
			    // Logs the system code from the request; a null message is replaced by a fixed
			    // text.
			    logger.error(inter == null ? "" : inter.getUser(), sys, t2.getMessage() == null ? a.a("") : t2.getMessage(), t2);
			}
		}
	}
	
	/* OPTIONS */
	
	/**
	 * doOptions
	 * 
	 * @param req
	 * @param resp
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// When the config flag is on, OPTIONS is refused the same way as TRACE.
		if (Functions.stringToBoolean(WFRConfig.config().get(a.a(""),a.a("")))) {
			String message = Resources.getInstance(req).getString(ExceptionMessage.ERROR_OPTIONS_REQUEST_NOT_ALLOWED);
			throw new ServletException(message);
		}
		
		super.doOptions(req, resp);
	}
	
	/* GET */
	
	/**
	 * doGet
	 * 
	 * @param request
	 * @param response
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// GET is handled the same way as POST.
		process(request, response);
	}
	
	/**
	 * Substitui a exceção SQL pela mensagem definida em propriedade avançada do sistema, se houver
	 * 
	 * @param e
	 * @param system
	 * @return
	 */
	private static SQLException checkSQLException (final SQLException e, final WFRSystem system) {
		String advProp = "";
		// A blank property (e.g. "   " trims to length 0) keeps the original exception; otherwise
		// a new SQLException carrying only that text replaces it and the original chain is
		// dropped.
		if ((advProp = system.getAdvancedProperty(a.a(""))).trim().length() > 0) {
            return new SQLException(advProp);
		}
		
		return e;
	}
	
	/**
	 * Processa a execução dos métodos acima.
	 * 
	 * @param request The HTTP Servlet Request
	 * @param response The HTTP Servlet Response
	 * 
	 * @throws IOException Something goes wrong
	 * 
	 * @see #doGet
	 * @see #doPost
	 */
	public void process(final HttpServletRequest request, final HttpServletResponse response) throws IOException  {
		// Set before anything is written, so it applies to every reply, error replies included.
		response.setContentType(CONTENT_TYPE);
	    WFRConfig.setContext(getServletContext(), request);
	    
	    // Configurações iniciais
	    if (first) {
	    	// The servlet API only allows the buffer size to change before content is written; -1
	    	// in config keeps the container default.
	    	if (WFRConfig.config().getInt(a.a(""),a.a("")) != -1)
				response.setBufferSize(WFRConfig.config().getInt(a.a(""),a.a("")));
	    	
	    	// Static flag, so the buffer size is set only while handling the first request that
	    	// reaches any instance of this servlet.
	    	first = false;
	    }

	    // Executa a ação
	    Action action = null;
		try {
			// Captura o tipo de ação e executa
			String actionType;
			// A request parameter names the action; when it is missing or empty, the name comes
			// from the servlet path.
			if ((actionType = request.getParameter(a.a(""))) == null || actionType.length() == 0) {
				// Drops the leading character of the servlet path and removes two marker texts to
				// get the action name.
				actionType = request.getServletPath().substring(1).replace(a.a(".do"), "").replace(a.a(""), "");
			}
			
			// If getAction throws, action stays null and handleException runs with no action.
			action = ActionFactory.getAction(request, response, getServletContext(), actionType);
			action.doAction();
		} catch (final Throwable t) {
			// On the .NET platform a ThreadDeath is dropped without any reply; everywhere else
			// every Throwable reaches handleException.
			Throwable factualException = t;
			
			// Na plataforma .NET, um ThreadDeath é ignorado
			if (!Functions.isDotNetPlatform() || !(factualException instanceof ThreadDeath)) {
				// Filtra a causa principal do erro de invocação de método
				if (factualException instanceof InvocationTargetException) {
					// Replaces a reflection wrapper with its cause only when that cause is an
					// Exception, so an Error cause stays wrapped.
					if (factualException.getCause() != null && factualException.getCause() instanceof Exception) {
						factualException = factualException.getCause();
					}
				}
				
				// Exceção no processamento
			    handleException(request, response, action, factualException);
			}
		}
	}
}
