/*
 * Guards an admin JSP page. It binds the request to `WFRConfig`, reuses or creates an
 * `HTMLAdminInterface` kept in the session, puts it in page scope and, when authentication is
 * required, asks it to check access. On any failure it logs the error and writes a script block
 * with the stack trace to the response. It then shows a logon form or forwards to another page,
 * and skips the rest of the page.
 */
package wfr.tags;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class JSPAdminControllerTag extends SimpleTagSupport {
	private static final Logger logger=Logger
			.getLogger(JSPAdminControllerTag.class);
	/**
	 * Defaults to true, so pages run the access check unless the attribute turns it off.
	 */
	private Boolean requiresAuthentication=true;
	
	public void doTag() throws JspException, IOException {
		PageContext pCont=(PageContext)this.getJspContext();
		HttpServletRequest request=(HttpServletRequest)pCont.getRequest();
		HttpServletResponse response=(HttpServletResponse)pCont.getResponse();
		PrintWriter logPrintWriter= response.getWriter();
		Resources resources=Resources.getInstance(request);
		
		WFRConfig.setContext(pCont.getServletContext(),request);
		HTMLAdminInterface admCont=null;
		try {
			admCont= (HTMLAdminInterface)
			request.getSession().getAttribute(a.a(""));
			
			// The interface is created once per session and then reused, so later admin pages in
			// that session share the same instance.
			if(admCont==null) {
				admCont=new HTMLAdminInterface(resources);
				request.getSession().setAttribute(a.a(""),admCont);
			}
			pCont.setAttribute(a.a(""),admCont);
			//Verifico se sono autorizzato ad eseguire l'azione solo se è richiesto.
			if(requiresAuthentication) {
				admCont.checkJSPAccess(pCont.getOut());
			}
			
		}
		catch(Exception e) {
			// A missing request parameter becomes the empty string, so the logger and the logon
			// form never receive null.
			String style=request.getParameter(a.a(""));
			if(style==null)
				style="";
			logger.error("SYSTEM",style,e);
			logPrintWriter.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			logPrintWriter.println(a.a(""));
			logPrintWriter.println(Functions.getStackTrace(e,resources));
			logPrintWriter.println(a.a(""));
			logPrintWriter.println("</script>");
			try {
				try {
					// Rethrowing lets the nested catches choose the recovery by type. A
					// `WFRUserNotLogged` draws the logon form when an interface exists, and any
					// other exception forwards the request to another page.
					throw e;
				}
				catch(WFRUserNotLogged e1) {
					logger.error("SYSTEM",style,e1);
					try {
						if(admCont!=null)
							admCont.designLogon(logPrintWriter,style,e1);
					}
					catch(Exception e2) {
						logger.error("SYSTEM",style,e2);
					}
					
				}
				catch(Exception e3) {
					request.getRequestDispatcher(a.a("") + Settings.PAGES_EXTENSION).forward(request,response);
					logger.error("SYSTEM",style,e3);
				}
			}
			catch(ServletException e4) {
				logger.error("SYSTEM",style,e4);
			}
			// o restante da página protegida não é processado
			throw new SkipPageException();
		}
		
		
	}
	public void setRequiresAuthentication(Boolean requiresAuthentication) {
		this.requiresAuthentication=requiresAuthentication;
	}
	public Boolean getRequiresAuthentication() {
		return requiresAuthentication;
	}
	
}
