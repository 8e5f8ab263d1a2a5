/*
 * Keeps debugger state for running rules, one object per session within each system, plus a shared
 * global entry under GLOBAL_SESSION_ID. The static synchronized methods create, find and remove
 * these objects in a two-level map. Instance methods let a client switch debugging on, replace the
 * breakpoint set, step or resume paused rules, read and write variables, run expressions and fetch
 * text snapshots of the call stack. Most instance operations do nothing unless the object is
 * active, and it can only become active while in development mode. existsBreakPoint combines the
 * breakpoint map with the step target set by defineNextDebugStep.
 */
package wfr.rules;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class DebugManager {
	/**
	 * One breakpoint; in breakPoints it is keyed by flowID followed directly by expressionID.
	 */
	public class BreakPointInfo {
		public String expressionID;
		public String flowID;
	}

	public class DubugRuleNotFoundException extends Exception {
		private static final long serialVersionUID = 1604543753634885025L;

		public DubugRuleNotFoundException(String msg) {
			super(msg);
		}
	}

	/**
	 * Shared formatter used to print each manager's date in getActiveSessions.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(a.a(""));

	public static final String GLOBAL_SESSION_ID = "00000000000000000000000000000000";

	private static final String IDENT = "  ";

	/**
	 * Outer key is the system code and inner key is the session ID; all access goes through the
	 * synchronized static methods below.
	 */
	private static final Map<String, Map<String, DebugManager>> debugManagers = new HashMap<String, Map<String, DebugManager>>(0);

	private static final String MAKER_USER_AGENT = "";

	/**
	 * Command codes passed as type to defineNextDebugStep and stored in currentStatus; NOSTATUS is
	 * the value after construction or removeStepFlag.
	 */
	public static final int NOSTATUS = 0;

	public static final int STEPINTO = 1;

	public static final int RESUME = 2;

	public static final int RESUMEALL = 3;

	public static final int STOP = 4;

	public static final int STEPOVER = 5;

	public static final int STEPRETURN = 6;

	private static final Logger logger = Logger.getLogger(DebugManager.class);

	/**
	 * Registers a new manager, replacing any entry already stored under the same ID. The global
	 * one gets a fixed identity that its setters will not change afterwards. It also starts in
	 * development mode, so setActive can switch it on at once.
	 */
	private static final synchronized DebugManager addDebugManager(String sessionID, WFRSystem system) {
		DebugManager result = new DebugManager(system);
		result.setSessionID(sessionID);

		getMap(system).put(sessionID, result);

		if (sessionID.equals(GLOBAL_SESSION_ID)) {
			result.global = true;
			result.host = "";
			result.username = "";
			result.userAgent = MAKER_USER_AGENT;
			result.date = new Date();
			result.developmentMode = true;
		}

		return result;
	}

	/**
	 * For an ordinary session it returns the session's own manager if that is active, else the
	 * global one if that is active, else the inactive own manager. Example: session A is inactive
	 * and global is active, so A is served by the global manager and its breakpoints. A missing
	 * manager is created first.
	 */
	public static final synchronized DebugManager getDebugManager(String sessionID, WFRSystem system) {
		DebugManager result = getMap(system).get(sessionID);

		if (!sessionID.equals(GLOBAL_SESSION_ID)) {
			// This re-enters the class lock, which Java allows, and makes sure the global entry
			// exists.
			DebugManager global = getGlobalDebugManager(system);

			if (result == null) {
				result = addDebugManager(sessionID, system);
			}
			if (result.isActive()) {
				return result;
			}
			if (global.isActive()) {
				return global;
			}

			return result;
		}

		if (result == null) {
			result = addDebugManager(sessionID, system);
		}

		return result;
	}

	public static final DebugManager getGlobalDebugManager(WFRSystem system) {
		return getDebugManager(GLOBAL_SESSION_ID, system);
	}

	/**
	 * Unlike getDebugManager, this never falls back to the global manager.
	 */
	public static final synchronized DebugManager getMyDebugManager(String sessionID, WFRSystem system) {
		DebugManager result = getMap(system).get(sessionID);
		if (result == null) {
			result = addDebugManager(sessionID, system);
		}
		return result;
	}

	/**
	 * Creates the inner map the first time a system code is seen.
	 */
	private static final synchronized Map<String, DebugManager> getMap(WFRSystem system) {
		Map<String, DebugManager> result = debugManagers.get(system.getCode());
		if (result == null) {
			result = new HashMap<String, DebugManager>();
			debugManagers.put(system.getCode(), result);
		}
		return result;
	}

	/**
	 * Lists sessions in development mode, with their active and paused flags, host, user, date and
	 * agent. The global entry is left out of the loop and always written last, whatever its mode.
	 */
	public static synchronized String getActiveSessions(WFRSystem system) {
		StringBuilder result = new StringBuilder();

		result.append(a.a("") + Settings.CHARSET + a.a(""));
		result.append(a.a(""));

		DebugManager global = getGlobalDebugManager(system);

		Collection<DebugManager> values = getMap(system).values();
		for (DebugManager d : values) {
			if (d.isDevelopmentMode()) {
				if (!d.getSessionID().equals(GLOBAL_SESSION_ID)) {
					result.append(IDENT).append(a.a("")).append(d.getSessionID());
					result.append(a.a("") + d.isActive() + a.a("")).append(d.isPaused()).append(a.a(""));
					result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), d.getHost()));
					result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(d.getUserName())));
					result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(d.getDate())));
					result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(d.getUserAgent())));
					result.append(IDENT).append(a.a(""));
				}
			}
		}

		result.append(IDENT).append(a.a("") + global.isActive() + a.a("") + global.isPaused() + a.a(""));
		result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getHost()));
		result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getUserName()));
		result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(global.getDate())));
		result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), global.getUserAgent()));
		result.append(IDENT).append(a.a(""));

		result.append(a.a(""));

		return result.toString();
	}

	/**
	 * Denies access when no request is bound to the current thread, or when the named request
	 * header differs from the expected constant.
	 */
	public static void validateSecurity() throws Exception {
		HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
		if (request == null) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
		} else if (!"".equals(request.getHeader(a.a(""))))
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	/**
	 * Replaced as a whole by defineBreakPoints, never edited in place.
	 */
	private Map<String, BreakPointInfo> breakPoints;

	private int currentStatus;

	private Date date;

	private boolean active;

	private boolean developmentMode;

	private boolean global;

	private String host;

	private String sessionID;

	/**
	 * RID of the root rule being stepped, or -1; while set, existsBreakPoint is true for any check
	 * with that RID.
	 */
	private int stepBreak;

	private WFRSystem system;

	private String userAgent;

	private String username;

	/**
	 * Private, so instances only come from addDebugManager.
	 */
	private DebugManager(WFRSystem system) {
		breakPoints = new HashMap<String, BreakPointInfo>(0);
		currentStatus = NOSTATUS;
		active = false;
		developmentMode = false;
		stepBreak = -1;
		host = "";
		username = "";
		date = new Date();
		sessionID = "";
		userAgent = "";
		global = false;
		this.system = system;
	}

	/**
	 * Parses the XML and, if the XPath finds a node, has the rule manager create rules from the
	 * root element under this session ID, which is the suffix runExpression looks them up by. It
	 * returns true even when nothing matched, and false on any exception. The connection is closed
	 * in the finally block either way.
	 */
	public boolean defineExpression(String expressionString) throws Exception {
		if (active) {
			DBConnection connection = null;
			try {
				Document document = Functions.parseXMLString(expressionString, null, false);

				XPath xPath = XPath.newInstance(a.a(""));
				Element rootElement = (Element) xPath.selectSingleNode(document.getRootElement());
				if (rootElement != null) {
					connection = system.getNewDBConnection();
					system.getRuleManager().createFromXML(connection, document.getRootElement(), sessionID);
				}
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				DBConnection.closeObject(connection);
			}
		}
		return false;
	}

	/**
	 * Records the command, finds the running rule and throws if it is gone. Step commands target
	 * the root rule's RID so the rest of that rule tree stops at its next check. Resume and stop
	 * commands clear the target. An unknown type only changes currentStatus.
	 */
	public void defineNextDebugStep(int rID, int type) throws Exception {
		if (active) {
			currentStatus = type;
			WFRRule rule = getRule(rID);
			if (rule == null) {
				throw new DubugRuleNotFoundException(a.a(""));
			}
			WFRRule rootRule = rule.getRoot();
			// The break after the switch makes this body run exactly once.
			do {
				switch (type) {
					case STEPINTO:
						stepBreak = rootRule.getRID();
						if (rule != null) {
							rule.resumeInto();
						}
						break;
					case STEPOVER:
						stepBreak = rootRule.getRID();
						if (rule != null) {
							rule.resumeNextChild();
						}
						break;
					case STEPRETURN:
						stepBreak = rootRule.getRID();
						if (rule != null)
							rule.resumeCurrent();
						break;
					case RESUME:
						stepBreak = -1;
						if (rule != null) {
							rule.resumeNext();
						}
						break;
					case RESUMEALL:
						stepBreak = -1;
						if (rule != null) {
							rule.resumeAll();
						}
						break;
					case STOP:
						stepBreak = -1;
						if (rule != null) {
							rule.stop();
						}
						break;
				}
				break;
			} while (true);
		}
	}

	/**
	 * Builds a fresh map from the child elements and swaps it in, so breakpoints left out of the
	 * new XML are dropped. Example: flow F1 with expression E2 is stored under F1E2.
	 */
	public void defineBreakPoints(String breakPointString) {
		if (active) {
			Document bpDocument = getDocument(breakPointString);
			List<?> children = bpDocument.getRootElement().getChildren(a.a(""));
			Map<String, BreakPointInfo> map = new HashMap<String, BreakPointInfo>(children.size());
			// JDOM returns a raw list, hence the unchecked cast.
			for (Element element : (Iterable<Element>) children) {
				BreakPointInfo bp = new BreakPointInfo();
				bp.flowID = element.getAttributeValue(a.a(""));
				bp.expressionID = element.getAttributeValue(a.a(""));
				map.put(bp.flowID + bp.expressionID, bp);
			}
			breakPoints = map;
		}
	}

	/**
	 * A null flag or null value stores VARIANT_NULL. Otherwise the compression marker selects
	 * Base64 decoding, and anything else builds a typed value from typeName. An unknown rule is
	 * silently ignored.
	 */
	public void defineVariableValue(int rID, String varName, String value, String typeName, String compression, boolean isNull) throws Exception {
		if (active) {
			WFRRule rule = getRule(rID);
			if (rule != null) {
				if (isNull || value == null) {
					rule.setVariableValue(varName, Variant.VARIANT_NULL);
				} else {
					if (a.a("").equals(compression) && value != null)
						rule.setVariableValue(varName, new Variant(Functions.getFromBase64(value)));
					else
						rule.setVariableValue(varName, new Variant(WFRRuleType.get(typeName), value, false));
				}
			}
		}
	}

	/**
	 * Writes one rule entry. With onlyName only the header line is written. Otherwise it adds
	 * inputs, variables and, recursively, the children that name this rule as their parent,
	 * indenting two IDENT steps per level. Example: a root at four spaces has children at eight.
	 */
	private void addRuleToCallStack(WFRRule rule, StringBuilder sb, String ident, boolean onlyName) throws Exception {
		sb.append(ident).append(Functions.formatMessage(a.a("") + (onlyName ? a.a("") : "") + a.a(""), Functions.stringToXMLString(rule.getRuleName()), String.valueOf(rule.getRID()), Functions.stringToXMLString(rule.getLastAnalyzedBreakPointName()), rule.getStatusCode(), rule instanceof WFRJSRule ? a.a("") : a.a(""), String.valueOf(rule.getCurrentStepTime())));
		if (!onlyName) {
			sb.append(ident).append(IDENT).append(a.a(""));

			String[] inputNames = rule.getInputNames();
			for (String name : inputNames) {
				Variant value = rule.getVariableValueByName(name);
				Variant.VariantReducedInfo variantReduced = value.getReducedString();

				sb.append(ident).append(IDENT).append(IDENT);
				sb.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(name), value.getType().getFlowName(), variantReduced.reduced, value.isNull(), Functions.stringToXMLString(variantReduced.value)));
			}

			sb.append(ident).append(IDENT).append(a.a(""));

			sb.append(ident).append(IDENT).append(a.a(""));

			String[] varNames = rule.getVariableNames();
			for (String name : varNames) {
				Variant value = rule.getVariableValueByName(name);
				Variant.VariantReducedInfo variantReduced = value.getReducedString();

				sb.append(ident).append(IDENT).append(IDENT);
				sb.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(name), value.getType().getFlowName(), variantReduced.reduced, value.isNull(), Functions.stringToXMLString(variantReduced.value)));
			}

			sb.append(ident).append(IDENT).append(a.a(""));

			sb.append(ident).append(IDENT).append(a.a(""));

			// Iterates over an array rather than the live collection.
			Object[] children = rule.getChildren().toArray();
			for (Object item : children) {
				WFRRule ruleChild = (WFRRule) item;
				if (ruleChild.getParent() == rule) {
					addRuleToCallStack(ruleChild, sb, ident + IDENT + IDENT, false);
				}
			}

			sb.append(ident).append(IDENT).append(a.a(""));

			sb.append(ident).append(a.a(""));
		}
	}

	/**
	 * Any lookup failure becomes null, which callers treat as a rule that is not running.
	 */
	private WFRRule getRule(int RID) {
		WFRRule result = null;
		try {
			result = getRuleManager().getRunningRule(RID);
		} catch (Exception e) {}
		return result;
	}

	private WFRRuleManager getRuleManager() {
		return system.getRuleManager();
	}

	/**
	 * Example: with stepBreak 7, a check for rID 7 is true whatever the flow and expression.
	 */
	public boolean existsBreakPoint(int rID, String flow, String expression) {
		return active && (stepBreak == rID || breakPoints.containsKey(flow + expression));
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Trims the text first; on any parse error it logs and returns null.
	 */
	private Document getDocument(String xmlString) {
		try {
			InputSource iSource = new InputSource();
			iSource.setCharacterStream(new StringReader(xmlString.trim()));
			SAXBuilder builder = new SAXBuilder();
			// External entities are not resolved for client-supplied XML
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(iSource);
		} catch (Exception e) {
			logger.error("", "", e);
		}
		return null;
	}

	/**
	 * Only top-level rules whose status id is not 1 are written. When inactive, the output holds
	 * just the active flag and an empty wrapper. Errors are logged at debug level and rethrown.
	 */
	public String getDebugInfo() throws Exception {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
			sb.append(a.a("") + isActive() + a.a(""));

			sb.append(IDENT).append(a.a(""));
			if (active) {
				WFRRuleManager ruleManager = getRuleManager();
				Object[] runningRules = ruleManager.getRunningRules();
				for (Object rObject : runningRules) {
					WFRRule rule = (WFRRule) rObject;
					if (rule.getParent() == null && rule.getStatusId() != 1) {
						addRuleToCallStack(rule, sb, IDENT + IDENT, false);
					}
				}
			}
			sb.append(IDENT).append(a.a(""));

			sb.append(a.a(""));
		} catch (Exception e) {
			logger.debug(e);
			throw e;
		}
		return sb.toString();
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getUserName() {
		return username;
	}

	/**
	 * Returns an empty string when inactive or when the rule is not running.
	 */
	public String getVariableValue(int rID, String varName) throws Exception {
		if (active) {
			WFRRule rule = getRule(rID);
			if (rule != null) {
				return rule.getVariableValueByName(varName).getXMLString();
			}
		}
		return "";
	}

	public WFRSystem getSystem() {
		return system;
	}

	/**
	 * Clears stepping so that only explicit breakpoints still stop rules.
	 */
	public void removeStepFlag() {
		stepBreak = -1;
		currentStatus = NOSTATUS;
	}

	/**
	 * A later getDebugManager call for this ID builds a fresh inactive manager.
	 */
	public static final synchronized void removeDebugManager(String debugSessionID, WFRSystem system) {
		Map<String, DebugManager> map = getMap(system);
		map.remove(debugSessionID);
	}

	/**
	 * Fetches the rule instance registered under expressionName plus this session ID, using the
	 * paused rule's connection, client and fields. It copies in the paused rule's variables and
	 * starts it with the current inputs. An empty string variant is returned when inactive or when
	 * either rule is missing.
	 */
	public String runExpression(String expressionName, int rID) throws Exception {
		if (active) {
			WFRRule rule = getRule(rID);
			if (rule == null) {
				return Variant.VARIANT_STRING_EMPTY.getXMLString();
			}

			WFRRuleManager ruleManager = system.getRuleManager();
			WFRRule instanceRule = ruleManager.getRuleInstance(expressionName + sessionID, rule.connection, rule.getClient(), rule.fields);
			if (instanceRule == null) {
				return Variant.VARIANT_STRING_EMPTY.getXMLString();
			}

			instanceRule.setCurrentVariables(rule.getCurrentVariables());

			Variant result = instanceRule.start(rule.getCurrentInputs());

			return result.getXMLString();
		} else
			return Variant.VARIANT_STRING_EMPTY.getXMLString();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * @return the breakPoints
	 */
	public String getJsonBreakPoints() {
		// Writes entries only when active and non-empty, with a separator before every entry but
		// the first.
		StringBuilder sb = new StringBuilder();
		sb.append("");

		if (isActive() && breakPoints.size() > 0) {
			boolean first = true;
			for (BreakPointInfo b : breakPoints.values()) {
				if (first)
					first = false;
				else
					sb.append(a.a(""));

				sb.append(a.a("")).append(b.flowID).append(a.a(""));
				sb.append(a.a("")).append(b.expressionID).append(a.a(""));
			}
		}
		sb.append("");

		return sb.toString();
	}

	public String getHost() {
		return host;
	}

	public boolean isGlobal() {
		return global;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isDevelopmentMode() {
		return developmentMode;
	}

	/**
	 * Checks every running rule of the rule manager, not only those tied to this session.
	 */
	public boolean isPaused() {
		if (active) {
			for (Object element : getRuleManager().getRunningRules()) {
				if (((WFRRule) element).isPaused()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ignored for the global manager so its fixed identity stays.
	 */
	public void setDate(Date date) {
		if (!global) {
			this.date = date;
		}
	}

	/**
	 * Leaving development mode first deactivates; entering it does not activate.
	 */
	public void setDevelopmentMode(boolean developmentMode) throws Exception {
		if (this.developmentMode != developmentMode) {
			if (!developmentMode) {
				if (active) {
					setActive(false);
				}
			}
			this.developmentMode = developmentMode;
		}
	}

	public void setHost(String host) {
		if (!global) {
			this.host = host;
		}
	}

	/**
	 * Returns error XML when the edition is not enterprise or extreme, or when activating while
	 * profiling is on for this session. Otherwise it returns an empty string, including when
	 * nothing changed because development mode is off. On deactivation it resumes the first
	 * running rule whose manager has this session ID.
	 */
	public synchronized String setActive(boolean active) throws Exception {
		if (!WFRSystem.isEnterpriseType() && !WFRSystem.isExtremeType()) {
			return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION, ""), getSystem().getResources());
		}

		if (active) {
			ProfileManager pManager = ProfileManager.getProfileManager(getSystem(), sessionID);
			if (pManager.isActive()) {
				return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), getSystem().getResources());
			}
		}

		if (developmentMode && this.active != active) {
			this.active = active;

			if (!active) {
				for (Object rule : getRuleManager().getRunningRules()) {
					// The loop stops at the first match.
					if (((WFRRule) rule).getDebugManager().getSessionID().equals(sessionID)) {
						((WFRRule) rule).resumeAll();
						break;
					}
				}
			}
		}

		return "";
	}

	private void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public void setUserAgent(String userAgent) {
		if (!global) {
			this.userAgent = userAgent;
		}
	}

	public void setUserName(String username) {
		if (!global) {
			this.username = username;
		}
	}

	/**
	 * Lists only paused rules, each written as its header line alone.
	 */
	public String getDebugState() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		sb.append(a.a(""));

		if (active) {
			for (Object rObject : getRuleManager().getRunningRules()) {
				WFRRule rule = (WFRRule) rObject;
				if (rule.isPaused()) {
					addRuleToCallStack(rule, sb, IDENT, true);
				}
			}
		}

		sb.append(a.a(""));

		return sb.toString();
	}

}
