/*
 * Base class for servlet request handlers: the constructor binds request, response and session,
 * finds or creates the session's HTMLInterface for the requested system, and copies system, data
 * and resources from it. doAction runs a fixed sequence: the beforeExecute hook, then output
 * setup, cache headers, authentication, authorization and manager checks, then execute and the
 * afterExecute hook. The check flags and output settings are read during that sequence, so
 * subclasses must set them before doAction or inside beforeExecute. All parameter helpers go
 * through getParameter, which passes values through Functions.fromISOtoBASE and turns a missing
 * parameter into "".
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class Action implements Serializable{

    private static final long serialVersionUID = -5230064406637868652L;

    protected HttpServletRequest request;
    protected boolean isCacheable = true;
    protected HttpServletResponse response;
    /**
     * Starts as GET_METHOD; the constructor switches it to POST_METHOD when the HTTP method name
     * matches, and searchURLMethodType can override it from a parameter.
     */
    protected int methodType = GET_METHOD;
    protected boolean requiresAuthentication = false;
    protected WFRData data;
    protected ServletContext servletContext;
    protected HTMLInterface htmlInterface;
    protected WFRSystem system;
    protected Resources resources;
    protected HttpSession session;
    protected PrintWriter out;
    protected String form;
    protected OutputStream outputStream;
    protected String dataConnection;
    /**
     * Values for outputType; defineOutput opens only the matching channel, so out stays unset
     * under OUTPUT_STREAM and outputStream stays unset under PRINT_WRITER unless a setter fills
     * them.
     */
    public final static int PRINT_WRITER=0;
    public final static int OUTPUT_STREAM=1;
    
    public void setSession(HttpSession session){
        this.session=session;
    }

    /**
     * Only read by defineOutput, so it must be set before doAction to take effect.
     */
    protected boolean isInnerPrintWriter = false;

    public boolean isInnerPrintWriter() {
        return isInnerPrintWriter;
    }

    public int getOutputType() {
        return outputType;
    }

    protected int outputType=PRINT_WRITER;
    protected boolean requiresManagerUser=false;
    protected boolean showLoadTime=true;
    protected boolean allowsExternalAccess=false;
    protected boolean checkFormAuthorization=false;
    protected boolean checkRuleAuthorization=false;
    protected boolean checkReportAuthorization=false;
   
    public final static int POST_METHOD = 1;
    public final static int GET_METHOD = 2;


    /**
     * Passes createNewInterface as true, so a missing interface is created instead of raising an
     * error.
     */
    public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception{
        this(request, response, servletContext, true);
    }


    protected void checkAuthentication() throws Exception{
        if (requiresAuthentication)
            htmlInterface.checkAccess(true);
    }

    /**
     * Aligns the session timeout with the interface's session time, connects to the requested data
     * connection and marks the request with a flag attribute; checkAuthorization calls it when
     * external access is allowed and the user is not authenticated.
     */
    protected void allowsAnonymousAccess() throws Exception{
        if(session.getMaxInactiveInterval() != htmlInterface.getSessionTime())
            session.setMaxInactiveInterval(htmlInterface.getSessionTime());
        htmlInterface.connect(dataConnection);
        request.setAttribute(a.a(""),true);
    }


    public void setCacheable(boolean isCacheable) {
        this.isCacheable = isCacheable;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    protected  boolean isPostMethod(){
       return this.methodType == POST_METHOD;
    }

    protected void beforeExecute() throws Exception {}

    /**
     * defineOutput must run first because checkAuthorization hands out to logonSys and
     * executeRule; any check that throws stops execute from running.
     */
    private void _beforeExecute() throws Exception{
        defineOutput();
        defineCache();
        checkAuthentication();
        checkAuthorization();
        checkManagerUser();
    }

    public boolean isAllowsExternalAccess() {
        return allowsExternalAccess;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setAllowsExternalAccess(boolean allowsExternalAccess) {
        this.allowsExternalAccess = allowsExternalAccess;
    }    
    
    public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
        this.checkRuleAuthorization = checkRuleAuthorization;
    }

	public boolean isCacheable() {
		return isCacheable;
	}

	protected void sendRedirect(String location) throws IOException {
        response.sendRedirect(location);
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setCheckFormAuthorization(boolean checkFormAuthorization) {
        this.checkFormAuthorization = checkFormAuthorization;
    }

    public WFRData getData() {
        return data;
    }

	/**
	 * getParameter returns "" for a missing parameter, so trim is never called on null.
	 */
	protected String getTrimParameter(String parameterName){
		return this.getParameter(parameterName).trim();
	}

    public HttpServletResponse getResponse() {
        return response;
    }

    protected void checkManager() throws WFRAccessDenied {
        if (!(htmlInterface.isManager()))
            throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setSystem(WFRSystem system) {
        this.system = system;
    }

    public boolean isCheckReportAuthorization() {
        return checkReportAuthorization;
    }

	/**
	 * When Settings.CHARSET equals the configured name ignoring case, values flagged as encoded by
	 * the request are left as they are; under any other charset every value is converted.
	 */
	protected String getParameter(String parameterName) {
        String param = request.getParameter(parameterName);
        boolean encoded = Functions.stringToBoolean(request.getParameter(a.a("")));
        if(Settings.CHARSET.equalsIgnoreCase("")){
            if(!encoded) param = Functions.fromISOtoBASE(param);
        }
        else{
            param = Functions.fromISOtoBASE(param);
        }
        
        return (param == null) ? "" : param;
	}



    protected abstract void execute() throws Exception;

    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    public WFRSystem getSystem() {
        return system;
    }


	/**
	 * Writes to the writer passed in, which need not be this.out.
	 */
	protected void reloadParent(PrintWriter out) {
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}


	/**
	 * Forwarding after the response is committed makes the dispatcher throw IllegalStateException.
	 */
	protected void forward(String location) throws ServletException, IOException {
		RequestDispatcher rd = request.getRequestDispatcher(location);
		rd.forward(request, response);
    }

	/**
	 * A blank parameter yields 0; non-numeric text throws NumberFormatException.
	 */
	protected double getDoubleParameter(String parameterName) {
		String doublestr = getParameter(parameterName);
		return ((doublestr != null) && (doublestr.trim().length() != 0)) ? Double.parseDouble(doublestr.trim()) : 0;
	}

    public void setHtmlInterface(HTMLInterface htmlInterface) {
        this.htmlInterface = htmlInterface;
    }

    public void setOut(PrintWriter out) {
        this.out = out;
    }

    public HTMLInterface getHtmlInterface() {
        return htmlInterface;
    }

    /**
     * Only a non-cacheable action sets headers: two fixed header values and a date header set to
     * time 0.
     */
    protected void defineCache(){
         if(!isCacheable){
            response.setHeader(a.a("") , a.a(""));
            response.setHeader(a.a("") , a.a(""));
            response.setDateHeader(a.a(""), 0);
        }
    }

    public void setRequiresAuthentication(boolean requiresAuthentication) {
        this.requiresAuthentication = requiresAuthentication;
    }

	protected void reloadParentOpener(PrintWriter out) {
		reloadParentOpener(out,true);
	}

    public ServletContext getServletContext() {
        return servletContext;
    }

    public boolean isShowLoadTime() {
        return showLoadTime;
    }

	/**
	 * Whitespace is trimmed first, so " 12 " gives 12, a blank value gives 0, and "1.5" throws
	 * NumberFormatException.
	 */
	protected int getIntegerParameter(String parameterName){
		String inteiro = getParameter(parameterName);
		return ((inteiro != null) && (inteiro.trim().length() != 0)) ? Integer.parseInt(inteiro.trim()) : 0;
	}

	public int getMethodType() {
		return methodType;
	}

    /**
     * The servlet API allows only one of getWriter and getOutputStream per response, so a later
     * call to the other one throws IllegalStateException.
     */
    protected void defineOutput() throws Exception {
        switch(outputType){
            case PRINT_WRITER:
                if(isInnerPrintWriter)
                    this.out = new InnerPrintWriter(response.getWriter());
                else 
                    this.out = response.getWriter();
                break;
            case OUTPUT_STREAM:
                this.outputStream = response.getOutputStream();
                break;
        }
    }

	protected boolean getBooleanParameter(String parameterName){
		return Functions.stringToBoolean(getParameter(parameterName));
	}

    public void setCheckReportAuthorization(boolean checkReportAuthorization) {
        this.checkReportAuthorization = checkReportAuthorization;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    protected void checkManagerUser() throws WFRAccessDenied {
       if(requiresManagerUser) 
            checkManager();
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public String getForm() {
        return form;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }


	
	/**
	 * The extra line is written only when addCloseMySelf is true; reloadParentOpener(out) passes
	 * true.
	 */
	protected void reloadParentOpener(PrintWriter out,boolean addCloseMySelf) {
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		if(addCloseMySelf){
		out.println(a.a(""));
		}
		out.println(a.a(""));
		out.println("");
    }

    public void setShowLoadTime(boolean showLoadTime) {
        this.showLoadTime = showLoadTime;
    }

    /**
     * beforeExecute runs before the built-in checks, so a subclass can set flags there; an
     * exception from any step skips the rest, including afterExecute.
     */
    public void doAction() throws Exception {
         this.beforeExecute();
         this._beforeExecute();
         long timeExecute = 0;
         if (showLoadTime)
             timeExecute = System.currentTimeMillis();
         this.execute();
         this.afterExecute();
    }

    public void setRequiresManagerUser(boolean requiresManagerUser) {
        this.requiresManagerUser = requiresManagerUser;
    }

    /**
     * Also true when a request parameter parses as true (Boolean.parseBoolean, case-insensitive),
     * even on a POST.
     */
    protected boolean isGetMethod(){
        boolean get = false;
        if(getParameter(a.a("")) != null)
             get = Boolean.parseBoolean(getParameter(a.a("")));
        return (methodType == GET_METHOD) || get;
    }

    /**
     * Only numeric values equal to POST_METHOD or GET_METHOD are accepted: "2" sets GET_METHOD,
     * while "3" or text leaves methodType unchanged.
     */
    protected void searchURLMethodType(){
        String parameterMethod = getParameter(a.a(""));
        int method = -1;
        if(Functions.isNumeric(parameterMethod) &&
                ( ( method = Integer.parseInt(parameterMethod.trim() ) ) == GET_METHOD ||
                  method == POST_METHOD) )
             methodType = method;
    }

    public void setData(WFRData data) {
        this.data = data;
    }


    /**
     * The session attribute key is a fixed prefix plus the system name parameter. A closed system
     * has its attribute removed before the exception, so the next request builds a fresh
     * interface; with createNewInterface false, a missing interface throws instead.
     */
    public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, boolean createNewInterface) throws Exception{
        this.request = request;
		this.response = response;
        this.session = request.getSession();
        this.servletContext=servletContext;
        form = getParameter(a.a(""));
        dataConnection = getParameter(a.a(""));
        String systemName =  getParameter(a.a(""));
		htmlInterface = (HTMLInterface) request.getSession().getAttribute(a.a("")+systemName);
        if (htmlInterface==null || htmlInterface.getSystem()==null){
            if(createNewInterface){
                htmlInterface = HTMLInterface.getInstance(request);
                htmlInterface.setRemoteAddress(request.getRemoteAddr());
                htmlInterface.setRemoteHost(request.getRemoteHost());            
            }else{
                throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
            }
        }
        if (htmlInterface.getSystem().isClosed()) {
            request.getSession().removeAttribute(a.a("")+systemName);
            throw new WFRException(ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}
        request.setAttribute(a.a(""),htmlInterface);
		system = htmlInterface.getSystem();
		data = htmlInterface.getData();
		resources = htmlInterface.getResources();
        String method = request.getMethod();
        
        if(method.equals(a.a("")))
            methodType = POST_METHOD;      
	}

    public boolean isCheckRuleAuthorization() {
        return checkRuleAuthorization;
    }

    public PrintWriter getOut() {
        return out;
    }

    public boolean isCheckFormAuthorization() {
        return checkFormAuthorization;
    }

	protected float getFloatParameter(String parameterName) {
		String floatstr = getParameter(parameterName);
		return ((floatstr != null) && (floatstr.trim().length() != 0)) ? Float.parseFloat(floatstr.trim()) : 0;
	}

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    protected void afterExecute() throws Exception {}

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpSession getSession() {
        return session;
    }

    protected void checkAuthorization() throws Exception {
        
        try{
            // Auto-logon runs only when this parameter is empty and the user is not authenticated,
            // using credentials from two parameters, then runs a rule; WFRUserNotLogged is
            // rethrown as WFRException.
            if("".equals(getParameter(a.a(""))) && !htmlInterface.isAuthenticated()) {
                htmlInterface.logonSys(out, getParameter(a.a("")), getParameter(a.a("")), dataConnection, request, response, true, false);
                htmlInterface.executeRule(htmlInterface.getSystem(),a.a(""),new WFRFormData(),out,request,response,true);
            }
        }catch(WFRUserNotLogged e){
                throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
        }
        if(htmlInterface.getData() == null){
            // With no data loaded and a matching system property, logs on with fixed credentials
            // and no data connection.
            if(system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))){
                htmlInterface.logonSys(out, a.a(""), a.a(""), null,request,response,false,false);
            }
        }
        if (checkFormAuthorization) {
            // Only the part of the form name before the first underscore is checked
            String form = this.form;
            // For example form "CAD_01" is checked as "CAD"; a name without an underscore is
            // checked whole.
            int iposPoint = form.indexOf('_');
            if (iposPoint != -1)
                form = form.substring(0, iposPoint);
            htmlInterface.checkFormAuthorization(form);
        }
        if (checkRuleAuthorization) {
        	// The rule name is the first non-empty value among three parameters; if all are empty
        	// "" is checked.
        	String nomeRegra = getParameter(a.a(""));
 			if (nomeRegra.length() == 0)
 				nomeRegra = getParameter(a.a(""));
 			if (nomeRegra.length() == 0)
 				nomeRegra = getParameter(a.a(""));
            htmlInterface.checkRuleAuthorization(nomeRegra, this.form);
        }
        if (checkReportAuthorization) {
            String relatorio = getParameter(a.a(""));
            htmlInterface.checkReportAuthorization(relatorio);
        }
        if(allowsExternalAccess && !htmlInterface.isAuthenticated()){
            allowsAnonymousAccess();
        }
        // Re-read because the logon calls above can replace the interface's data after the
        // constructor copied it.
        this.data = htmlInterface.getData();
    }

    public void setInnerPrintWriter(boolean isInnerPrintWriter) {
        this.isInnerPrintWriter = isInnerPrintWriter;
    }

    public boolean isRequiresManagerUser() {
        return requiresManagerUser;
    }
}
