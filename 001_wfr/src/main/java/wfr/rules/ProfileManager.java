/*
 * Records timing for nested rule runs, keeps one manager per system and session, and renders what
 * it recorded as XML. A static registry maps each system code to a map from session ID to manager.
 * getProfileManager creates managers on demand and can hand back the shared global manager in
 * place of a session's own. A run begins with markFlowStart, which attaches a ProfileFlow to the
 * rule. Paired start and end calls then add ProfileExpression entries, where each end closes
 * whatever entry its matching start stored last on that flow. Entries go into one list in creation
 * order with increasing ids, and start, setActive, finish and snapshot control recording and
 * output.
 */
package wfr.rules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ProfileManager {

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside getActiveSessions, which is
	 * static synchronized and so runs under the class lock.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(a.a(""));
	
	/**
	 * Reserved session key for the shared global manager, which getProfileManager and
	 * addProfileManager treat specially.
	 */
	public static final String GLOBAL_SESSION_ID = "00000000000000000000000000000000";

    private static final String MAKER_USER_AGENT = "";

    /**
     * Outer key is system.getCode(), inner key is the session ID; every static accessor is
     * synchronized on the class, which guards both levels.
     */
    private static final Map<String, Map<String, ProfileManager>> profileManagers = new HashMap<String, Map<String, ProfileManager>>();

	private String sessionID;

	/**
	 * Per-manager counter behind getNextId; because it is pre-incremented from 0, the first id is
	 * 1, so a parentId of 0 means an entry has no parent.
	 */
	private long idRegister;

	/**
	 * Holds flows and expressions in the order they were started; it is cleared only when
	 * setActive(false) actually deactivates this session's registered manager.
	 */
	private List<ProfileData> profileData = Collections.synchronizedList(new ArrayList<ProfileManager.ProfileData>(1000));

	private WFRSystem system;

	private boolean active;

	private long startTime;
	private long endTime;
	
	private String userName = "";
	private String userAgent;
	private String host = "";

	/**
	 * While set, every mark method skips recording; markFlowStart also clears the rule's flow, so
	 * that rule's later calls return early even after unpausing.
	 */
	private boolean paused;

	/**
	 * setActive only changes state while this is true; the global manager starts with it set.
	 */
	private boolean developmentMode;

    /**
     * Set only for the global manager; it makes the host, user name, user agent and date setters
     * do nothing.
     */
    private boolean global = false;

    private Date date = new Date();

	/**
	 * For an ordinary session ID, the session's manager is fetched or created. It is returned if
	 * active, otherwise the global one is returned if that is active, otherwise the inactive
	 * session manager is returned. Example: session S is inactive and global is active, so the
	 * call yields global, and S's rules record into the global list.
	 */
	public static final synchronized ProfileManager getProfileManager(WFRSystem system, String sessionID){
	    Map<String, ProfileManager> managerMap = ProfileManager.getManagers(system);
		ProfileManager pf = managerMap.get(sessionID);
		//Si el de la sesion no esta activo y el global si, se usa el global
		if(!sessionID.equals(GLOBAL_SESSION_ID)) {
		    // Fetching global here creates it if absent, through a reentrant call on the same
		    // class lock.
		    ProfileManager globalPM = getGlobalProfileManager(system);
	        if (pf == null){
	            pf = addProfileManager(system, sessionID);
	        }
			if (pf.isActive()){
			    return pf;
			} else if (globalPM.isActive()){
			    return globalPM;
			}
			return pf;
		} else {
	        if (pf == null){
	            pf = addProfileManager(system, sessionID);
	        }
		}
		return pf;
	}


	/**
	 * Goes through getProfileManager with the reserved key, which skips the fallback branch and
	 * only fetches or creates.
	 */
	public static final ProfileManager getGlobalProfileManager(WFRSystem system) {
	    return ProfileManager.getProfileManager(system, GLOBAL_SESSION_ID);
    }

    /**
     * Replaces any existing entry under the same key; callers only reach it after finding none.
     */
    private static final synchronized ProfileManager addProfileManager(WFRSystem system, String sessionID) {
        ProfileManager pf = new ProfileManager(system);
        pf.setSessionID(sessionID);
        Map<String, ProfileManager> managerMap = ProfileManager.getManagers(system);
        managerMap.put(sessionID, pf);
        if (sessionID.equals(GLOBAL_SESSION_ID)) {
            pf.global = true;
            pf.host = "";
            pf.userName = "";
            pf.userAgent = MAKER_USER_AGENT;
            pf.date = new Date();
            pf.developmentMode = true;
        }
        return pf;
    }

    /**
     * Unlike getProfileManager, this never substitutes the global manager, so the caller always
     * gets the session's own instance.
     */
    public static final synchronized ProfileManager getMyProfileManager(WFRSystem system, String sessionID) {
        ProfileManager pm = ProfileManager.getManagers(system).get(sessionID);
        if (pm == null){
            pm = addProfileManager(system, sessionID);
        }
        return pm;
    }

    /**
     * Creates the per-system inner map lazily, on the first request for that system code.
     */
    private static final synchronized Map<String, ProfileManager> getManagers(WFRSystem system) {
        Map<String, ProfileManager> managerMap = profileManagers.get(system.getCode());
        if (managerMap == null){
            managerMap = new HashMap<String, ProfileManager>();
            profileManagers.put(system.getCode(), managerMap);
		}
        return managerMap;
    }

	private ProfileManager(WFRSystem system){
		this.system = system;
	}

	private void setSessionID(String sessionID){
	    this.sessionID = sessionID;
	}

	/**
	 * Already synchronized through the mark methods that call it, which keeps ids unique within
	 * one manager.
	 */
	public synchronized long getNextId() {
		return ++this.idRegister;
	}

	/**
	 * A sub-rule's flow takes as its parent the step most recently started in the parent rule's
	 * flow. Top-level rules keep parentId 0.
	 */
	public synchronized void markFlowStart(WFRRule rule){
        // Clearing the flow makes every later mark call for this rule return at its null check.
        if (this.paused){
            rule.setProfileFlow(null);
            return;
        }
		long innerTime = System.nanoTime();
		ProfileFlow pe = new ProfileFlow();
		pe.id = getNextId();
		pe.RID = rule.getRID();
		pe.description = rule.getRuleName();
		pe.startTime = innerTime;
		if (rule.getParent() != null && rule.getParent().getProfileFlow() != null){
		    pe.parentId = rule.getParent().getProfileFlow().lastProcess.id;
		}
		rule.setProfileFlow(pe);
		profileData.add(pe);
	}

	/**
	 * Returns v untouched so the call can wrap the value being returned; nothing is recorded when
	 * paused or when no flow is attached.
	 */
	public synchronized Variant markReturnEnd(WFRRule rule, Variant v) {
        if (this.paused || rule.getProfileFlow() == null){
            return v;
        }
		long innerTime = System.nanoTime();
		// Closes the entry that markReturnStart last stored on this flow, stamping its end time
		// and marking it executed.
		rule.getProfileFlow().lastProfileReturn.endTime = innerTime;
		rule.getProfileFlow().lastProfileReturn.executed = true;
		return v;
	}
	
	/**
	 * Passes the condition through unchanged, so a decision can be wrapped without altering its
	 * outcome.
	 */
	public synchronized boolean markDecisionEnd(WFRRule rule, boolean v) {
        if (this.paused || rule.getProfileFlow() == null){
            return v;
        }
		long innerTime = System.nanoTime();
		rule.getProfileFlow().lastProfileDecision.endTime = innerTime;
		rule.getProfileFlow().lastProfileDecision.executed = true;
		return v;
	}
	
	/**
	 * Same pass-through as markDecisionEnd, but it closes the last loop entry.
	 */
	public synchronized boolean markLoopEnd(WFRRule rule, boolean v) {
        if (this.paused || rule.getProfileFlow() == null){
            return v;
        }
		long innerTime = System.nanoTime();
		rule.getProfileFlow().lastProfileLoop.endTime = innerTime;
		rule.getProfileFlow().lastProfileLoop.executed = true;
		return v;
	}
	
	/**
	 * Completes the flow itself; a flow never marked this way keeps endTime 0 and is rendered as
	 * still running.
	 */
	public synchronized void markFlowEnd(WFRRule rule){
        if (this.paused || rule.getProfileFlow() == null){
            return;
        }
		long innerTime = System.nanoTime();
		rule.getProfileFlow().endTime = innerTime;
		rule.getProfileFlow().executed = true;
	}
	
	public synchronized void markExpressionEnd(WFRRule rule){
        if (this.paused || rule.getProfileFlow() == null){
            return;
        }
		long innerTime = System.nanoTime();
		rule.getProfileFlow().lastProfileExpression.endTime = innerTime;
		rule.getProfileFlow().lastProfileExpression.executed = true;
	}
	
	
	/**
	 * Returning true lets the call sit inside a boolean condition without changing it. The new
	 * entry is a child of the flow and becomes lastProcess, so sub-rules started next nest under
	 * it.
	 */
	public synchronized boolean markReturnStart(WFRRule rule, String name, String code){
        if (this.paused || rule.getProfileFlow() == null){
            return true;
        }
		long innerTime = System.nanoTime();
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = name;
		pe.description = code;
		pe.startTime = innerTime;
		pe.type = "";
		rule.getProfileFlow().lastProfileReturn = pe;
		rule.getProfileFlow().lastProcess = pe;
		profileData.add(pe);
		return true;
	}
	
	public synchronized boolean markDecisionStart(WFRRule rule, String name, String code){
        if (this.paused || rule.getProfileFlow() == null){
            return true;
        }
		long innerTime = System.nanoTime();
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = name;
		pe.description = code;
		pe.startTime = innerTime;
		pe.type = "";
		rule.getProfileFlow().lastProfileDecision = pe;
		rule.getProfileFlow().lastProcess = pe;
		profileData.add(pe);
		return true;
	}
	
	public synchronized boolean markLoopStart(WFRRule rule, String name, String code){
        if (this.paused || rule.getProfileFlow() == null){
            return true;
        }
		long innerTime = System.nanoTime();
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = name;
		pe.description = code;
		pe.startTime = innerTime;
		pe.type = "";
		rule.getProfileFlow().lastProfileLoop = pe;
		rule.getProfileFlow().lastProcess = pe;
		profileData.add(pe);
		return true;
	}
	
	/**
	 * The only start method that takes its type from the caller; the others set a fixed type of
	 * their own.
	 */
	public synchronized void markExpressionStart(WFRRule rule, String name, String code, String type){
        if (this.paused || rule.getProfileFlow() == null){
            return;
        }
		long innerTime = System.nanoTime();
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = name;
		pe.description = code;
		pe.startTime = innerTime;
		pe.type = type;
		rule.getProfileFlow().lastProfileExpression = pe;
		rule.getProfileFlow().lastProcess = pe;
		profileData.add(pe);
	}

	/**
	 * startTime is stamped before setActive runs its checks, and the string setActive returns is
	 * handed back to the caller.
	 */
	public synchronized String start() throws Exception {
		long currentTime = System.nanoTime();
		this.setStartTime(currentTime);
		return setActive(true);
	}
	
	/**
	 * Failures come back as an XML error string, not as an exception: one for an edition that is
	 * not enterprise or extreme, and one when activating while the session's debugger is active.
	 * An empty return means no error.
	 */
	public synchronized String setActive(boolean b) throws Exception  {
        if (!(WFRSystem.isEnterpriseType() || WFRSystem.isExtremeType())) {
            return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION, ""), system.getResources());
        }
        if (b) {
            DebugManager dm = DebugManager.getDebugManager(sessionID, system);
            if (dm.isActive()) {
                return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), system.getResources());
            }
        }
	    // Only acts in development mode and only on a real change. Repeating the current state, or
	    // any call with developmentMode off, changes nothing.
	    if (this.developmentMode && this.active != b) {
	        this.active = b;
	        if (!b) {
	            // Borramos los datos de la ultima ejecucion anterior
	            ProfileManager pf = ProfileManager.getManagers(getSystem()).get(getSessionID());
	            if (pf != null) {
	                pf.profileData.clear();
	            }
	        }
	    }
	    return "";
	}
	
	/**
	 * Discards recorded data without building XML, unlike finish.
	 */
	public void abort() throws Exception {
	    if (this.active){
	        setActive(false);
	    }
	}

	/**
	 * The XML is built before setActive(false), because deactivation clears the list; an inactive
	 * manager returns an empty result.
	 */
	public synchronized String finish() throws Exception  {
		String out = "";
		if (this.active){
			long currentTime = System.nanoTime();
			setEndTime(currentTime);
			out = toXML();
		    setActive(false);
		}
	    return out;
	}
	
	public synchronized String toXML() {
	    return toXML(0, this.profileData.size());
	}
	
	public synchronized String snapshot() {
	    return snapshot(0, this.profileData.size());
	}
	
	
	/**
	 * Stamps a temporary end time so the header shows the span so far. It then resets endTime to 0
	 * so a later finish records the real end; an inactive manager returns empty.
	 */
	public synchronized String snapshot(int from, int size) {
        if (this.active){
            long currentTime = System.nanoTime();
            setEndTime(currentTime);
            String out = toXML(from, size);
            // reseteo setEndTime
            setEndTime(0);
            return out;
        }
        return "";
	}

	/**
	 * Clamps the range to the list. Example: with 5 entries, toXML(-2, 10) becomes 0 to 5 and
	 * emits all five. A start beyond finish emits no entries.
	 */
	public synchronized String toXML(int start, int finish) {
	    int max = profileData.size();
	    if (start < 0){
	        start = 0;
	    }
	    if (finish > max){
	        finish = max;
	    }
	    StringBuilder out = new StringBuilder();
		out.append(a.a(""));
		out.append(Settings.CHARSET);
		out.append(a.a(""));
		// The header carries the session, start and end times, the requested range, its count
		// (finish minus start) and the total number of entries.
		out.append(a.a("")).append(getSessionID()).append(a.a("")).append(getStartTime()).append(a.a("")).append(getEndTime()).append(a.a("") + start + a.a("") + finish + a.a("") + (finish-start) + a.a("") + max + a.a(""));
		for (int i = start; i < finish; i++) {
		    // An entry that throws while serializing is skipped, but the header counts still
		    // include it.
		    try {
    			ProfileData pf = profileData.get(i);
    			pf.appendtoXML(out);
    			out.append("\n");
		    } catch (Exception e) {
		        // se omite el elemento que no se pudo serializar
		    }
		}
		out.append(a.a(""));
		return out.toString();
	}
	
	
	public boolean isPaused() {
        return paused;
    }

	public boolean isDevelopmentMode() {
        return developmentMode;
    }

    /**
     * Deactivation must come before clearing the flag, because setActive ignores calls once
     * developmentMode is false; deactivating also clears the data.
     */
    public void setDevelopmentMode(boolean developmentMode) throws Exception {
        if (this.developmentMode != developmentMode) {
            if (!developmentMode && this.active) {
                setActive(false);
            }
            this.developmentMode = developmentMode;
        }

    }

    /**
     * Pausing is ignored while inactive; deactivation does not reset this flag.
     */
    public void setPaused(boolean paused) {
        if (!this.active){
            return;
        }
        this.paused = paused;
    }

    /**
     * Throws denied access unless the current thread has a request and a specific header on it
     * holds the expected value.
     */
    public static void validateSecurity() throws Exception {
		HttpServletRequest req = HTMLInterface.CURRENT_REQUEST.get();
		if (req != null){
			String v = req.getHeader(a.a(""));
			if (!"".equals(v)){
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			}
			return;
		}
		throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	public synchronized int size() {
		return this.profileData.size();
	}	
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public boolean isActive() {
		return active;
	}

	public String getSessionID(){
		return sessionID;
	}

	public WFRSystem getSystem() {
		return system;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * This setter and the other client-info setters leave the global manager's fixed values
	 * unchanged.
	 */
	public void setUserName(String userName) {
	    if (!this.global) {
	        this.userName = userName;
	    }
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
	    if (!this.global) {
	        this.userAgent = userAgent;
	    }
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
	    if (!this.global) {
	        this.host = host;
	    }
	}

    public boolean isGlobal() {
        return global;
    }

    /**
     * After removal, the next lookup for this session creates a fresh, inactive manager.
     */
    public static final synchronized void removeProfileManager(WFRSystem system, String sessionID) {
        Map<String, ProfileManager> managerMap = ProfileManager.getManagers(system);
        managerMap.remove(sessionID);
    }

    /**
     * Lists every development-mode session manager other than the global one with its state and
     * client details, then writes the global manager's block last.
     */
    public static synchronized String getActiveSessions(WFRSystem system) {
        StringBuilder out = new StringBuilder();
        out.append(a.a("") + Settings.CHARSET + a.a(""));
        out.append(a.a(""));

        // Fetched before iterating, so that creating the global entry cannot alter the map while
        // its values are being walked.
        ProfileManager globalPF = getGlobalProfileManager(system);

        Collection<ProfileManager> managers = ProfileManager.getManagers(system).values();
        Iterator<ProfileManager> it = managers.iterator();
        while (it.hasNext()) {
            ProfileManager pf = it.next();
            if (pf.isDevelopmentMode() && !pf.getSessionID().equals(GLOBAL_SESSION_ID)) {
                out.append(a.a("") + pf.getSessionID() + a.a("") + pf.isActive() + a.a("") + pf.isPaused() + a.a("") );
                out.append(Functions.formatMessage(a.a(""), pf.getHost()));
                out.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(pf.getUserName())));
                out.append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(pf.getDate())));
                out.append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(pf.getUserAgent())));

                out.append(a.a(""));
            }
        }
        out.append(a.a(""));
        out.append(globalPF.isActive() + a.a("") + globalPF.isPaused() + a.a(""));
        out.append(Functions.formatMessage(a.a(""), globalPF.getHost()));
        out.append(Functions.formatMessage(a.a(""), globalPF.getUserName()));
        out.append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(globalPF.getDate())));
        out.append(Functions.formatMessage(a.a(""), globalPF.getUserAgent()));
        out.append(a.a(""));
        out.append(a.a(""));
        return out.toString();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        if (!this.global) {
            this.date = date;
        }
    }

	@Override
	public String toString() {
		return toXML();
	}


	/**
	 * ProfileFlow
	 */
	public class ProfileFlow extends ProfileData{

		public int RID;

		/**
		 * Each slot holds the most recently started entry of its kind, and the matching end method
		 * closes it. lastProcess is whichever entry of any kind started last.
		 */
		public ProfileExpression lastProfileExpression;
		public ProfileExpression lastProcess;

		public ProfileExpression lastProfileLoop;
		
		public ProfileExpression lastProfileReturn;
		
		public ProfileExpression lastProfileDecision;

		public long recycleCounter;
		
		public ProfileFlow(){
			super();
			
		}
		
		/**
		 * Adds the rule ID and recycle counter to the attributes that the base class renders.
		 */
		@Override
		public String getExtraAttributes() {
			return a.a("") + RID + a.a("") + recycleCounter + a.a("");
		}
		@Override
        public String getTagName() {
            return a.a("");
        }

		@Override
		public String toString() {
			return toXML();
		}
	}
	
	/**
	 * One step inside a flow; its parentId is the flow's id, and name and type are rendered as
	 * extra attributes.
	 */
	public class ProfileExpression extends ProfileData {
		public String type;
		public String name;

		public ProfileExpression(){
			super();
		}

		@Override
		public String getTagName() {
			return a.a("");
		}

		@Override
		public String toString() {
			return toXML();
		}

		@Override
		public String getExtraAttributes() {
			return a.a("") + name + a.a("") + type + a.a("");
		}
		
		
	}
	

	/**
	 * Base record, ordered by id, which follows creation order within one manager.
	 */
	public abstract class ProfileData implements Comparable<ProfileData>{
		public long id;
		public long parentId;
		public String description = "";

		public long startTime;
		public long endTime;
		public boolean executed;
		/**
		 * Builds the same markup as appendtoXML in a new string. An endTime of 0 is rendered as
		 * the current nanoTime; for example, an entry started at 1000 and rendered at 5000 shows
		 * end 5000 with executed false.
		 */
		public String toXML(){
			String additionalAttributes = getExtraAttributes();
			StringBuilder out = new StringBuilder();
			out.append(a.a("")).append(getTagName()).append(a.a("")).append(id).append(a.a("")).append(parentId).append(a.a(""));
			out.append(a.a("")).append(Functions.stringToXMLString(description)).append(a.a("")).append(additionalAttributes!=null?additionalAttributes:"").append(a.a(""));
			out.append(a.a("")).append(this.startTime).append(a.a("")).append(endTime>0?endTime:System.nanoTime()).append(a.a("")).append(executed).append(a.a(""));
			return out.toString();
		}
		
		
		/**
		 * Writes into the caller's builder, which toXML(int, int) uses to avoid one intermediate
		 * string per entry.
		 */
		public void appendtoXML(StringBuilder out){
			String additionalAttributes = getExtraAttributes();
			out.append(a.a(""))
			.append(getTagName())
			.append(a.a(""))
			.append(this.id)
			.append(a.a(""))
			.append(this.parentId)
			.append(a.a(""));
			out.append(a.a("")).append(Functions.stringToXMLString(this.description)).append(a.a("")).append(additionalAttributes!=null?additionalAttributes:"").append(a.a(""));
			out.append(a.a("")).append(this.startTime).append(a.a("")).append(endTime>0?endTime:System.nanoTime()).append(a.a("")).append(executed).append(a.a(""));
		}

		public abstract String getTagName();
		
		public String getExtraAttributes(){
		    return null;
		}
		
		/**
		 * Compares ids directly instead of subtracting, so the result cannot overflow.
		 */
		@Override
		public int compareTo(ProfileData pd) {
			if (this.id == pd.id){
				return 0;
			}
			if (this.id>pd.id){
				return 1;
			}
			return -1;
		}
		
	}
}
