package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAccess;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * <p>Title: HTMLInterface.</p>
 * <p>Description: Session bound entry point to a WFR system. It coordinates
 * logon, access checks, rule execution and data access, and builds forms,
 * searches and streams whose output is written into the given writers or
 * responses.</p>
 */
public class HTMLInterface implements HttpSessionBindingListener, Serializable {

    private boolean isinternal;
    private transient WFRSystem sys;
    private String sysCode;
    private String user = "";
    private String password = "";
    private int tries;
    private final int maxTries;
    // End of the logon block, kept here as well as in the blocking cookie
    private long blockedUntil;
    private WFRSkin.WFRSkinInfo skin;
    private WFRSkin.WFRUserInfo userInfo;
    private WFRData data;
    public static final int ACCESS_TYPE_REPORT = 2;
    private boolean webModule;
    private Resources resources;
    private AccessType access;

    private static Logger logger = Logger.getLogger(HTMLInterface.class);

    private Map<String, List<WFRTabableField>> tabableFieldMap;

    private String remoteAddress;
    private String remoteHost;
    public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
    public static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<HttpServletResponse>();
    private HTMLShortcut shortcut;

    private int sessionTime;
    private String sessionID;
    private WFRAccessUser accessuser;
    private boolean ipColumnExist;
    public static final int ACCESS_TYPE_ALL = 1;

    private Map<String, Map<String, WFRFieldDefaultValue>> defaultValuesMap;

    private final Cookie cookie;

    private Map<String, WFRGridOrder> orders;

