/*
 * Starts a page request by setting the response content type and running a `JspAction` configured
 * from this tag's flags. The constructor sets the defaults: load-time display is on, cacheable is
 * on from its field initialiser, and the other flags are off. If the action fails,
 * `Controller.handleException` deals with the error and the page body is skipped. If that handling
 * also fails, the error surfaces as a `JspException`; otherwise the body is included unchanged.
 */
package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import unnamed.a;

import wfr.util.Settings;
import wfr.web.Controller;
import wfr.web.actions.JspAction;

public class JSPControllerTag extends BodyTagSupport {
	private static final long serialVersionUID = 6400667157861808478L;
	
	/**
	 * Only this flag gets its default from the field initialiser; the constructor sets the others.
	 */
	protected boolean isCacheable=true;
	protected boolean requiresAuthentication;
	protected boolean isInnerPrintWriter;
	protected boolean requiresManagerUser;
	protected boolean showLoadTime;
	protected boolean allowsExternalAccess;
	protected boolean checkFormAuthorization;
	protected boolean checkRuleAuthorization;
	protected boolean checkReportAuthorization;
	
	public void setAllowsExternalAccess(boolean allowsExternalAccess) {
		this.allowsExternalAccess=allowsExternalAccess;
	}
	public boolean isCheckRuleAuthorization() {
		return this.checkRuleAuthorization;
	}
	public void setCacheable(boolean isCacheable) {
		this.isCacheable=isCacheable;
	}
	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}
	public void setRequiresAuthentication(boolean requiresAuthentication) {
		this.requiresAuthentication=requiresAuthentication;
	}
	public JSPControllerTag() {
		super();
		requiresAuthentication=false;
		isInnerPrintWriter=false;
		requiresManagerUser=false;
		showLoadTime=true;
		allowsExternalAccess=false;
		checkFormAuthorization=false;
		checkRuleAuthorization=false;
		checkReportAuthorization=false;
	}
	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}
	/**
	 * Computed once, when the class is initialised, from a fixed prefix and `Settings.CHARSET`.
	 */
	private static final String CONTENT_TYPE=a.a("")+Settings.CHARSET;


	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doInitBody()
	 */
	public void doInitBody() throws JspException {
	}
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
		HttpServletResponse response=(HttpServletResponse)pageContext.getResponse(); 
		JspAction jspAction=null;
		// Set before the action runs, so whatever it writes to the response carries this content
		// type.
		response.setContentType(CONTENT_TYPE);
		try {
			// A fresh action is built for each request, and all nine flags are copied onto it
			// before `doAction`, so the action sees this tag's attribute values.
			jspAction=new JspAction(request,response,pageContext.getServletContext());
			jspAction.setCacheable(isCacheable);
			jspAction.setRequiresAuthentication(requiresAuthentication);
			jspAction.setInnerPrintWriter(isInnerPrintWriter);
			jspAction.setRequiresManagerUser(requiresManagerUser);
			jspAction.setShowLoadTime(showLoadTime);
			jspAction.setAllowsExternalAccess(allowsExternalAccess);
			jspAction.setCheckFormAuthorization(checkFormAuthorization);
			jspAction.setCheckRuleAuthorization(checkRuleAuthorization);
			jspAction.setCheckReportAuthorization(checkReportAuthorization);
			jspAction.doAction();
		}
		// handle any exception occurred
		catch (Exception e) {
			try {
				// `jspAction` is still null here when the `JspAction` constructor itself threw.
				Controller.handleException(request,response,jspAction,e);
				// `SKIP_BODY` keeps the page content from rendering after an error has been
				// handled.
				return SKIP_BODY;
			}
			catch (Exception e1) {
				throw new JspException(e1);
			}
		}
		
		// `EVAL_BODY_INCLUDE` writes the body straight to the page output without buffering it, so
		// `doInitBody` is not called.
		return EVAL_BODY_INCLUDE;
	}

	public boolean isRequiresAuthentication() {
		return this.requiresAuthentication;
	}
	public boolean isCheckReportAuthorization() {
		return this.checkReportAuthorization;
	}
	
	public boolean isCacheable() {
		return this.isCacheable;
	}
	public boolean isCheckFormAuthorization() {
		return this.checkFormAuthorization;
	}
	public void setCheckReportAuthorization(boolean checkAuthorization) {
		this.checkReportAuthorization=checkAuthorization;
	}
	public void setCheckFormAuthorization(boolean checkAuthorization) {
		this.checkFormAuthorization=checkAuthorization;
	}
	public void setCheckRuleAuthorization(boolean checkAuthorization) {
		this.checkRuleAuthorization=checkAuthorization;
	}
	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime=showLoadTime;
	}
	public boolean isInnerPrintWriter() {
		return this.isInnerPrintWriter;
	}
	public boolean isShowLoadTime() {
		return this.showLoadTime;
	}
	public void setInnerPrintWriter(boolean isInnerPrintWriter) {
		this.isInnerPrintWriter=isInnerPrintWriter;
	}
	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser=requiresManagerUser;
	}
	
}
