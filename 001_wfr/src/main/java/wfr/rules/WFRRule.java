/*
 * Base class for generated flow rules: a rule runs through start(), which binds the request,
 * response and resources to the current thread, registers the rule with its manager and every
 * running ancestor, calls the subclass run() and always finishes in end(). Sub-rules are launched
 * with callRule(), which links them by parent so that result sets, audit time, debug timing and
 * resume flags pass up or down the tree. A debugger drives a rule through debug() and
 * breakPoint(), which poll until one of the resume methods clears the paused flag, while stop()
 * makes the polling throw. execute() runs the rule on a worker thread under a timeout, or fires it
 * off with no wait. The rest are helpers that generated code calls for arithmetic, dates, literal
 * string replacement, sockets, session attributes, progress bars and result sets.
 */
package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Classe base para todas as rotinas do WebFactoty
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class WFRRule implements Cloneable, Callable<Variant> {
    // Shared zero-length array returned in place of null inputs or variables, so callers can loop
    // over the result without a null check.
    public final static Variant[] BLANK_VARIANTS = new Variant[0];
    // Values held in status; getStatusId returns the raw number and getStatus and getStatusCode
    // map it to text.
    public final static int RUNNING = 0;
    public final static int STOPPED = 1;
    public final static int PAUSED = 2;
    // Sleep in milliseconds between checks of the paused flag inside breakPoint.
    protected static final int PAUSE_SLEEP = 1000;
    // Object whose runtime class getDotNetMethod searches by method name; it must be set before
    // that method is called.
    public static Object DOTNET_WRAPPER_CLASS = null;
    private static Logger logger = Logger.getLogger(WFRRule.class);
    // Static nesting counter shared by every rule in the JVM; start raises it and end lowers it,
    // and both write it into their log lines.
    private static int stackLevel = 0;
    // Process-wide attribute map shared by all rules and all sessions; the synchronized wrapper
    // keeps single get, put and remove calls consistent across threads.
    protected static Map<String, Variant> globalVars = Collections.synchronizedMap(new HashMap<String, Variant>());
    // Timeout in seconds read from configuration; execute waits this long before it considers
    // maxExecutionTime.
    protected static long defaultTimeout = WFRConfig.config().getInt(a.a(""), a.a(""));

    static {
	// A missing or non-positive setting falls back to 60 seconds, so later code can assume a
	// positive value.
	if (defaultTimeout <= 0) {
	    defaultTimeout = 60;
	}
    }

    private ProfileManager.ProfileFlow profileFlow;
    /**
     * identifica se a raiz desta rotina está sendo auditada. Variável setada no inicio da execucação da rotina aplicacao no metodo "create", pois pode haver alterações
     * nas configurações do auditoria
     */
    protected boolean audit;
    // Per-instance limit in seconds, copied from defaultTimeout when the instance is built and
    // changed by setTimeout; execute only uses it when it is larger than defaultTimeout.
    protected long maxExecutionTime = defaultTimeout;
    /**
     * Variável que indica se o debug dos fluxos está ativo para esta rotina.
     */
    protected boolean developmentMode;
    protected String ruleName;
    /** Conjunto de entradas da rotina fornecidas pelo programador no momento do desenho do fluxo */
    protected String[] inputNames;
    /** Conjunto de variaveis internas, utiliadas para processamento, da rotina fornecidas pelo programador no momento do desenho do fluxo */
    protected String[] variableNames;
    // Set by resumeAll; while true, debug and breakPoint do nothing, and callRule passes it on to
    // every sub-rule.
    protected boolean resumedAll = false;
    // Set by resumeCurrent; it also silences breakpoints, and cleanResumeCurrent clears it on this
    // rule and its running descendants.
    protected boolean resumedCurrent = false;
    // Set by resumeNextChild; after the next sub-rule returns, callRule calls
    // removeResumeNextChild to clear it along with resumedCurrent.
    protected boolean resumedNextChild = false;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected WFRFormData fields;
    protected Variant[] currentVariables;
    protected Variant[] currentInputs;
    protected WFRRuleManager manager;
    protected int status = STOPPED;
    protected boolean paused = false;
    protected boolean interrupted = false;
    // Cache of sub-rule instances keyed by guid, filled only outside development mode and emptied
    // in end, so reuse lasts for one execution.
    protected HashMap<String, WFRRule> called = new HashMap<String, WFRRule>();
    // Receives every running descendant, not only direct children, because notifyStart adds the
    // new rule to each ancestor's list as it walks up; stop and resumeAll rely on this to reach
    // the whole subtree.
    protected List<WFRRule> children = Collections.synchronizedList(new ArrayList<WFRRule>());
    protected boolean running = false;
    protected DBConnection connection;
    protected WFRRuleClient client;
    protected WFRRule parent;
    // Rules to be told once when this rule ends; notifyEnd calls them and then drops the list.
    protected List<WFRRule> notifyEndListeners;
    protected String breakPointName = "";
    protected Resources resources;
    protected HashMap<String, Object> attributes;
    protected String lastAnalyzedBreakPointName;
    protected Date startTime;
    protected Date endTime;
    protected WFRRuleMetaData metaData = new WFRRuleMetaData();
    protected Long currentDebugStepTime;
    protected Long debugStepProfileTime;
    protected long subflowsTime;
    private DebugManager debugManager;
    private ProfileManager profileManager;
    // Result sets opened during this run; end closes them at the root or hands them to the parent,
    // and closeDBObject removes the ones closed by hand.
    protected List<Object> openedResultSetList;
    protected FlowAuditTime flowAuditTime;
    // Inputs kept by setInputs for call(), which passes them to start when the rule runs as a
    // Callable.
    private Variant[] inputs;

    /**
     * Construtor, delega ao metodo "create" a passagem dos atributos de manager, connection, client e fields.
     */
    public WFRRule(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
	// create reads manager.getSys(), so manager must not be null.
	this.create(manager, connection, client, fields);
    }

    // Leaves every reference unset; create must be called before start, because start and
    // getSystem read the resources and the client.
    @Deprecated
    public WFRRule() {
    }

    /**
     * Inicializa a rotina com o gerenciador, a conexão, o cliente e os campos do formulário.
     */
    public void create(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
	this.connection = connection;
	this.client = client;
	this.fields = fields;
	this.manager = manager;
	this.resources = manager.getSys().getResources();
	// The audit setting is read again on each create, so a rule built by getNewInstance picks up
	// the current configuration.
	String auditConfig = WFRConfig.config().get(a.a(""), a.a(""));
	audit = Functions.stringToBoolean(auditConfig);
	if (audit) {
	    // flowAuditTime exists only when audit is on; end touches it only behind the same flag.
	    this.flowAuditTime = new FlowAuditTime(this);
	}
    }

    public void setProfileFlow(ProfileManager.ProfileFlow profileFlow) {
	this.profileFlow = profileFlow;
    }

    public ProfileManager.ProfileFlow getProfileFlow() {
	return this.profileFlow;
    }

    @Override
    public Variant call() throws Exception {
	// Runs the full start/end cycle with the inputs saved by setInputs and wraps the result
	// through VariantPool.
	return VariantPool.get(this.start(this.inputs));
    }

    public Date getStartTime() {
	return this.startTime;
    }

    public Date getEndTime() {
	return this.endTime;
    }

    public void setResources(Resources resources) {
	this.resources = resources;
    }

    public Resources getResources() {
	return this.resources;
    }

    public boolean isDevelopmentMode() {
	return this.developmentMode;
    }

    public String getLastAnalyzedBreakPointName() {
	// Never returns null, so callers can compare or print the name directly.
	if (this.lastAnalyzedBreakPointName == null) {
	    return "";
	}
	return this.lastAnalyzedBreakPointName;
    }

    public String getBreakPointName() {
	return this.breakPointName;
    }

    /**
     * Método de inicialização e chamada de uma rotina Webfactory.
     */
    public final Variant start() throws Exception {
	return this.start((Variant[]) null);
    }

    public final Variant start(Variant... inputs) throws Exception {

	// Thread-local bindings let code on this thread reach the current resources, request and
	// response without passing the rule; execute reads them back before it hands the rule to a
	// worker thread.
	Resources.setThreadResources(this.resources);
	HTMLInterface.CURRENT_REQUEST.set(this.request);
	HTMLInterface.CURRENT_RESPONSE.set(this.response);

	stackLevel++;
	logger.info("", this.getSystem().getCode(), a.a("") + stackLevel + a.a("") + this.getRuleName(), a.a("") + new Date());
	try {
	    // interrupted is cleared on each start, so a stop that came after the last run does not
	    // abort this one.
	    this.interrupted = false;
	    this.running = true;
	    this.status = RUNNING;
	    // Only a root rule resets the debug step timer; sub-rules share their root's timer through
	    // getDebugStepProfileTime.
	    if (this.parent == null) {
		this.startDebugStepProfile();
	    }
	    // A fresh list for each run; end empties it and either closes its entries or moves them to
	    // the parent.
	    this.openedResultSetList = new ArrayList<Object>();
	    this.startTime = new Date();
	    this.notifyStart(this);
	    // end runs in finally, so the status, running-rule registration, result-set handoff and
	    // parent link are settled even when run throws.
	    return this.run(inputs);
	} finally {
	    this.end();
	}
    }

    protected final Variant callRule(WFRRule source, String guid, boolean development) throws Exception {
	return this.callRule(source, guid, development, (Variant[]) null);
    }

    protected final Variant callRule(WFRRule source, String guid, boolean development, List<Variant> inputs) throws Exception {
	// The list is copied into an array of its own size; a null list fails here with a
	// NullPointerException.
	Variant[] v = new Variant[inputs.size()];
	return this.callRule(source, guid, development, inputs.toArray(v));
    }

    protected final Variant callRule(WFRRule source, String guid, boolean development, Variant... inputs) throws Exception {
	this.setDevelopmentMode(development);
	// A call to the rule's own guid outside development mode reuses the source instance and calls
	// run directly, so no new start/end cycle, registration or result-set list is created for that
	// call.
	if ((source != null) && source.getRuleName().equals(guid) && !development) {
	    return this.run(inputs);
	} else {
	    // In development mode nothing is cached, so each debug call gets a fresh instance from the
	    // manager and breakpoints see new state.
	    WFRRule rule = this.called.get(guid);
	    if (rule == null) {
		rule = this.manager.getRuleClass(guid, this.client, this.connection, this.fields, development);
		if (!development) {
		    this.called.put(guid, rule);
		}
	    }
	    // The parent must be set before start, since notifyStart, end and the debug timing all
	    // walk the parent chain.
	    rule.setParent(source);
	    rule.setRequest(this.request);
	    rule.setResponse(this.response);
	    rule.setResources(this.resources);
	    // Resetting to zero keeps audit time from an earlier call of a cached instance out of this
	    // call's total.
	    rule.setSubflowsTime(0);
	    // Resume flags flow down so a debugger choice made on the caller also silences the child's
	    // breakpoints.
	    if (this.resumedAll) {
		rule.resumeAll();
	    }
	    if (this.resumedCurrent) {
		rule.resumeCurrent();
	    }
	    if (this.resumedNextChild) {
		rule.resumeCurrent();
	    }
	    Variant value = rule.start(inputs);
	    // Runs only after the child has returned, so a resume-next-child choice lasts for exactly
	    // one sub-rule call.
	    this.removeResumeNextChild();
	    return value;
	}
    }

    // Generated body of the flow; receives the inputs given to start and returns the flow result.
    public abstract Variant run(Variant... inputs) throws Exception;

    public Variant run() throws Exception {
	return this.run((Variant[]) null);
    }

    public Variant execute(Variant... inputs) throws Exception {
	return this.execute(false, inputs);
    }

    protected final Variant execute(boolean runAsync, Variant... inputs) throws Exception {
	Variant resultReturn = Variant.VARIANT_NULL;
	// Captures the caller's thread-local bindings before another thread runs the rule; start then
	// sets them again on that thread.
	this.resources = Resources.getThreadResources();
	this.request = HTMLInterface.CURRENT_REQUEST.get();
	this.response = HTMLInterface.CURRENT_RESPONSE.get();
	this.setInputs(inputs);
	if (!runAsync) {
	    // Each synchronous call uses its own one-thread pool, which the finally block shuts down
	    // whatever the outcome.
	    ExecutorService pool = Executors.newFixedThreadPool(1);
	    Callable<Variant> r = this;
	    FutureTask<Variant> ft = new FutureTask<Variant>(r);
	    pool.execute(ft);
	    try {
		try {
		    // First wait of defaultTimeout seconds. With defaultTimeout 60 and maxExecutionTime
		    // 150, a rule still running after 60 seconds gets 90 more seconds before the outer
		    // catch stops it.
		    resultReturn = ft.get(defaultTimeout > 0 ? defaultTimeout : 60, TimeUnit.SECONDS);
		} catch (TimeoutException timeout) {
		    if (this.maxExecutionTime <= defaultTimeout) {
			throw timeout;
		    } else {
			// aguarda o restante do tempo máximo definido para a rotina
			resultReturn = ft.get(this.maxExecutionTime - defaultTimeout, TimeUnit.SECONDS);
		    }
		}
	    } catch (TimeoutException e) {
		// cancel(true) interrupts the worker thread before the timeout is reported as a
		// WFRException with the rule name and its limit.
		ft.cancel(true);
		throw new WFRException(ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION, this.ruleName, Long.valueOf(this.maxExecutionTime));
	    } catch (ExecutionException e) {
		// Unwraps the worker's failure so callers see the rule's own exception instead of the
		// ExecutionException wrapper; errors that are not Exceptions stay wrapped.
		Throwable cause = e.getCause();
		if (cause instanceof Exception) {
		    throw (Exception) cause;
		} else {
		    throw e;
		}
	    } finally {
		pool.shutdown();
	    }
	} else {
	    // The asynchronous path returns VARIANT_NULL at once; the thread runs call() and only logs
	    // any failure.
	    new WFRRuleThread().start();
	}
	return resultReturn;
    }

    public void setInputs(Variant... inputs) {
	this.inputs = inputs;
    }

    public void setParent(WFRRule parent) {
	this.parent = parent;
    }

    public Variant debug(Variant name, Variant value) throws Exception {
	// Breakpoints count only in development mode and only while neither resumeAll nor
	// resumeCurrent has silenced this rule.
	if (this.developmentMode && !this.resumedAll && !this.resumedCurrent) {
	    this.lastAnalyzedBreakPointName = name.getString();
	    WFRRule root = this.getRoot();
	    // The debug manager looks breakpoints up by the root rule's id, this rule's name and the
	    // breakpoint name, so a whole call tree is checked under one root.
	    if (this.getDebugManager().existsBreakPoint(root.getRID(), this.ruleName, name.toString())) {
		return this.breakPoint(Variant.VARIANT_NULL, name);
	    }
	}
	return Variant.VARIANT_NULL;
    }

    public HttpServletRequest getRequest() {
	return this.request;
    }

    public void setRequest(HttpServletRequest request) {
	this.request = request;
    }

    public HttpServletResponse getResponse() {
	return this.response;
    }

    public void setResponse(HttpServletResponse response) {
	this.response = response;
    }

    protected final Variant breakPoint(Variant var, Variant name) throws Exception {
	// Same guard as debug, so a breakpoint reached directly is also skipped once the rule has been
	// resumed.
	if (this.developmentMode && !this.resumedAll && !this.resumedCurrent) {
	    this.status = PAUSED;
	    this.breakPointName = "";
	    if (name != null) {
		this.breakPointName = name.toString();
	    }
	    // Records the nanoseconds since the root's step timer started, for getCurrentStepTime,
	    // before the thread blocks.
	    this.markCurrentDebugStepTime();
	    this.paused = true;
	    // este é um laço para que todos aguardem a liberação por parte do
	    // debug
	    WFRRule me = this;
	    // Polls every PAUSE_SLEEP milliseconds until a resume method clears paused; checkInterrupt
	    // inside the loop lets stop() end the wait by throwing.
	    for (; me.paused;) {
		try {
		    Thread.sleep(PAUSE_SLEEP);
		} catch (Exception e) {
		}
		this.checkInterrupt();
	    }
	    // Restarts the root's step timer so time spent paused is not counted in the next step.
	    this.startDebugStepProfile();
	}
	return var;
    }

    protected final void checkInterrupt() throws Exception {
	// The only place where the interrupted flag takes effect; stop() just sets it.
	if (this.interrupted) {
	    throw new WFRException(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, this.ruleName);
	}
    }

    protected final Variant callClientFunction(String functionName, Variant... inputs) throws Exception {
	// Builds a client-side call as text: the function name, each input rendered by toJS with a
	// separator after it, then a closing part.
	StringBuilder script = new StringBuilder();
	script.append(a.a("") + functionName + a.a(""));
	if ((inputs != null) && (inputs.length > 0)) {
	    for (Variant value : inputs) {
		script.append(value.toJS()).append(a.a(""));
	    }
	    // Drops the trailing separator left by the last argument; with no inputs nothing is
	    // appended and nothing is deleted.
	    script.deleteCharAt(script.length() - 1);
	}
	script.append(a.a(""));
	this.client.executeJavascript(script.toString());
	return Variant.VARIANT_NULL;
    }

    protected final DebugManager getDebugManager() {
	// Looked up lazily on first use by session id and system, then cached for the life of this
	// instance.
	if (this.debugManager == null) {
	    this.debugManager = DebugManager.getDebugManager(this.client.getSessionID(), this.client.getSystem());
	}
	return this.debugManager;
    }

    protected final ProfileManager getProfileManager() {
	if (this.profileManager == null) {
	    this.profileManager = ProfileManager.getProfileManager(this.client.getSystem(), this.client.getSessionID());
	}
	return this.profileManager;
    }

    protected boolean hasData(ResultSet rs) throws Exception {
	return DBConnection.resultSetHasData(rs);
    }

    protected String translate(String translationCode, Object... paramList) {
	// Without form fields the translation runs with no form, otherwise with the current form, and
	// both use the system's application resources.
	if (this.fields == null) {
	    return Functions.translate(translationCode, (String) null, this.getSystem().getApplicationResources(), paramList);
	} else {
	    return Functions.translate(translationCode, this.fields.getForm(), this.getSystem().getApplicationResources(), paramList);
	}
    }

    public void stop() {
	// The flag makes stop idempotent and avoids walking the children again for a rule already
	// stopped.
	if (this.interrupted) {
	    return;
	}
	this.interrupted = true;
	// Because children holds all running descendants, one stop on the root reaches every nested
	// rule.
	for (WFRRule child : this.children) {
	    child.stop();
	}
    }

    public final String getStatus() {
	switch (this.status) {
	    case STOPPED:
		return a.a("");
	    case RUNNING:
		return a.a("");
	    case PAUSED:
		if (true) {
		    return a.a("");
		}
	    default:
		return a.a("");
	}
    }

    public final String getStatusCode() {
	switch (this.status) {
	    case STOPPED:
		return a.a("");
	    case RUNNING:
		return a.a("");
	    case PAUSED:
		if (true) {
		    return a.a("");
		}
	    default:
		return a.a("");
	}
    }

    public final int getStatusId() {
	return this.status;
    }

    // Resumes one step and cancels a pending resume-next-child, so the next breakpoint in a
    // sub-rule pauses again.
    public final void resumeInto() {
	this.paused = false;
	this.resumedNextChild = false;
	this.status = RUNNING;
    }

    // Clears the pause without touching any resume flag, so the next breakpoint reached pauses
    // again.
    public final void resumeNext() {
	this.paused = false;
	this.status = RUNNING;
    }

    // Sets resumedCurrent, which makes debug and breakPoint skip every later breakpoint on this
    // rule.
    public final void resumeCurrent() {
	this.resumedCurrent = true;
	this.paused = false;
	this.status = RUNNING;
    }

    public final void resumeAll() {
	// The entry check ends the recursion: the parent's loop calls back into this rule, and the
	// second visit to the parent returns at once.
	if (this.resumedAll) {
	    return;
	}
	// Spreads upward first and then to all descendants, so the whole running tree stops pausing.
	if (this.parent != null) {
	    this.parent.resumeAll();
	}
	this.resumedAll = true;
	for (WFRRule child : this.children) {
	    child.resumeAll();
	}
	this.paused = false;
	this.status = RUNNING;
    }

    public final boolean isPaused() {
	return this.paused;
    }

    public int getRID() {
	// Id used as the debug key; it depends only on the instance's hashCode, so clones from
	// getNewInstance get their own ids.
	return Math.abs(this.hashCode());
    }

    public final boolean isRunning() {
	return this.running;
    }

    protected void notifyEndListener(WFRRule root) {
	// Default reaction when a rule registered through addNotifyEndListener ends: clear a pending
	// resume-next-child.
	this.removeResumeNextChild();
    }

    private void notifyStart(WFRRule child) {
	// Each ancestor reached in the walk registers itself with the manager, and every ancestor adds
	// the new rule to its children.
	this.manager.addRunningRule(this);
	if (this.parent != null) {
	    this.parent.notifyStart(child);
	}
	if (child != this) {
	    this.children.add(child);
	}
    }

    private void notifyEnd(WFRRule child) {
	if (child != this) {
	    // Removes the ending rule from this rule and every ancestor, undoing notifyStart.
	    this.children.remove(child);
	}
	if (this.parent != null) {
	    this.parent.notifyEnd(child);
	}

	// A rule leaves the manager's running list only when it has stopped and no descendant is still
	// running; end sets STOPPED before calling here for that reason.
	if ((this.status == STOPPED) && (this.children.size() == 0)) {
	    this.manager.removeRunningRule(this);
	}

	if (this.notifyEndListeners != null) {
	    for (WFRRule rule : this.notifyEndListeners) {
		rule.notifyEndListener(this);
	    }
	    // Listeners are told only once; the list is dropped after the loop.
	    this.notifyEndListeners.clear();
	    this.notifyEndListeners = null;
	}
    }

    protected void removeResumeNextChild() {
	if (this.resumedNextChild) {
	    this.resumedNextChild = false;
	    this.cleanResumeCurrent();
	}
    }

    private final void cleanResumeCurrent() {
	// Clears resumedCurrent down the tree; a rule that does not have the flag stops the descent
	// there.
	if (this.resumedCurrent) {
	    this.resumedCurrent = false;
	    for (WFRRule child : this.children) {
		child.cleanResumeCurrent();
	    }
	}
    }

    protected final void end() {
	// STOPPED must be set before notifyEnd so that notifyEnd can drop the rule from the manager.
	this.status = STOPPED;
	this.running = false;
	this.endTime = new Date();
	// fecha todos os resulsets que a rotina deixou aberto pois
	// foi interrompida sem os fechar
	if (this.parent == null) {
	    // Only the root closes leftover result sets; a sub-rule moves its entries to the parent,
	    // so everything opened in the tree is closed when the root ends.
	    for (Object obj : this.openedResultSetList) {
		DBConnection.closeObject(obj);
	    }
	} else {
	    for (Object obj : this.openedResultSetList) {
		this.parent.openedResultSetList.add(obj);
	    }
	}
	// Registra na auditoria o tempo gasto pela rotina
	if (this.audit) {
	    this.flowAuditTime.process();
	    // Elapsed milliseconds of this run are added to the parent's subflowsTime, so a parent can
	    // tell its own time from its sub-rules' time.
	    long time = this.getEndTime().getTime() - this.getStartTime().getTime();
	    if (this.getParent() != null) {
		this.getParent().incSubflowsTime(time);
	    }
	}
	this.openedResultSetList.clear();
	// Runs before the parent link is cleared, because it walks the ancestors.
	this.notifyEnd(this);
	logger.info("", this.getSystem().getCode(), a.a("") + stackLevel + a.a("") + this.getRuleName(), a.a("") + this.endTime);
	stackLevel--;
	if (this.parent == null) {
	    // The debug step flag is cleared once per tree, when the root ends.
	    this.getDebugManager().removeStepFlag();
	}
	// Links and per-run state are cleared last so that a cached or cloned instance starts its next
	// run clean.
	this.parent = null;
	if (this.children != null) {
	    this.children.clear();
	}
	if (this.notifyEndListeners != null) {
	    this.notifyEndListeners.clear();
	}
	if (this.called != null) {
	    this.called.clear();
	}
	this.request = null;
	this.response = null;
    }

    // Runs the rule through call() for asynchronous execute; exceptions go to the log and are not
    // passed on.
    private class WFRRuleThread extends Thread {
	@Override
	public void run() {
	    try {
		WFRRule.this.call();
	    } catch (Exception e) {
		logger.error(e);
	    }
	}
    }

    public WFRRule getRoot() {
	WFRRule root = this;
	WFRRule p = root;
	// Walks the parent chain to the top; a rule with no parent is its own root.
	while (p.getParent() != null) {
	    p = root.getParent();
	    root = p;
	}
	return root;
    }

    public WFRData getData() {
	return this.client.getData();
    }

    public WFRRuleClient getClient() {
	return this.client;
    }

    public WFRRuleMetaData getMetaData() {
	return this.metaData;
    }

    public WFRRule getParent() {
	return this.parent;
    }

    public List<WFRRule> getChildren() {
	return this.children;
    }

    public final void addParentRunningRule(WFRRule rule) throws Exception {
	// Attaches this rule under an already running rule and registers that rule as an end listener,
	// so it is told when this one ends.
	this.setParent(rule);
	this.addNotifyEndListener(rule);
	// Takes on the new parent's resume state; resumedNextChild is mapped to resumeCurrent, as
	// callRule does.
	if (rule.resumedAll) {
	    this.resumeAll();
	}
	if (rule.resumedCurrent) {
	    this.resumeCurrent();
	}
	if (rule.resumedNextChild) {
	    this.resumeCurrent();
	}
    }

    public final void resumeNextChild() {
	// Resumes and marks that the next sub-rule should run without stopping at breakpoints;
	// callRule clears the mark when that sub-rule returns.
	this.resumedNextChild = true;
	this.paused = false;
	this.status = RUNNING;
    }

    // Synchronized because another rule's thread can register while this rule is running; the list
    // is created on first use.
    protected synchronized void addNotifyEndListener(WFRRule listener) {
	if (this.notifyEndListeners == null) {
	    this.notifyEndListeners = new ArrayList<WFRRule>(1);
	}
	this.notifyEndListeners.add(listener);
    }

    public void setRuleName(String ruleName) {
	this.ruleName = ruleName;
    }

    public String getRuleName() {
	return this.ruleName;
    }

    public final Variant[] getCurrentInputs() {
	// Both getters return BLANK_VARIANTS instead of null.
	return (this.currentInputs == null) ? BLANK_VARIANTS : this.currentInputs;
    }

    public final Variant[] getCurrentVariables() {
	return (this.currentVariables == null) ? BLANK_VARIANTS : this.currentVariables;
    }

    public String[] getInputNames() {
	return this.inputNames;
    }

    public String[] getVariableNames() {
	return this.variableNames;
    }

    public void setDevelopmentMode(boolean debug) {
	this.developmentMode = debug;
    }

    public void setCurrentVariables(Variant[] vars) {
	// A null array is stored as BLANK_VARIANTS, so getCurrentVariables and the lookup loops never
	// see null here.
	this.currentVariables = (vars == null) ? BLANK_VARIANTS : vars;
    }

    public WFRSystem getSystem() {
	return this.client.getSystem();
    }

    protected void setAttribute(String attributeName, Object object) {
	// The map is created on first write; reads and removes on a rule that never stored anything
	// return null.
	if (this.attributes == null) {
	    this.attributes = new HashMap<String, Object>();
	}
	this.attributes.put(attributeName, object);
    }

    protected Object getAttribute(String attributeName) {
	if (this.attributes == null) {
	    return null;
	}
	return this.attributes.get(attributeName);
    }

    protected Object removeAttribute(String attributeName) {
	if (this.attributes == null) {
	    return null;
	}
	return this.attributes.remove(attributeName);
    }

    protected Variant getFromDate(Variant var, int field) throws Exception {
	Variant value = Variant.VARIANT_NULL;
	// A Variant with no date gives VARIANT_NULL.
	Date date = var.getDate();
	if (date != null) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    long number = calendar.get(field);
	    // Calendar months start at zero, so a March date gives 2, which this turns into 3; other
	    // fields are returned as Calendar reports them.
	    if (field == Calendar.MONTH) {
		number++;
	    }
	    value = new Variant(number);
	}

	return value;
    }

    public long getCurrentStepTime() {
	return (this.currentDebugStepTime == null) ? 0 : this.currentDebugStepTime;
    }

    private void markCurrentDebugStepTime() {
	// Nanoseconds since the root's step timer started; a root that never started a timer counts
	// from zero.
	this.currentDebugStepTime = System.nanoTime() - this.getDebugStepProfileTime();
    }

    private long getDebugStepProfileTime() {
	// Delegates up the parent chain so the whole tree measures steps against one start time.
	if (this.parent != null) {
	    return this.parent.getDebugStepProfileTime();
	} else {
	    return (this.debugStepProfileTime == null) ? 0 : this.debugStepProfileTime;
	}
    }

    private void startDebugStepProfile() {
	// Only the root keeps the timer; a call from a sub-rule resets the root's timer.
	if (this.parent != null) {
	    this.parent.startDebugStepProfile();
	} else {
	    this.debugStepProfileTime = System.nanoTime();
	    this.currentDebugStepTime = 0L;
	}
    }

    public WFRRule getNewInstance(WFRRuleManager manager, DBConnection connection, WFRRuleClient client, WFRFormData fields) throws CloneNotSupportedException {
	// The copy keeps the prototype's generated metadata; create then binds it to the given
	// manager, connection, client and form fields.
	WFRRule newInstance = (WFRRule) this.clone();
	newInstance.create(manager, connection, client, fields);
	return newInstance;
    }

    public void setSubflowsTime(long subflowsTime) {
	this.subflowsTime = subflowsTime;
    }

    public long getSubflowsTime() {
	return this.subflowsTime;
    }

    public void incSubflowsTime(long time) {
	this.subflowsTime += time;
    }

    protected final void setTimeout(long time) {
	// Value in seconds, compared with defaultTimeout by execute.
	this.maxExecutionTime = time;
    }

    protected final Variant oprIF(Variant expression, Variant exit1, Variant exit2) throws Exception { 
	// Both branches are evaluated by the caller before this runs; this only chooses which value to
	// return.
	return expression.getBoolean() ? exit1 : exit2; 
    }

    public void setVariableValue(String varName, Variant value) throws WFRRuleException {
	// Linear search by name: variables first, then inputs, so a name found in both is treated as a
	// variable.
	int position = -1;
	boolean isVariable = false;
	boolean isInput = false;
	if (this.variableNames != null) {
	    position = 0;
	    for (int i = 0; i < this.variableNames.length; i++) {
		if (this.variableNames[position].equals(varName)) {
		    isVariable = true;
		    break;
		}
		position++;
	    }
	}
	if ((!isVariable) && (this.inputNames != null)) {
	    position = 0;
	    for (int i = 0; i < this.inputNames.length; i++) {
		if (this.inputNames[position].equals(varName)) {
		    isInput = true;
		    break;
		}
		position++;
	    }
	}
	// position is the index of the match in the array that matched and is used in the matching
	// value array.
	if (isVariable) {
	    this.currentVariables[position] = value;
	} else if (isInput) {
	    this.currentInputs[position] = value;
	} else {
	    // An unknown name throws WFRRuleException naming the variable and the rule, with nothing
	    // changed.
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, varName, this.ruleName);
	}
    }

    /**
     * Recupera o valor da variável pelo nome, procurando primeiro no conjunto de variáveis e depois no conjunto de entradas da rotina.
     * 
     * @param varName
     * @return
     * @throws WFRRuleException
     */
    public Variant getVariableValueByName(String varName) throws WFRRuleException {
	Variant value;
	int position = -1;
	boolean isVariable = false;
	boolean isInput = false;
	if (this.variableNames != null) {
	    position = 0;
	    for (int i = 0; i < this.variableNames.length; i++) {
		if (this.variableNames[position].equals(varName)) {
		    isVariable = true;
		    break;
		}
		position++;
	    }
	}
	if ((!isVariable) && (this.inputNames != null)) {
	    position = 0;
	    for (int i = 0; i < this.inputNames.length; i++) {
		if (this.inputNames[position].equals(varName)) {
		    isInput = true;
		    break;
		}
		position++;
	    }
	}
	if (isVariable) {
	    value = this.currentVariables[position];
	} else if (isInput && (this.currentInputs.length > position)) {
	    value = this.currentInputs[position];
	} else {
	    // Unlike setVariableValue, a failed lookup also stops this rule and its running
	    // descendants before throwing.
	    this.stop();
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, varName, this.ruleName);
	}
	return value;
    }

    protected final Variant doNothing(Variant var) {
	return var;
    }

    /*******************************************************************************
     * Faz um parser no conteúdo passado atribuindo aos parâmetros encontrados os respectivos valores definidos na rotina Webfactory e depois substitui um segundo
     * padrão de parâmetros
     ******************************************************************************/
    protected final String parseJavaContent(WFRRule rule, String content) throws Exception {
	// Two regex passes: the first replaces each match by the value of the rule variable named in
	// group 1, the second replaces each match of another pattern with fixed text.
	StringBuffer buffer = new StringBuffer();
	Pattern pattern = Pattern.compile(a.a(""));
	Matcher matcher = pattern.matcher(content);
	while (matcher.find()) {
	    // quoteReplacement makes any dollar sign or backslash in the value literal; an unknown
	    // name throws through getVariableValueByName.
	    matcher.appendReplacement(buffer, Matcher.quoteReplacement(rule.getVariableValueByName(matcher.group(1)).toString()));
	}
	matcher.appendTail(buffer);
	content = buffer.toString();
	buffer = new StringBuffer();
	pattern = Pattern.compile(a.a(""));
	matcher = pattern.matcher(content);
	while (matcher.find()) {
	    matcher.appendReplacement(buffer, a.a(""));
	}
	matcher.appendTail(buffer);
	return buffer.toString();
    }

    protected String replaceAll(String text, String search, String replace) {
	// Literal, non-regex replacement of every occurrence, working on a StringBuilder.
	StringBuilder sb = new StringBuilder(text);
	// The search resumes after the inserted text, so a replacement that contains the search string
	// is not scanned again. With text "aaa", search "a" and replace "aa", the result is "aaaaaa"
	// and the loop ends.
	for (int loc = 0; (loc = sb.indexOf(search, loc)) != -1; loc += replace.length()) {
	    int end = (loc + search.length());
	    if ((loc >= 0) && (end <= sb.length())) {
		sb.replace(loc, end, replace);
	    }
	}
	return sb.toString();
    }

    protected String replaceFirst(String text, String search, String replace) {
	StringBuilder sb = new StringBuilder(text);
	// Literal replacement of the first occurrence only; text without a match comes back unchanged.
	int loc = sb.indexOf(search);
	int end = (loc + search.length());
	if ((loc >= 0) && (end <= sb.length())) {
	    sb.replace(loc, end, replace);
	}
	return sb.toString();
    }

    protected final Variant oprMultiplyDouble(Variant... values) throws Exception {
	// With high precision on, each factor becomes a BigDecimal from the double's decimal form, so
	// 0.1 times 3 gives 0.3, where plain double math gives 0.30000000000000004.
	if (this.getSystem().multiplyUsingHighPrecisionValue()) {
	    // Starts from one, so an empty argument list returns 1.0.
	    BigDecimal result = BigDecimal.valueOf(1.0);
	    for (Variant value : values) {
		result = result.multiply(BigDecimal.valueOf(value.getDouble().doubleValue()));
	    }

	    return new Variant(result.doubleValue());
	} else {
	    Double result = 1.0;
	    for (Variant value : values) {
		result = result * value.getDouble();
	    }
	    return new Variant(result);
	}
    }

    protected final Variant oprMultiplyLong(Variant... values) throws Exception { 
	// Long multiplication wraps silently on overflow, and an empty list returns 1.
	Long result = 1l;
	for (Variant value : values) {
	    result = result * value.getLong();
	}
	return new Variant(result);
    }

    protected final Variant oprAddDouble(Variant... values) throws Exception { 
	// Starts from zero, so an empty argument list returns 0.0.
	Double result = 0.0;
	for (Variant value : values) {
	    result = result + value.getDouble();
	}
	return new Variant(result);
    }

    protected final Variant oprAddLong(Variant... values) throws Exception { 
	Long result = 0l;
	for (Variant value : values) {
	    result = result + value.getLong();
	}
	return new Variant(result);
    }
    
    protected final Variant oprSubtractDouble(Variant... values) throws Exception { 
	// The first value minus all the others; an empty argument list throws
	// ArrayIndexOutOfBoundsException.
	Double result = values[0].getDouble();
	for (int i = 1; i < values.length; i++) { 
	    result = result - values[i].getDouble();
	}
	return new Variant(result);
    }

    protected final Variant oprSubtractLong(Variant... values) throws Exception { 
	Long result = values[0].getLong();
	for (int i = 1; i < values.length; i++) { 
	    result = result - values[i].getLong();
	}
	return new Variant(result);
    }

    protected final Variant ebfDateSumDay(Variant... values) throws Exception { 
	// Starts from the first date and, for each later value, adds as many days as that date's
	// day-of-month field. January 10 plus a date that falls on the 5th gives January 15.
	Date value = values[0].getDate();
	Calendar it = Calendar.getInstance();
	it.setTime(value);
	Calendar calendar = Calendar.getInstance();

	for (int i = 1; i < values.length; i++) {
	    calendar.setTime(values[i].getDate());
	    it.add(Calendar.DATE, calendar.get(Calendar.DATE));
	}

	return new Variant(it.getTime());
    }

    protected final Variant ebfDateSubtractDay(Variant... values) throws Exception { 
	// Same walk as ebfDateSumDay, but subtracts each later date's day-of-month field as a number
	// of days.
	Date value = values[0].getDate();
	Calendar it = Calendar.getInstance();
	it.setTime(value);
	Calendar calendar = Calendar.getInstance();

	for (int i = 1; i < values.length; i++) {
	    calendar.setTime(values[i].getDate());
	    it.add(Calendar.DATE, -calendar.get(Calendar.DATE));
	}

	return new Variant(it.getTime());
    }

    protected final Variant ebfDateSubtractMonth(Variant... values) throws Exception { 
	// For each later value, subtracts as many months as that date's Calendar.MONTH field holds.
	Date value = values[0].getDate();
	Calendar it = Calendar.getInstance();
	it.setTime(value);
	Calendar calendar = Calendar.getInstance();

	for (int i = 1; i < values.length; i++) {
	    calendar.setTime(values[i].getDate());
	    it.add(Calendar.MONTH, -calendar.get(Calendar.MONTH));
	}

	return new Variant(it.getTime());
    }

    protected final Variant ebfDateSubtractYear(Variant... values) throws Exception { 
	// For each later value, subtracts as many years as that date's Calendar.YEAR field holds.
	Date value = values[0].getDate();
	Calendar it = Calendar.getInstance();
	it.setTime(value);
	Calendar calendar = Calendar.getInstance();

	for (int i = 1; i < values.length; i++) {
	    calendar.setTime(values[i].getDate());
	    it.add(Calendar.YEAR, -calendar.get(Calendar.YEAR));
	}

	return new Variant(it.getTime());
    }

    protected void closeDBObject(Object resultSet) {
	// Closes the object, then removes it from this rule's list and every ancestor's, so end does
	// not close it a second time.
	DBConnection.closeObject(resultSet);
	this.openedResultSetList.remove(resultSet);
	if (this.parent != null) {
	    this.parent.closeDBObject(resultSet);
	}
    }

    protected final Variant ebfTCPIPgetIPConnection() throws Exception { 
	// Returns the local host's address as text, not the address of any open socket.
	String ipAddress = InetAddress.getLocalHost().getHostAddress();
	return VariantPool.get(ipAddress);
    }

    protected final Variant ebfTCPIPDataReadChar(Variant ip) throws Exception { 
	Object ipAddress = ip.getObject();
	// Reading works only when the Variant holds a WebrunSocket; any other value, null included,
	// gives VARIANT_NULL.
	if ((ipAddress != null) && (ipAddress instanceof WebrunSocket)) {
	    return VariantPool.get(((WebrunSocket) ipAddress).readChar());
	}
	return Variant.VARIANT_NULL;
    }

    protected final Variant ebfTCPIPDataReadLine(Variant ip) throws Exception { 
	Object ipAddress = ip.getObject();
	if ((ipAddress != null) && (ipAddress instanceof WebrunSocket)) {
	    return VariantPool.get(((WebrunSocket) ipAddress).readLine());
	}
	return Variant.VARIANT_NULL;
    }

    protected final Variant ebfTCPIPDataSentString(Variant ip, Variant txt) throws Exception { 
	Object ipAddress = ip.getObject();
	Object text = txt.getObject();
	// Writes the text's string form only when the target is a WebrunSocket and the text is not
	// null; it returns VARIANT_NULL either way.
	if ((ipAddress != null) && (ipAddress instanceof WebrunSocket) && (text != null)) {
	    ((WebrunSocket) ipAddress).write(text.toString());
	}
	return Variant.VARIANT_NULL;
    }

    protected final Variant ebfTCPIPConnection(Variant ipAddress, Variant port) throws Exception { 
	Variant retorno = Variant.VARIANT_NULL;
	String socketAddress = ipAddress.getTrimString();
	String portNumber = port.getTrimString();
	// A blank address is passed to WebrunSocket as null.
	if (socketAddress.length() == 0) {
	    socketAddress = null;
	}
	// A blank port returns VARIANT_NULL with no socket created; a port that is not a number throws
	// NumberFormatException.
	if (portNumber.trim().length() > 0) {
	    retorno = VariantPool.get(new WebrunSocket(socketAddress, Integer.parseInt(portNumber)));
	}
	return retorno;
    }

    public static final Variant getGlobalSessionAttribute(Variant name) {
	// Looks up by the name's string form; a missing entry gives VARIANT_NULL.
	Variant retorno = globalVars.get(name.toString());
	if (retorno == null) {
	    retorno = Variant.VARIANT_NULL;
	}
	return retorno;
    }

    public static final Variant setGlobalSessionAttribute(Variant name, Variant value) {
	// Returns the previous value, or VARIANT_NULL when the name was absent.
	Variant v = getGlobalSessionAttribute(name);
	globalVars.put(name.toString(), value);
	return (v == null) ? Variant.VARIANT_NULL : v;
    }

    public static final Variant removeGlobalSessionAttribute(Variant name) {
	Variant v = getGlobalSessionAttribute(name);
	globalVars.remove(name.toString());
	return (v == null) ? Variant.VARIANT_NULL : v;
    }

    // var3 picks the store: true means the process-wide globalVars map, false means the client's
    // session attribute.
    protected final Variant ebfSetSessionAttribute(Variant var1, Variant var2, Variant var3) throws Exception {
	// em sistemas de linha de comando o atributo é sempre global
	if (this.manager.getSys() instanceof CommandLineSystem) {
	    var3 = Variant.VARIANT_TRUE;
	}
	String name = var1.toString();
	Variant value = var2;
	// The old value is read from the same store before writing, and it becomes the return value.
	Variant v = this.ebfGetSessionAttribute(var1, var3);
	if (var3.getBoolean().booleanValue()) {
	    globalVars.put(name, value);
	} else {
	    // The session store keeps the raw object, and ebfGetSessionAttribute wraps it again
	    // through VariantPool.
	    this.client.setAttribute(name, value.getObject());
	}
	return (v == null) ? Variant.VARIANT_NULL : v;
    }

    protected final Variant ebfGetSessionAttribute(Variant var1, Variant var2) throws Exception {
	Variant value;
	// Same rule as ebfSetSessionAttribute: command-line systems always read the global map.
	if (this.manager.getSys() instanceof CommandLineSystem) {
	    var2 = Variant.VARIANT_TRUE;
	}
	if (var2.getBoolean().booleanValue()) {
	    value = globalVars.get(var1.toString());
	} else {
	    value = VariantPool.get(this.client.getAttribute(var1.toString()));
	}
	return (value == null) ? Variant.VARIANT_NULL : value;
    }

    protected final Variant ebfRemoveSessionAttribute(Variant var1, Variant var2) throws Exception {
	// Returns the value removed, or VARIANT_NULL, from the store picked by var2, with command-line
	// systems again forced to the global map.
	if (this.manager.getSys() instanceof CommandLineSystem) {
	    var2 = Variant.VARIANT_TRUE;
	}
	Variant v = this.ebfGetSessionAttribute(var1, var2);
	if (var2.getBoolean().booleanValue()) {
	    globalVars.remove(var1.toString());
	} else {
	    this.client.removeAttribute(var1.getString());
	}
	return (v == null) ? Variant.VARIANT_NULL : v;
    }

    protected final Variant ebfSQLEncrypt(Variant v) throws Exception {
	// Runs the text through Functions.xorDecrypt and Base64-encodes the result.
	return VariantPool.get(Base64Encoder.encode(Functions.xorDecrypt(v.toString())));
    }

    protected final Variant ebfSQLDecrypt(Variant v) throws Exception {
	// Input of three characters or fewer gives an empty string; longer input has its first three
	// characters dropped before Base64 decoding and the xor step.
	if (v.toString().length() <= 3) {
	    return VariantPool.get("");
	}
	return VariantPool.get(Functions.xorDecrypt(Base64Decoder.decode(v.toString().substring(3))));
    }

    public Method getDotNetMethod(String name) {
	// Returns the first public method with that name, or null; with overloads, which one comes
	// first depends on the order getMethods reports.
	for (Method method : DOTNET_WRAPPER_CLASS.getClass().getMethods()) {
	    if (method.getName().equals(name)) {
		return method;
	    }
	}
	return null;
    }

    protected final WFRComponent findComponent(String guid, String name) {
	// Returns null when either the form or the component is missing.
	WFRForm form = this.client.getSystem().getFormByGuid(guid);
	if (form != null) {
	    WFRComponent component = form.getComponentByName(name);
	    if (component != null) {
		return component;
	    }
	}
	return null;
    }

    protected final Variant ebfWithProgressBar(Variant active, Variant txt, Variant loopPercent) throws Exception {
	if (active.getBoolean()) {
	    // First active call: shows the bar and starts a step counter, kept in the rule's
	    // attributes, at zero.
	    if (this.getAttribute(a.a("")) == null) {
		this.client.showProgressBar(txt.toString());
		this.setAttribute(a.a(""), 0); // inicia a contagem
		// da progressbar
	    }
	    int tempListLength = (Integer) this.getAttribute(a.a(""));
	    this.client.setTextProgressBar(txt.toString());
	    // Passes count divided by loopPercent times 100; with loopPercent 4, calls 1 to 4 pass 0,
	    // 25, 50 and 75. A non-positive loopPercent passes 0.
	    this.client.incProgressBar((loopPercent.getDouble() > 0) ? (tempListLength / loopPercent.getDouble()) * 100 : 0);
	    this.setAttribute(a.a(""), tempListLength + 1);
	} else if (this.getAttribute(a.a("")) != null) {
	    this.removeAttribute(a.a("")); // remove o controle da progressbarList
	    this.client.closeProgressBar();
	}
	return active;
    }

    protected final Variant ebfHttpConnection(Variant server, Variant userName, Variant port, Variant password, Variant ssl) throws Exception {
	return new Variant(Functions.getURL(server.toString(), userName.toString(), port.getLong(), password.toString(), ssl.toString()));
    }

    protected final void validateDBConnectionData(String host, String dbName, String userName) throws WFRRuleException {
	// Fields are checked in order (server, database, user), and the first blank one throws with
	// its label.
	if ((host == null) || (host.trim().length() == 0)) {
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[] { ExceptionMessage.LABEL_SERVER });
	} else if ((dbName == null) || (dbName.trim().length() == 0)) {
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[] { ExceptionMessage.LABEL_DATABASE });
	} else if ((userName == null) || (userName.trim().length() == 0)) {
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[] { ExceptionMessage.LABEL_USER });
	}
    }

    protected final void validateDBConnectionData(String service, String userName) throws WFRRuleException {
	// Service-based form: a blank service is reported with the server label, then the user is
	// checked.
	if ((service == null) || (service.trim().length() == 0)) {
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[] { ExceptionMessage.LABEL_SERVER });
	} else if ((userName == null) || (userName.trim().length() == 0)) {
	    throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, this.ruleName, new ExceptionMessage[] { ExceptionMessage.LABEL_USER });
	}
    }

    protected final Variant ebfSQLFieldCloseRS(Variant resultSet, Variant name) throws Exception {
	Variant retorno = Variant.VARIANT_NULL;
	ResultSet rs = null;

	try {
	    rs = resultSet.getResultSet();
	    // Reads the named column only when the result set has a current row; otherwise the result
	    // is VARIANT_NULL.
	    if (this.hasData(rs)) {
		Object obj = rs.getObject(name.getString());
		// Ajuste para converter timestamp para data pois esta convertendo em objetos diferentes em metodos como rs.getObject
		if (obj instanceof TIMESTAMP) {
		    retorno = VariantPool.get(((TIMESTAMP) obj).dateValue());
		} else {
		    retorno = VariantPool.get(obj);
		}
	    }
	} finally {
	    // The result set is closed and cleared from the Variant even when reading fails, so it is
	    // used only once.
	    this.closeDBObject(rs);
	    resultSet.setResultSet(null);
	}
	return retorno;
    }

    protected final Variant ebfSQLEOFCloseRS(Variant resultSet) throws Exception {
	ResultSet rs = null;
	try {
	    rs = resultSet.getResultSet();
	    // Returns whether the result set has data, then closes it and clears the Variant in any
	    // case.
	    return VariantPool.get(this.hasData(rs));
	} finally {
	    this.closeDBObject(rs);
	    resultSet.setResultSet(null);
	}
    }

    protected final Variant ebfDataExportToDBF(Variant resultSet, Variant fileName) throws Exception { 
	// Writes the result set to the named DBF file; the result set is neither closed here nor
	// removed from openedResultSetList.
	Functions.exportResultSetToDBF(resultSet.getResultSet(), fileName.getString());
	return Variant.VARIANT_NULL;
    }
}