    private static final Pattern literalPattern = Pattern.compile(a.a(""));
    private static final Pattern fieldPattern = Pattern.compile(a.a(""));
    private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));
    private static final long serialVersionUID = -8933230054373894904L;

    /**
     * Executes the named rule of the system with empty form data
     * @param name String
     * @throws Exception
     */
    public void executeRule(String name) throws Exception {
        executeRule(getSystem(), name, new WFRFormData(), null, null, null);
    }

    public void designForm(String pcForm, PrintWriter w, HttpServletRequest request, HttpServletResponse response, String sCriterion, int iRecord, boolean bEditable, int iType) throws Exception {
        HTMLForm oForm = createForm(pcForm, w, request, response, sCriterion, bEditable);
        designForm(oForm, iRecord, iType);
    }

    public DebugManager getDebugManager() {
        return DebugManager.getDebugManager(sessionID, getSystem());
    }

    public ProfileManager getProfileManager() {
        return ProfileManager.getProfileManager(getSystem(), sessionID);
    }

    public void disconnectIfNotLogged() {
        if (user == null || user.length() == 0) {
            disconnect();
        }
    }

    public boolean isInternal() {
        return isinternal;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    private void setResources(Resources resources) throws Exception {
        this.resources = resources;
    }

    /**
     * Get resource manager
     * @return Resources
     */
    public Resources getResources() {
        return resources;
    }

    public boolean getIpColumnExist() {
        return this.ipColumnExist;
    }

    public String getPassword() {
        return password;
    }

    public WFRAccessUser getAcessUser() {
        return accessuser;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    public boolean isManager() {
        if (accessuser != null) {
            return accessuser.isManagerOf(sys.getRealCode());
        }
        return false;
    }

    /**
     * Verifica se o usuario corrente é rootManager ou não
     * @return boolean
     */
    public boolean isRootManager() {
        if (accessuser != null) {
            return accessuser.isRootManager();
        }
        return false;
    }

    /**
     * Factory method
     * @return HTMLInterface
     * @param request HttpServletRequest
     * @param wfrDir String
     * @throws Exception
     */
    public static HTMLInterface getInstance(HttpServletRequest request, String wfrDir) throws Exception {
        return getInstance(request, wfrDir, null);
    }

    /**
     * Factory method
     * @return HTMLInterface
     * @param request HttpServletRequest
     * @param wfrDir String
     * @param localeRequest the desired locale for resources
     * @throws Exception
     */
    public static HTMLInterface getInstance(HttpServletRequest request, String wfrDir, String localeRequest) throws Exception {
        HTMLInterface oRet = (HTMLInterface) request.getSession().getAttribute(a.a("") + wfrDir);
        Resources resources = null;

        if (localeRequest != null && localeRequest.trim().length() != 0) {
            resources = Resources.getInstance(request, localeRequest);
        } else {
            resources = Resources.getInstance(request);
        }

        // If we havent created the interface or if we havent loaded
        // a WFR, then we must (re)create the interface
        if (
                oRet == null ||
                        oRet.getSystem() == null
                ) {
            oRet = new HTMLInterface(WFRLoader.getWFR(wfrDir).getSystem());
            request.getSession().setAttribute(a.a("") + wfrDir, oRet);
        }
        oRet.setResources(resources);
        return oRet;
    }

    /**
     * Factory method
     * @return HTMLInterface
     * @param request HttpServletRequest
     * @throws Exception
     */
    public static HTMLInterface getInstance(HttpServletRequest request) throws Exception {
        String wfrDir = request.getParameter(a.a(""));

        if (wfrDir == null && request.getAttribute(a.a("")) != null) {
            // Get from attribute
            wfrDir = request.getAttribute(a.a("")).toString();
        }
        return getInstance(request, wfrDir);
    }

    public WFRFieldDefaultValue getFieldDefaultValue(WFRForm form, String fieldName) {
        WFRFieldDefaultValue res = null;
        Map<String, WFRFieldDefaultValue> map = defaultValuesMap.get(form.getCodeStr());
        if (map == null) {
            map = new HashMap<String, WFRFieldDefaultValue>();
            WFRDefaultValue defaultValue = new WFRDefaultValue(this, form);
            defaultValue.loadFieldDefaultValuesMap(map);
            defaultValuesMap.put(form.getCodeStr(), map);
        }
        res = map.get(fieldName);
        return res;
    }

    /**
     * Builds a new HTMLInterface for a WFRSystem
     * @param sys WFRSystem
     */
    private HTMLInterface(WFRSystem sys) {
        tabableFieldMap = new HashMap<String, List<WFRTabableField>>();
        orders = new HashMap<String, WFRGridOrder>();
        this.sys = sys;
        this.sysCode = sys.getCode();
        tries = 0;
        maxTries = Integer.parseInt(sys.getAdvancedProperty(a.a(""), a.a("")));
        access = AccessType.NORMAL;
        ipColumnExist = WFRAccess.existColumnLogIp;

        accessuser = WFRAccessUser.ANONYMOUS_USER;
        isinternal = true;

        defaultValuesMap = new HashMap<String, Map<String, WFRFieldDefaultValue>>();
        this.remoteAddress = "";
        this.remoteHost = "";

        sessionTime = 120;
        sessionID = "";
        cookie = new Cookie(a.a(""), user);
    }

    public void setSessionTime(int time) {
        sessionTime = time;
    }

    /**
     * Ends the current unit of work of the data layer, if connected
     */
    public void endWork(HttpServletRequest request) {
        if (data != null) {
            data.endWork(request);
        }
    }

    /**
     * Begins a new unit of work on the data layer, if connected
     */
    public void beginWork(HttpServletRequest request) {
        if (data != null) {
            data.beginWork(request);
        }
    }

    /**
     * Executes the actions attached to the specified component using the formData
     * @param component tabable compontent to look for actions
     * @param nomeRegra name under which the rule was added
     * @param formData data which might be imputed on the rule
     * @param out writer to write output of rule
     * @param request in case we need cookies and other http stuff
     * @param response in case we need to change the returned headers
     * @throws Exception in case something went wrong during pipeline execution
     */
    public void executeRule(ComponentInterface component, String nomeRegra, WFRFormData formData, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        executeRule(component, nomeRegra, formData, out, request, response, false);
    }

    /**
     * Executes the actions attached to the specified component using the formData
     * @param component tabable compontent to look for actions
     * @param nomeRegra name under which the rule was added
     * @param formData data which might be imputed on the rule
     * @param out writer to write output of rule
     * @param request in case we need cookies and other http stuff
     * @param response in case we need to change the returned headers
     * @param ignoreCache when true, writes the rule script includes instead of
     * refreshing the changed form components
     * @throws Exception in case something went wrong during pipeline execution
     */
    @SuppressWarnings("unchecked")
    public void executeRule(ComponentInterface component, String nomeRegra, WFRFormData formData, PrintWriter out, HttpServletRequest request, HttpServletResponse response, boolean ignoreCache) throws Exception {
        List al = component.getActions(nomeRegra);
        WFRAction action;

        if (al == null || al.size() <= 0) {
            return;
        }
        action = (WFRAction) al.get(0);
        if (action.getCode() != 12) {
            return;
        }
        String ruleClassName = action.getParam(a.a(""));

        if (action.getParam(a.a("")) != null && action.getParam(a.a("")).equals("")) {
            return;
        }
        if (sys.getJSManager().isJSRule(ruleClassName)) {
            // JS rules are not executed on the server
            return;
        }
        try {
            WFRRuleClient client = new WFRRuleClient(sys, data, out, request);

            WFRRule rule = getSystem().getRuleManager().getRuleClass(ruleClassName, client, data.connection(), formData, this.isDevelopmentMode());
            List parameters = Functions.stringToList(action.getParam(a.a("")), a.a(""));

            Variant[] variants = new Variant[rule.getInputNames().length];
            for (int i = 0; i < variants.length; i++) {
                variants[i] = Variant.VARIANT_NULL;
            }

            String param;
            for (int i = 0; i < parameters.size(); i++) {
                param = (String) parameters.get(i);
                Matcher mNoDBAware;
                Matcher m;
                Matcher mLiteral;

                mLiteral = literalPattern.matcher(param);
                if (mLiteral.find()) { // Try to match the literal value format
                    variants[i] = VariantPool.get(mLiteral.group(1));
                    continue;
                }
                mNoDBAware = fieldNoDBAwarePattern.matcher(param);
                if (mNoDBAware.find()) { // Check if this is a fieldNoDBAwarePattern reference
                    String fieldName = mNoDBAware.group(1);
                    Object val = formData.getValue(new String[]{fieldName});

                    if (val == null && component.getForm() != null) {
                        // Try to get value from the request object
                        WFRComponent comp = component.getForm().getComponentByName(fieldName);
                        HttpServletRequest curRequest = CURRENT_REQUEST.get();
                        if (comp != null && curRequest != null) {
                            val = curRequest.getParameter(a.a("") + comp.getCode());
                        }
                    }

                    if (val == null) {
                        variants[i] = Variant.VARIANT_NULL;
                    } else {
                        // Build the approppriate data type
                        variants[i] = new Variant(rule.getMetaData().get(i), val.toString());
                    }
                    continue;
                }
                m = fieldPattern.matcher(param);
                if (m.find()) { // Check if this is a field reference
                    // Value to return goes in i
                    String fieldName = m.group(1);
                    Object val = formData.getValue(new String[]{fieldName});

                    if (val == null) {
                        variants[i] = Variant.VARIANT_NULL;
                    } else if (val instanceof Data) {
                        variants[i] = new Variant(val);
                    } else {
                        // Build the approppriate data type
                        variants[i] = new Variant(rule.getMetaData().get(i), val.toString());
                    }
                    continue;
                }
            }

            String sFormCode = request != null ? request.getParameter(a.a("")) : null;

            // Load form pendent resources, if any
            if (ignoreCache) {
                // Load up regular RuleJsManager
                out.println(a.a("") + sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
                // Load up form pendent Javascript
                WFRForm form = sys.getForm(sFormCode, data.connection());
                if (form.getRuleJSManager() != null) {
                    out.println(a.a("") + form.getRuleJSManager().getJsName(this) + a.a(""));
                }
            }
            // Run the rule inside a transaction
            data.connection().startTransactionIfNecessary();
            rule.execute(variants);
            data.connection().commitTransaction();

            // Refresh the form components changed by the rule
            if (ignoreCache == false && request != null) {
                boolean isHavingFormID = sFormCode != null && sFormCode.length() > 0;
                if (isHavingFormID == true) {
                    List al2 = formData.updateResultSetWithChanged(data);
                    if (!(out instanceof InnerPrintWriter)) {
                        out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
                        out.println(a.a(""));
                    }
                    for (int idx = 0; idx < al2.size(); idx++) {
                        HTMLElement htmlElement = HTMLElementFactory.getInstance(this, data, (WFRComponent)(al2.get(idx)), sys, formData.getResultSet(), out);
                        htmlElement.setHttpServletRequest(request);
                        htmlElement.setHttpServletResponse(response);
                        htmlElement.innerHTML(new WFRPrintWriter(out), "");
                    }
                    if (!(out instanceof InnerPrintWriter)) {
                        out.println(a.a(""));
                    }
                }
            }
        } catch (Exception e) {
            if (data!=null)
                data.connection().rollbackTransaction();
            throw e;
        }
    }

    /**
     * Verifies Client authentication in the provided sort of rule
     * @param ruleName String
     * @param formName String
     * @throws Exception
     */
    public void checkRuleAuthorization(String ruleName, String formName) throws Exception {
        // if user is not authenticated
        if (!isAuthenticated()) {
            boolean isV1 = sys.isSecurityVersion1();
            WFRForm form = null;

            if (isV1) {
                form = null;
                try {
                    form = sys.getForm(formName, null);
                } catch (Exception ex) {
                }
            }
            // and this rule is not one of the system's external rules
            if (!sys.getExternalRules().contains(ruleName)
                    // and is not jsRule in External Form dependency
                    && !(isV1 && form != null
                    && form.isExternalFormDependentRule(ruleName))) {
                // Deny access before executing the rule
                throw new WFRException(ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE, ruleName);
            }
        }
    }

    /**
     * Verifies that a client which is not authenticated may access the given form
     * @param formCode String
     * @throws Exception
     */
    public void checkFormAuthorization(String formCode) throws Exception {
        if (!isAuthenticated()) {
            if (!sys.formIsLoaded(formCode)) {
                throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
            }
            WFRForm form = sys.getForm(formCode, null);
            if (!sys.getExternalForms().contains(form.getGuid())) {
                if (!WFRConfig.config().getBoolean(a.a(""), a.a(""))) {
                    throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM);
                }
                // Write the error message into the current response instead of failing
                HttpServletResponse response = CURRENT_RESPONSE.get();
                String errorScript = a.a("") + sysCode + a.a("")
                        + WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM))
                        + a.a("");
                response.getWriter().write(errorScript);
            } else {
                Functions.checkBroserRequirements(CURRENT_REQUEST.get(), CURRENT_RESPONSE.get());
            }
        }
    }

    /**
     * Verifies that a client which is not authenticated may view the given report
     * @param reportName String
     * @throws Exception
     */
    public void checkReportAuthorization(String reportName) throws Exception {
        if (!isAuthenticated() && !sys.getExternalReports().contains(reportName)) {
            throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, reportName);
        }
    }

    /**
     * Sets the session timeout when this interface is bound to a session
     * @param httpSessionBindingEvent HttpSessionBindingEvent
     */
    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
        sessionTime = WFRConfig.config().getInt(a.a(""), a.a(""), 120);
        httpSessionBindingEvent.getSession().setMaxInactiveInterval(sessionTime);
        // log session
        logger.info(getUser(), getSystem().getCode(), a.a("") + httpSessionBindingEvent.getSession().getId() + a.a("") + httpSessionBindingEvent.getSession().getMaxInactiveInterval() + a.a(""));
        sessionID = httpSessionBindingEvent.getSession().getId();
    }

    /**
     * In order to make sure everything is freed, this method will be called as soon
     * as a HttpSession holding HTMLInterface gets expired or when the server decides
     * HTMLInterface should not live no longer. Is very important that all the allowed
     * resources get freed at this very moment.
     * @param httpSessionBindingEvent HttpSessionBindingEvent - Binding event possibly initiated by the very
     * server of HttpSession that is binding HTMLInterface
     */
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
        try {
            // log session
            if (user.length() > 0) {
                logger.info(getUser(), getSystem().getCode(), a.a(""), a.a("") + getUser() + a.a("") + (new Date()) + a.a("") + sys.getCode());
            }
            if (data != null) {
                data.close(httpSessionBindingEvent.getSession());
            }
            logger.info(getUser(), getSystem().getCode(), a.a("") + httpSessionBindingEvent.getSession().getId());
        } catch (Exception x) {
        }
        DebugManager.removeDebugManager(httpSessionBindingEvent.getSession().getId(), getSystem());
        ProfileManager.removeProfileManager(getSystem(),
                httpSessionBindingEvent.getSession().getId());
    }

    /**
     * Sets the IP of the client
     * @param addr String
     */
    public void setRemoteAddress(String addr) {
        remoteAddress = addr;
    }

    /**
     * Sets the HOST of the client
     * @param addr String
     */
    public void setRemoteHost(String addr) {
        remoteHost = addr;
    }

    /**
     * Gives the under the HTMLInterface user name
     * @return String User name
     */
    public String getUser() {
        return user;
    }

    /**
     * Method to change the password of the current client.
     * @param aValue String new password
     */
    public void setPassword(String aValue) {
        password = aValue;
    }

    /**
     * Builds the html version of the specified component. Arguments
     * needed depends on the specific component to be built.
     * @param pcForm String Name of the form
     * @param oWriter PrintWriter Place to write the html
     * @param bEditable boolean <code>true</code> if the component (spcially forms)
     * are supposed to be editable for the user
     * @return HTMLForm build html form
     * @throws Exception Generic exception to encompass all possible problems
     */
    public HTMLForm createForm(String pcForm, PrintWriter oWriter, HttpServletRequest request, HttpServletResponse response, String sCriterion, boolean bEditable) throws Exception {
        HTMLForm oForm = null;

        if (sCriterion.length() == 0) {
            oForm = new HTMLForm(this, sys, pcForm, data, oWriter, bEditable, true, request);
        } else {
            oForm = new HTMLForm(this, sys, pcForm, data, oWriter, new Criteria(sCriterion), bEditable, true, false, request);
        }
        oForm.setHttpServletRequest(request);
        oForm.setHttpServletResponse(response);
        // HTMLForm must know the AccessType
        oForm.setAccess(getAccess());
        return oForm;
    }

    /**
     * Builds the report builder for the specified form. Arguments
     * needed depends on the specific component to be built.
     * @param pcForm String Name of the form
     * @param oWriter PrintWriter Place to write the html
     * @param bEditable boolean <code>true</code> if the component (spcially forms)
     * are supposed to be editable for the user
     * @return HTMLReportBuilder build html form
     * @throws Exception Generic exception to encompass all possible problems
     */
    public HTMLReportBuilder createReport(String pcForm, PrintWriter oWriter, HttpServletRequest request, HttpServletResponse response, String sCriterion, boolean bEditable) throws Exception {
        HTMLReportBuilder oReport = null;

        if (sCriterion.length() == 0) {
            oReport = new HTMLReportBuilder(this, sys, pcForm, data, oWriter, "", bEditable, true, true);
        } else {
            oReport = new HTMLReportBuilder(this, sys, pcForm, data, oWriter, sCriterion, bEditable, true, true);
        }
        oReport.setHttpServletRequest(request);
        oReport.setHttpServletResponse(response);
        return oReport;
    }

    /**
     * Get the WFR under the HTMLInterface
     * @return WFRSystem
     */
    public WFRSystem getSystem() {
        return sys;
    }

    private void doCheckAccess(boolean includeForm) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        // User NEVER logged in hasnt any userName neither password
        if (user.length() == 0 || password.length() == 0) {
            throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
        } else if (includeForm && accessuser != null) {
            accessuser.checkAccess(false);
        }
    }

    /**
     * Throws an exception if the current user is not logged in or
     * does not pass the access check of the logged user.
     * @throws WFRAccessDenied Meaning the user has some problem, altough is
     * logged and it is far too dangerous or problematic to allow him to see
     * what is on the page.
     * @throws WFRUserNotLogged Meaning the client isnt logged into the
     * system and thus should be directed into some logon page/form
     */
    public void checkAccess(boolean includeForm) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        checkAccess(includeForm, ACCESS_TYPE_ALL);
    }

    /**
     * Throws an exception if the current user is not logged in or
     * does not pass the access check of the logged user.
     * @param iReportOnly int access type, <code>ACCESS_TYPE_ALL</code> or
     * <code>ACCESS_TYPE_REPORT</code>; report access is only checked when
     * this interface does not serve a web module.
     * @throws WFRAccessDenied Meaning the user has some problem, altough is
     * logged and it is far too dangerous or problematic to allow him to see
     * what is on the page.
     * @throws WFRUserNotLogged Meaning the client isnt logged into the
     * system and thus should be directed into some logon page/form
     */
    public void checkAccess(boolean includeForm, int iReportOnly) throws
            WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        switch (iReportOnly) {
            case ACCESS_TYPE_REPORT:
                if (!webModule) {
                    doCheckAccess(includeForm);
                }
                return;
            default:
                doCheckAccess(includeForm);
        }
    }

    /**
     * Checks the same things as checkAccess do, but in case of failure
     * it prints the message into the output and rethrows the exception
     * @param out Writer
     * @throws Exception
     */
    public void checkJSPAccess(Writer out, boolean checkAccessGroup, int iReportOnly) throws Exception {
        PrintWriter output = new PrintWriter(out);
        try {
            checkAccess(checkAccessGroup, iReportOnly);
        } catch (Exception ex) {
            output.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            output.println("");
            output.println(a.a(""));
            output.println(a.a("") + ex.getMessage() + a.a(""));
            output.println(a.a(""));
            output.println("");
            throw ex;
        }
    }

    /**
     * Checks access with <code>ACCESS_TYPE_ALL</code>, printing the message
     * into the output in case of failure
     * @param out Writer
     * @throws Exception
     */
    public void checkJSPAccess(Writer out, boolean checkAccessGroup) throws Exception {
        checkJSPAccess(out, checkAccessGroup, ACCESS_TYPE_ALL);
    }

    /**
     * Gives HTMLInterface connection to a data entitie.
     * @param sConnection WFRData data to which all the data will be searched to
     * @throws Exception if something went wrong while conecting to the DB
     */
    public void connect(String sConnection) throws Exception {
        if (data == null) {
            data = new WFRData(sys, this, sConnection);
            data.setUser(accessuser);
        } else if (sConnection != null && sConnection.length() > 0) {
            // Must deal with diferences between the new and the
            // recently changed connection (String)
            if (!sConnection.equals(data.getDataConnection())) {
                // Connection really changed
                data.close();
                data = new WFRData(sys, this, sConnection);
                data.setUser(accessuser);
            }
        }
    }

    /**
     * Tells if the current logged user is an external user
     * @return boolean
     */
    public boolean isExternalUserOrForm() {
        return Functions.isExternalUserOrForm(user);
    }

    /**
     * Sets a new AccessType for this HTMLInterface and updates the
     * development mode of the session's debug and profile managers
     * @param aEnum AccessType the type of access to be set to the
     * HTMLObject
     */
    public void setAccess(AccessType aEnum) throws Exception {
        access = aEnum;
        DebugManager.getMyDebugManager(sessionID, sys).setDevelopmentMode(
                aEnum == AccessType.DEVELOPMENT);
        ProfileManager.getMyProfileManager(sys, sessionID).setDevelopmentMode(
                aEnum == AccessType.DEVELOPMENT);
    }

    /**
     * In case we should define this session in development mode
     * @return boolean <code>true</code> if the system is reloadable and the access
     * is development or global debugging or profiling is active
     */
    public boolean isDevelopmentMode() {
        if (sys.isReloadable() == true) {
            return getAccess() == AccessType.DEVELOPMENT ||
                          DebugManager.getGlobalDebugManager(sys).isActive() ||
                          ProfileManager.getGlobalProfileManager(sys).isActive();
        } else {
            return false;
        }
    }

    /**
     * Executes the logon on the system.
     * @param out PrintWriter where the page is build
     * @param user String string with the user's name
     * @param password String string with user's password
     * @param sEndOfURL String domain passed to the system logon
     * @param request HttpServletRequest needed to provide the host name and address
     * @param response HttpServletResponse used to set the blocking cookie
     * @param skipChecks boolean <code>true</code> if the WFR should not check the access
     * limit file while logging into the system.
     * @param print boolean <code>true</code> to print the redirection URL
     * @param addWFR boolean <code>false</code> to append an extra parameter to the URL
     * @throws Exception Denied logon or problems with the DB
     */
    public void logonSys(PrintWriter out, String user, String password, String sEndOfURL, HttpServletRequest request, HttpServletResponse response, boolean skipChecks, boolean print, boolean addWFR) throws Exception {
        try {
            if(tries > maxTries){
                Cookie[] cookies = request.getCookies();
                int maxtime = 0;
                for (Cookie c : cookies) {
                    if (c.getName().equals(a.a(""))) {
                        maxtime = c.getMaxAge();
                    }
                }
                if (maxtime < 0 || System.currentTimeMillis() < blockedUntil) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED,user,password);
                } else if((tries - maxTries) == 1){
                    int time = Integer.parseInt(sys.getAdvancedProperty(a.a(""), a.a("")));
                    cookie.setMaxAge(time);
                    blockedUntil = System.currentTimeMillis() + time * 1000L;
                    response.addCookie(cookie);
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED,user,password);
                }
            }
            String loginForm = getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
            if(Functions.isReCaptchaDefined(tries) && request.getRequestURL().indexOf(a.a("")) != -1
                    && (loginForm == null || loginForm.length() <= 0 || loginForm == ""))
                Functions.checkLoginReCaptcha(request);
            // Keeps the previous data entity available on the request
            WFRData sysData = data;
            data = sys.logon(user, password, sEndOfURL, skipChecks, request.getRemoteHost(), request.getRemoteAddr(), getAccess() == AccessType.DEVELOPMENT, out, request, this);

            if (sysData != null) {
                request.setAttribute(a.a(""), sysData);
            }
            this.user = data.getUser() != null ? data.getUser().getLogin() : user;
            this.password = password;
            accessuser = data.getUser();
            isinternal = accessuser.isInternal();
            skin = null;
            access = AccessType.NORMAL;
            if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))
                    || (!user.equals(a.a("")) || !password.equals(a.a("")))) {
                accessuser.checkMustChangePasswordAtLogon();
            }
            if (sys.getFileTableExists()) {
                updateGridUserInfo();
            }
            boolean multiPgs = WFRConfig.config().getBoolean(a.a(""), a.a(""));
            String url;
            if (print) {
                if (multiPgs == false) {
                    out.println("");
                }
                url = a.a("");
                loginForm = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
                if (loginForm != null && loginForm.length() > 0 && loginForm != "") {
                    url = a.a("");
                }

                if (request.getQueryString() != null && request.getQueryString().length() > 0) {
                    url += Functions.stringToJs(URLDecoder.decode(request.getQueryString(), Settings.CHARSET));
                } else {
                    url += a.a("") + sys.getCode();
                }
                if (!addWFR) {
                    url += a.a("");
                }
                url += a.a("");
                if (sEndOfURL != null && sEndOfURL.length() > 0) {
                    // cleans domain name
                    int posi = url.indexOf(a.a(""));
                    if (posi != -1) {
                        int posf = url.indexOf(a.a(""), posi + 1);
                        if (posf != -1) {
                            CharSequence txt = url.subSequence(posi, posf);
                            url = url.replace(txt, "");
                        } else {
                            url = url.subSequence(0, posi).toString()+ a.a("");
                        }
                    }
                }
                // Hides the user name and password from the printed URL
                out.println(url.replace(a.a("") + Functions.stringToJs(user), "").replace(a.a("") + Functions.stringToJs(password), ""));
                if (multiPgs == false) {
                    out.println("");
                }
            }
            tries = 0;
            // log logon
            logger.info(getUser(), getSystem().getCode(), a.a(""), a.a("") + this.user + a.a("") + (new Date()) + a.a("") + sys.getCode() + a.a("") + request.getRemoteAddr());
        } catch (Exception e) {
            tries++;
            if (!(e instanceof WFRMustChangePassword)) {
                this.user = "";
                this.password = "";
            }
            throw e;
        }
        DebugManager.getMyDebugManager(sessionID, sys).setHost(
                request.getRemoteAddr());
        DebugManager.getMyDebugManager(sessionID, sys).setUserName(user);
        DebugManager.getMyDebugManager(sessionID, sys).setDate(new Date());
        DebugManager.getMyDebugManager(sessionID, sys).setUserAgent(request.getHeader(a.a("")));

        ProfileManager.getMyProfileManager(sys, sessionID).setHost(
                request.getRemoteAddr());
        ProfileManager.getMyProfileManager(sys, sessionID).setUserName(user);
        ProfileManager.getMyProfileManager(sys, sessionID).setDate(new Date());
        ProfileManager.getMyProfileManager(sys, sessionID).setUserAgent(request.getHeader(a.a("")));
    }

    /**
     * Marks this interface as serving a web module
     * @param bool
     */
    public void setWebModule(boolean bool) {
        webModule = bool;
    }

    public boolean getWebModule() {
        if (user.length() != 0 && password.length() != 0) {
            return false;
        }
        return webModule;
    }

    /**
     * Gives the acess information container for this HTMLInterface
     * @return AccessType
     */
    public AccessType getAccess() {
        return access;
    }

    /**
     * Gives the extra user information of the current user.
     * @return WFRSkin.WFRUserInfo
     */
    public WFRSkin.WFRUserInfo getUserInfo() {
        if (userInfo == null || !userInfo.getUser().equals(user)) {
            userInfo = sys.getSkin().getUserInfo(data, user);
        }

        return userInfo;
    }

    /**
     * Tells the number of tries (Incorret logins) since the last
     * valid login.
     * @return int number of incorret logins
     */
    public int getTries() {
        return tries;
    }

    /**
     * Gives the information to be used by the screens as how
     * to built itself
     * @return SkinInfo the implementation of the SkinInfo for
     * the under HTMLInterface WFR
     */
    public WFRSkin.WFRSkinInfo getSkin() {
        if (skin == null) {
            if (user.length() > 0) {
                skin = sys.getSkin().getSkin(data, user);
            } else {
                skin = sys.getSkin().getDefaultSkin();
            }
        }
        return skin;
    }

    /**
     * Checks wether this user has logged into this
     * HTMLINterface's sys or not.
     * @throws WFRUserNotLogged in case it hasnt ever logged
     */
    public void checkLogon(HttpServletRequest request, HttpServletResponse response, PrintWriter out) throws Exception {
        if (user.length() == 0 || password.length() == 0) {
            if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))) {
                throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
            } else {
                logonSys(out, a.a(""), a.a(""), null, request, response, false, true);
            }
        }

        return;
    }

    /**
     * Checks wether this user has logged into this
     * HTMLINterface's sys or not.
     * @throws WFRUserNotLogged in case it hasnt ever logged
     */
    public void checkLogon() throws WFRUserNotLogged {
        if (user.length() == 0 || password.length() == 0) {
            throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
        }

        return;
    }

    /**
     * Throws an exception if the user is not logged; otherwise runs the
     * access check of the logged user
     * @throws WFRAccessDenied
     * @throws WFRUserNotLogged
     * @throws WFRMustChangePassword
     */
    public void checkAuthentication() throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        if (user.length() != 0 && password.length() != 0) {
            if (accessuser != null) {
                accessuser.checkAccess(false);
            }
            return;
        }
        throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
    }

    public void checkSerial() throws Exception {
        DBConnection connection = sys.getNewDBConnection();
        try {
            sys.checkSerial(connection);
            return;
        } catch (Exception e) {
            connection.closeConnection();
            throw e;
        }
    }

    public WFRExport getExport(Writer out) {
        PrintWriter writer = new PrintWriter(out);
        return new WFRExport(data.connection(), writer);
    }

    public WFRData getData() {
        return data;
    }

    /**
     * Gives the shortcut definitions of this interface
     * @return HTMLShortcut
     */
    public HTMLShortcut getShortcut() {
        return shortcut;
    }

    public Map<String, Map<String, WFRFieldDefaultValue>> getDefaultValuesMap() {
        return defaultValuesMap;
    }

    public Map<String, List<WFRTabableField>> getTabableFieldMap() {
        return tabableFieldMap;
    }

    /**
     * Updates logged user's grid order and field default order
     */
    public void updateGridUserInfo() {
        sys.getSkin().setGridDefinition(data, user);
    }

    /**
     * Executes the logon on the system with <code>addWFR</code> set
     * @param pcUser String
     * @param pcPassword String
     * @throws Exception
     */
    public void logonSys(PrintWriter out, String pcUser, String pcPassword, String sEndOfURL, HttpServletRequest request, HttpServletResponse response, boolean skipChecks, boolean print) throws Exception {
        logonSys(out, pcUser, pcPassword, sEndOfURL, request, response, skipChecks, print, true);
    }

    /**
     * Verifica se o usuario corrente está logado ou não
     * @return boolean
     */
    public boolean isAuthenticated() {
        return this.user != null && this.user.length() > 0;
    }

    public class WFRGridOrder {

        public HashMap fields;
        public ArrayList order;

        public WFRGridOrder() {
            fields = new HashMap();
            order = new ArrayList();
        }
    }

    public Map<String, WFRGridOrder> getOrders() {
        return orders;
    }

    /**
     * Gives the stored grid order of the given grid, or a new empty one
     * @param gridName String
     * @return WFRGridOrder
     */
    public WFRGridOrder getOrder(String gridName) {
        WFRGridOrder order = orders.get(a.a("") + sys.getCode() + gridName);
        if (order == null) {
            order = new WFRGridOrder();
        }
        return order;
    }

    public void disconnect() {
        try {
            if (data != null) {
                data.close(null);
            }
        } catch (Exception e) {
        } finally {
            data = null;
        }
    }

    /**
     * Method used to show the user login screen.
     *
     * @param out PrintWriter
     * @param request HttpServletRequest
     * @param e WFRCompileException
     */
    public void designLogon(PrintWriter out, HttpServletRequest request,
            WFRCompileException e, Resources resources, String domain) {
        try {

            String msgAux = "";

            if (e != null) {
                String msg = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
                msgAux = a.a("") + msg;
            }

            String pcForm = a.a("") + Settings.PAGES_EXTENSION + a.a("") + sys.getCode() + msgAux;

            request.getSession().setAttribute(a.a(""), Functions.stringToJs(Functions.getStackTrace(e, resources)));

            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + pcForm + a.a(""));
            out.println(a.a(""));
            out.println("");

        } catch (Exception ex) {
        }
    }

    /**
     * Method used to show the user login screen.
     *
     * @param out PrintWriter
     * @param request HttpServletRequest
     * @param e WFRUserNotLogged
     */
    public void designLogon(PrintWriter out, HttpServletRequest request,
            WFRUserNotLogged e, Resources resources) {
        try {

            String msgAux = "";

            if (e != null) {
                String msg = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
                msgAux = a.a("") + msg;
            }

            String pcForm = a.a("") + Settings.PAGES_EXTENSION + a.a("") + sys.getCode() + msgAux;

            request.getSession().setAttribute(a.a(""), Functions.stringToJs(Functions.getStackTrace(e, resources)));

            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + pcForm + a.a(""));
            out.println(a.a(""));
            out.println("");

        } catch (Exception ex) {
        }
    }

    /**
     * Method used to show a form.
     * @param oForm HTMLForm
     * @param iRecord int record to position on
     * @param iType int 0 to edit, 1 to include
     */
    public void designForm(HTMLForm oForm, int iRecord, int iType) throws Exception {

        oForm.setAccess(access);
        oForm.absolute(iRecord);
        if (iType == 0) {
            oForm.edit();
        }
        if (iType == 1) {
            oForm.include();
        }
        oForm.design();
    }

    public void designImageStream(String formName,
            String criteria, String fieldName, PrintWriter out,
            HttpServletResponse response, ServletContext context) throws Exception {
        ResultSet rs = data.getFormResultSet(formName);
        writeStream(rs, fieldName, response, context);
    }

    public void designImageStream(String formName, String fieldName,
            String criteria, HttpServletResponse response,
            ServletContext context) throws Exception {
        WFRForm form = sys.getForm(formName, data.connection());
        ResultSet rs = null;

        try {
            rs = data.doMasterDetail(null, form.getSQL(), new Criteria(criteria), false);
            writeStream(rs, fieldName, response, context);
        } finally {
            DBConnection.close(rs);
        }
    }

    public void designImageStream(String formName, String fieldName,
            String criteria, HttpServletResponse response,
            HttpServletRequest request, ServletContext context) throws Exception {
        WFRForm form = sys.getForm(formName, data.connection());
        ResultSet rs = null;

        try {
            rs = data.doMasterDetail((ResultSet) null, form.getSQL(), new Criteria(criteria), false, form.getConnection(data.connection()));
            writeStream(rs, fieldName, response, context);
        } finally {
            DBConnection.close(rs);
        }
    }

    /**
     * Selects the given column of the given table, filtered by the
     * field/value pairs, and writes its content into the response
     * @param pcForm String
     * @param criteria String
     * @param pcFields List
     * @param pcValues List
     * @param response HttpServletResponse
     * @param context ServletContext
     * @throws Exception
     */
    public void writeStream(String pcForm, String criteria, List pcFields, List pcValues,
            HttpServletResponse response, ServletContext context) throws Exception {
        String cond = "";

        for (int i = 0; i < pcFields.size(); i++) {
            if (i == 0) {
                cond = a.a("");
            } else {
                cond = cond + a.a("");
            }
            cond = cond +
                   (String) pcFields.get(i) +
                   a.a("") + Functions.stringToSQL((String) pcValues.get(i)) + a.a("");
        }
        ResultSet rs = null;
        try {
            if ((rs = data.connection().getResultSet(a.a("") + criteria + a.a("") + pcForm + cond)).next()) {
                writeStream(rs, criteria, response, context);
            }
        } finally {
            DBConnection.close(rs);
        }
    }

    public void updateFile(String pcForm, String sField, File f, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        WFRForm form = sys.getForm(pcForm, data.connection());
        WFRComponent component = form.getComponent(sField);
        HTMLForm htmlForm = createForm(pcForm, out, request, response, "", true);

        String[] fields = component.getFields();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            htmlForm.writeFileToStream(field, f);
        }
    }

    public void updateDigital(String pcForm, String sField, byte[] htmlUserDataArray, String comparisonKey, boolean bHasIdleTime, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        WFRForm form = sys.getForm(pcForm, data.connection());
        WFRComponent component = form.getComponent(sField);
        HTMLForm htmlForm = createForm(pcForm, out, request, response, "", true);

        String[] fields = component.getFields();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            htmlForm.writeDigitalToStream(field, component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL), htmlUserDataArray, comparisonKey, bHasIdleTime);
        }
    }

    public void designComSearch(int iType, int iShowType, HttpServletRequest request, HttpServletResponse response, PrintWriter out) throws Exception {
        ArrayList names = new ArrayList();
        ArrayList values = new ArrayList();
        ArrayList rawValues = new ArrayList();
        ArrayList fields = new ArrayList();
        String pcForm = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        String sComponent = request.getParameter(a.a(""));
        String comp = request.getParameter(a.a(""));
        String nav = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        boolean bXml = (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals(""));
        boolean bCsv = (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals(""));
        int S2 = (request.getParameter(a.a("")) != null ? Integer.parseInt(request.getParameter(a.a(""))) : -1);
        ResultSet rs;
        WFRForm form = sys.getForm(pcForm, data.connection());

        // Die if we are trying to access a non-external form on an external web interface
        if (webModule && WFRConfig.config().getList(a.a(""), a.a("")).indexOf(pcForm) == -1 && sys.getExternalForms().indexOf(form.getGuid()) == -1) {
            throw new WFRException(ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
        }

        if (bXml) {
            response.setContentType(a.a("") + Settings.CHARSET);
        }
        if (bXml || bCsv) {
            response.setHeader(a.a(""), a.a(""));
            response.setHeader(a.a(""), a.a(""));
            response.setDateHeader(a.a(""), 0);
        }

        if (comp == null) {
            comp = "";
        }

        // To provide a hook to multiple criterion searches
        if (Integer.parseInt(sComponent) == -1) {
            ArrayList nAux = (ArrayList) Functions.stringToList(comp, a.a(""));
            ArrayList nAux2 = (ArrayList) Functions.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));
            nAux.trimToSize();
            nAux2.trimToSize();
            // Only criteria with a non-empty value are collected
            for (int x = 0; x < nAux.size(); x++) {
                if (request.getParameter(a.a("") + x).length() > 0) {
                    values.add(Functions.fromISOtoBASE(request.getParameter(a.a("") + x)));
                    names.add(nAux.get(x));
                    rawValues.add(request.getParameter(a.a("") + x));
                    fields.add(nAux2.get(x));
                }
            }
        } else {
            names.add(comp);
            values.add(Functions.fromISOtoBASE(request.getParameter(a.a(""))));
            rawValues.add(request.getParameter(a.a("")));
        }

        names.trimToSize();
        values.trimToSize();
        rawValues.trimToSize();
        fields.trimToSize();

        if (!bXml && !bCsv) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a("") + getSkin().getCss() + a.a(""));
            out.println(a.a("") + getSkin().getDir() + a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + Settings.CHARSET + a.a(""));
            out.println(a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + getSkin().getDir() + a.a(""));
            out.println(a.a(""));
            out.println("");
            out.println(a.a(""));
        }
        HTMLNavigationShow ng = null;

        if (Integer.parseInt(sComponent) != -1) {
            rs = data.getFormResultSet(pcForm, request);
            WFRComponent wComponent = form.getComponent(sComponent);

            ng = (HTMLNavigationShow) HTMLElementFactory.getInstance(this, data, wComponent, sys, rs, out);
            ((HTMLElement) ng).setHttpServletRequest(request);
        } else {
            HTMLForm oForm = createForm(pcForm, out, request, response, "", false);
            ng = oForm.getSearch();
            ((HTMLFormSearch) ng).setShowType(iShowType);

            // Convert the values into the data type of the related component;
            // crypted components require encrypted values
            for (int i = 0; i < fields.size(); i++) {
                List relatedComponents = oForm.getWFRForm().getComponentsByField2((String) fields.get(i));

                if (!relatedComponents.isEmpty()) {
                    WFRComponent relatedComponent = (WFRComponent) relatedComponents.get(0);
                    String fieldValue = (String) values.get(i);

                    if (relatedComponent.isCrypt()) {
                        values.set(i, Functions.encrypt(fieldValue));
                    } else {
                        values.set(i, relatedComponent.getDataField().getDataType().getUpdateObjectValue(fieldValue));
                    }
                }
            }
        }

        if (nav == null) {
            nav = a.a("");
        }
        if (S2 > 0) {
            if (ng.getNavigationResultSet() != null && S2 != ng.getNavigationResultSet().getRow()) {
                ng.getNavigationResultSet().absolute(S2);
            }
        }

        if (iType == 1) {
            ng.searchResults(names, values, rawValues, bXml, bCsv);
        } else {
            ng.navigateResults(nav, bXml, bCsv);
        }

        if (!bXml && !bCsv) {
            if (iShowType == 1) {
                if (Integer.parseInt(sComponent) <= 0) {
                    out.println("");
                    out.println(a.a("") + (getData().getFormLink(pcForm).size() != 0) + a.a(""));
                    out.println(a.a(""));
                    out.println("");
                }
                out.println(a.a(""));
                out.println(a.a(""));
            }
        }
    }

    public void writeStream(ResultSet rs, String criteria, HttpServletResponse response, ServletContext context) throws Exception {
        InputStream in = null;

        if (WFRData.isBinary(rs, criteria))
        {
            in = rs.getBinaryStream(criteria);
            response.setContentType(a.a(""));
            if (in != null) {
                OutputStream out = response.getOutputStream();
                try {
                    byte[] buf = new byte[1024];
                    int len = -1;
                    int size = 0;
                    while ((len = in.read(buf)) >= 0) {
                        out.write(buf, 0, len);
                        size += len;
                    }
                    response.setContentLength(size);
                } finally {
                    in.close();
                    out.close();
                }
            }
        } else {
            File f = new File(WFRConfig.filesDir() + File.separator + rs.getString(criteria));

            (new File(f.getParent())).mkdirs();
            if (f.exists()) {
                File wFile = new File(WFRConfig.dir() + a.a("") + rs.getString(criteria));
                (new File(wFile.getParent())).mkdirs();
                if (!wFile.exists()) {
                    Functions.copyFileTo(f, wFile);
                }
                response.sendRedirect(a.a("") + rs.getString(criteria));
            } else {
                response.sendRedirect(rs.getString(criteria));
            }
        }
    }

    public void designImageStream(String imageName, HttpServletResponse response, ServletContext context) throws Exception {
        HttpServletRequest request = CURRENT_REQUEST.get();
        response.addHeader(a.a(""), a.a(""));
        response.addHeader(a.a(""), a.a(""));

        boolean local = context.getServerInfo().startsWith(a.a(""));
        File ff = new File(WFRConfig.dir() + a.a("") + WFRImage.getImagePath(sys.getCode(), imageName));
        if (ff.exists()) {
            if (local) {
                Functions.forwardResource(request, response, ff);
            } else {
                request.getRequestDispatcher(WFRImage.getImagePath(sys.getCode(), imageName)).forward(request, response);
            }
        } else {
            File f = new File(WFRConfig.dir() + a.a("") + imageName + a.a(""));
            // The image stays in the images folder, where a name without folders would be
            if (!Functions.isInsideFolder(f, new File(WFRConfig.dir() + a.a("") + new File(imageName).getName()).getParentFile())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            f.getParentFile().mkdirs();

            ResultSet rs = null;
            if (!f.exists()) {
                // Caches the image from the database into the file
                try {
                    rs = data.connection().getResultSet(a.a("") + Functions.stringToSQL(imageName) + a.a(""));
                    if (rs.next()) {
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = rs.getBinaryStream(a.a(""));
                            if (in != null) {
                                int len = -1;
                                out = new FileOutputStream(f);
                                byte[] buf = new byte[1024];
                                int size = 0;
                                while ((len = in.read(buf)) >= 0) {
                                    out.write(buf, 0, len);
                                    size += len;
                                }
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                } finally {
                    DBConnection.close(rs);
                }
            }
            if (local) {
                Functions.forwardResource(request, response, f);
            } else {
                request.getRequestDispatcher(a.a("") + imageName + a.a("")).forward(request, response);
            }
        }
    }

    /**
     * Return criteria value as null or value
     * @param vs String
     * @return String
     */
    public String checkNull(String vs) {
        return (vs.equals("") || vs.equals("")) ? null : vs;
    }
}
