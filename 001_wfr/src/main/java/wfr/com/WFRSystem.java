/*
 * Loads one application system from a WFREFile and then serves it at run time. The create method
 * opens the main connection, merges advanced properties, builds the data dictionary, compiles flow
 * functions, checks the passport in loadSystem, registers forms, menus, external items and rules,
 * and closes that connection. Subclasses supply properties, menus, form lists, actions and form or
 * report loading through the abstract methods. The advancedProperties map, the two form maps and
 * the per-connection access map are shared by most later calls, so create must finish first.
 * Logon, connection creation, serial checks and system constants all read that state.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.DBPool;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.rules.FlowMethodsManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.rules.WebServiceExporter;
import wfr.rules.WebServiceExporterFactoryInterface;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.HTMLInterface.HTMLUpload;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.ApplicationResources;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

public abstract class WFRSystem implements Serializable, ComponentInterface  {

	/**
	 * Two interface flags, both false until create copies them from advanced properties.
	 */
	public class SystemAdvancedProperties {
		public boolean disableShortcuts = false;
		public boolean callOnClickOnFormEnter = false;		
	}
	
	
	/**
	 * One-entry version list that checkAPIVersion() compares, part by part, against the
	 * CURRENT_API_VERSION property.
	 */
	public static final String API_VERSION[] = {
		a.a("")
	};


	/**
	 * Non-static inner class: its constructor calls the outer getAdvancedProperty, so it can only
	 * be built after advancedProperties is filled, as create does before constructing it. The
	 * upload checks apply only while isSecurityVersion1 is true; otherwise extensions are never
	 * blocked and every folder is allowed.
	 */
	public class SystemSecurityProperties {
		private boolean permissionRemoveInvisibleFields;
		private boolean formRemoveDBName;
		
		private boolean formValidateNavigatorAction;
		private List<String> uploadAllowedFolders;
		private List<String> uploadBlockedExtensions;

		/**
		 * Compares the whole value with each configured entry using equalsIgnoreCase, so an entry
		 * "abc" blocks "ABC" but not "abc.x". It returns false when security version 1 is off or
		 * the list is empty, and true on the first match.
		 */
		public boolean uploadExtensionBlocked(String value) {
			if (!isSecurityVersion1()) {
				return false;	
			}
			if (uploadBlockedExtensions.isEmpty()) {
				return false;
			}
			for (String ext : uploadBlockedExtensions) {
				if (ext.equalsIgnoreCase(value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Permissive when security version 1 is off or no folders are configured. Otherwise each
		 * configured folder and the value are both made absolute, passed through the same two
		 * replacements and lower-cased, then compared with a prefix test. Any path that begins
		 * with a listed folder passes, regardless of case.
		 */
		public boolean uploadFolderAllowed(String value) {
			if (!isSecurityVersion1()) {
				return true;	
			}
			if (uploadAllowedFolders.isEmpty()) {
				return true;
			}
			for (String folder : uploadAllowedFolders) {
				// Only the loop variable is reassigned, so the stored list keeps its raw entries;
				// both sides are normalised again on every iteration.
				folder = Functions.getAbsoluteFolder(folder).replace(a.a(""), "").replace(a.a(""), a.a("")).toLowerCase();
				String path = Functions.getAbsoluteFolder(value).replace(a.a(""), "").replace(a.a(""), a.a("")).toLowerCase();
				if (path.startsWith(folder)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Reads the security flags and the two upload lists once, at construction. Changing
		 * advanced properties later has no effect on this object unless a new one is built.
		 */
		SystemSecurityProperties() {
			this.permissionRemoveInvisibleFields = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
			this.formRemoveDBName = Functions.stringToBoolean(getAdvancedProperty(a.a("")));

			this.formValidateNavigatorAction = Functions.stringToBoolean(getAdvancedProperty(a.a("")));			

			String folders = getAdvancedProperty(a.a(""));
			// getAdvancedProperty returns an empty string for an absent key, so trim does not
			// receive null here.
			folders = folders.trim();
			// A blank value, or one equal to the compared literal, means no folder restriction.
			// Arrays.asList gives a fixed-size list and emptyList an immutable one, so neither
			// list can be added to later.
			if (folders.length() > 0 && !folders.equals(a.a("")))  {
				uploadAllowedFolders = Arrays.asList(folders.split(a.a("")));
			}  
			else {
				uploadAllowedFolders = Collections.emptyList();
			}

			String exts = getAdvancedProperty(a.a(""));
			exts = exts.trim();
			// A non-blank value is split into the blocked list. A blank value gives either an
			// empty list or, when the comparison below fails, the built-in list of twelve entries.
			if (exts.length() > 0) {
				uploadBlockedExtensions = Arrays.asList(exts.split(a.a("")));
			}  
			else if (exts.equals(a.a("")))  {
				uploadBlockedExtensions = Collections.emptyList();
			}
			else {
				uploadBlockedExtensions = Arrays.asList(new String[] {
						a.a(""), a.a(""), 
						a.a(""), a.a(""), a.a(""), 
						a.a(""), a.a(""), a.a(""), 
						a.a(""), a.a(""), a.a(""),
						a.a("")});
			}   
		}


		public boolean permissionRemoveInvisibleFields() {
			return this.permissionRemoveInvisibleFields;
		}

		public boolean formRemoveDBName() {
			return this.formRemoveDBName;
		}

		public boolean formValidateNavigatorAction() {
			return this.formValidateNavigatorAction;
		}
		
		/**
		 * Derives the name to test from the absolute path with replaceFirst. A blocked file is
		 * deleted before the exception is thrown, so it does not stay on disk; the boolean result
		 * of delete is ignored. The message shows the upper-cased name.
		 */
		public void uploadValidateExtension(File uploadedFile) throws Exception {
			String filename = uploadedFile.getAbsolutePath().replaceFirst(a.a(""), "");
			if (uploadExtensionBlocked(filename)) {
				uploadedFile.delete();
				throw new Exception (a.a("")  + filename.toUpperCase() + a.a(""));
			}
		}

	}


	/**
	 * Access objects keyed by data connection ID. create stores the default entry, and getAccess
	 * falls back to that entry whenever no request-bound connection can be resolved. The map is
	 * synchronized, and getAccess also locks on it while creating entries.
	 */
	protected Map<String, WFRAccess> access = Collections.synchronizedMap(new HashMap<String, WFRAccess>());
	/**
	 * Replaced as a whole in create by the merged key/value text; every getAdvancedProperty call
	 * reads from it.
	 */
	protected Map<String, String> advancedProperties = new HashMap<String, String>();
	protected ApplicationResources applicationResources;
	protected WFREFile file;
	protected List<String> webRules;
	protected WFRImage iconImage;
	
	protected WFRImage image;
	protected boolean isJobActivated;
	protected boolean dbAuthentication; 
	protected String SQLEntityData;
	protected String SQLInfoData;
	protected String SQLLimitDate;
	protected HashMap<String,WFRDataType> dataTypes;
	protected HashMap<String,WFRDataType> dataTypesByName;
	protected boolean multiplyUsingHighPrecisionValue;
	protected HashMap<String,WFRField> defaults;
	/**
	 * Per-instance timer, scheduled in create only when jobs are active and cancelled in close. A
	 * cancelled Timer rejects new tasks, so an instance cannot restart jobs after close.
	 */
	protected Timer FLOW_JOB_CONTROLLER_TIMER = new Timer();
	protected WFRRuleJSSystemManager jsManager;
	protected DBConnection db;
	protected boolean externalAccess;
	protected boolean hasEmbeddedReports;
	protected String subConnectionsList = "";
	protected List<String> subConnectionsName;
	protected String realCode;
	/**
	 * Set from the main connection at the end of createConnection.
	 */
	private DBMetadata metadata;
	public MakerFlowComponents getMakerFlowComponents() {
		return makerFlowComponents;
	}

	private MakerFlowComponents  makerFlowComponents;
	protected List<WFRMenu> menus;
	protected Config config;
	protected String database;
	protected DBPool.DBPoolProperties poolProperties;
	protected List<String> externalForms;
	protected List<String> externalReports;
	protected boolean importAllJSScripts = true;
	protected List<String> externalRules;
	/**
	 * Transient, so it is not serialized with the system; close stops its jobs only when it is
	 * non-null.
	 */
	protected transient FlowJobController flowJob;
	protected static final String LEGACY = "";
	protected static final String PROFESSIONAL = "";
	protected static final String EXTREME = "";
	protected static final String ENTERPRISE = "";
	protected static final String STANDARD = "";
	protected boolean closed;
	protected FlowMethodsManager flowMethodsManager;
	protected SystemSecurityProperties securityProperties;
	protected SystemAdvancedProperties systemAdvancedProperties = new SystemAdvancedProperties();
	protected WFRSkin skin;
	public static final String DEFAULT_USER = "";
	public static final String DEFAULT_SYSTEM = "";

	/**
	 * Static and mutable: assigning another factory changes the exporter that every later create
	 * call uses.
	 */
	public static WebServiceExporterFactoryInterface WEBSERVICE_EXPORTER = new WebServiceExporter();

	
	public SystemSecurityProperties getSecurityProperties() {
		return securityProperties;
	}


	/**
	 * Starts true and is only read through its getter in this class; subclasses may change it, for
	 * example in manageUploadOnExternalForms.
	 */
	protected boolean uploadAllowedOnExternalForm = true;

	public SystemAdvancedProperties getAdvancedProperties() {
		return systemAdvancedProperties;
	}

	public static boolean isProfessionalType()   {
		return  WEBRUN_TYPE.equals(PROFESSIONAL);
	}
	public static boolean isExtremeType()   {
		return  WEBRUN_TYPE.equals(EXTREME);
	}
	public static boolean isEnterpriseType()   {
		return  WEBRUN_TYPE.equals(ENTERPRISE);
	}
	public static boolean isStandardType()   {
		return  WEBRUN_TYPE.equals(STANDARD);
	}

	/**
	 * Resolves the access object for the data connection of the HTMLInterface stored on the
	 * current thread's request. Any failure is logged, and the default entry is returned. The
	 * default entry is also used when there is no request, interface or data.
	 */
	public WFRAccess getAccess() {

		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null) {
				HTMLInterface htmlInterface = (HTMLInterface) request.getAttribute( a.a("") );
				if (htmlInterface != null && htmlInterface.getData() != null) {
					WFRData wfrData = htmlInterface.getData();
					String connectionID = wfrData.getDataConnection();
					return getAccess(connectionID, wfrData);
				}
			}
		}
		catch (Exception e) {
			logger.error(e);
		}
		return access.get(a.a(""));

	}
	/**
	 * A null or blank ID maps to the default key. The second containsKey inside the lock stops two
	 * threads from each creating a WFRAccess for the same ID. The first check keeps the common
	 * path free of locking. Creating an entry needs a non-null wfrData, because its connection
	 * seeds the new access object.
	 */
	private WFRAccess getAccess( String connectionID, WFRData wfrData ) throws Exception {

		if (connectionID == null || connectionID.trim().length() == 0) {
			connectionID = a.a("");
		}
		if (!access.containsKey(connectionID)) {
			synchronized(access) {
				if (!access.containsKey(connectionID)) {
					WFRAccess wfrAccess = new WFRAccess(this, wfrData.connection());
					access.put(connectionID, wfrAccess);
					return wfrAccess;
				}
			}
		}
		return access.get(connectionID);		

	}
	protected String code;
	protected String description;
	protected String resume;
	protected HashMap<String, WFRForm> forms;
	protected HashMap<String, WFRForm> formsByGuid;
	protected HashMap<String, WFRMenu> menuByCode = new HashMap<String, WFRMenu>(); 
	protected HashMap<String, Integer> formGuid = new HashMap<String, Integer>();
	protected WFRRuleManager ruleManager;
	protected String check;
	protected String entityTable;
	protected String entityField;
	protected String entityName;
	protected WebrunProperties properties = new WebrunProperties();
	protected boolean reloading;
	protected HashMap<String,Object> reports = new HashMap<String,Object>();
	protected HashMap<String,Object> reportsByName = new HashMap<String,Object>();
	protected boolean freePassport;
	public static final String WEBRUN_VERSION = "";
	public static final String WEBRUN_TYPE = "";
	private boolean canChangePassword;
	/**
	 * Default used when the version property is missing or cannot be converted. It is numerically
	 * below NEW_PERMISSIONS_SUPPPORT and REPORTS_MENU_SUPPORT (both 1000600000000L).
	 */
	protected long dbVersion = 1000000000000L;
	protected boolean fileTableExists;
	public boolean getFileTableExists() {
		return fileTableExists;
	}
	protected HTMLUpload htmlUpload;
	public FlowMethodsManager getFlowMethodsManager() {
		return flowMethodsManager;
	}
	public WFRSkin getSkin() {
		return skin;
	}
	public HTMLUpload getHtmlUpload() {
		return htmlUpload;
	}
	protected boolean isLiveUpdateActivated;
	protected boolean useGroupsDefaultPermission = true;
	public WebrunProperties getProperties() {
		return properties;
	}
	private boolean forCodeGeneration;
	public boolean isForCodeGeneration() {
		return forCodeGeneration;
	}
	public void setForCodeGeneration(boolean forCodeGeneration) {
		this.forCodeGeneration = forCodeGeneration;
	}
	protected List<String> webServicesRules;
	protected String securityVersion; 
	/**
	 * Replaces the access entry first so that the new skin is built on the access object of the
	 * given connection.
	 */
	public void redoAccess(DBConnection db) throws Exception {
		logger.info("", code, a.a(""));
		newAccess(db);
		skin = new WFRSkin(this, getAccess());
	}
	public boolean getExternalAccess() {
		return externalAccess;
	}
	/**
	 * Resolves the data connection ID the same way getAccess does, logging any lookup failure. The
	 * entry is overwritten unconditionally, unlike the create-once path in getAccess.
	 */
	private void newAccess(DBConnection db) throws Exception {

		String dataConnection = a.a("");	
		WFRData wfrData = null;
		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null) {

				HTMLInterface htmlInterface = (HTMLInterface) request.getAttribute( a.a("") );
				if (htmlInterface != null && htmlInterface.getData() != null) {
					wfrData = htmlInterface.getData();
					dataConnection = wfrData.getDataConnection();
				}
			}
		}
		catch (Exception e) {
			logger.error(e);
		}
		access.put(dataConnection, new WFRAccess(this, db));
	}
	private boolean defaultAuthentication;
	/**
	 * Depends on defaultAuthentication as computed in create, and is switched off when the named
	 * advanced property is true.
	 */
	public boolean isAuthControlEnabled() {
		return defaultAuthentication && 
				!Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}
	public boolean isAuthChangePasswordEnabled() {
		return canChangePassword;
	}

	protected WFRForm serialForm;
	public WFRForm getSerialForm() {
		return serialForm;
	}
	public static final long NEW_PERMISSIONS_SUPPPORT = 1000600000000L;
	protected String encoding;
	private static final long serialVersionUID = -2139687594612026194L;
	private static Logger logger = Logger.getLogger(WFRSystem.class);
	public static final long REPORTS_MENU_SUPPORT = 1000600000000L;

	/**
	 * Reload is offered only for reloadable systems whose file declares no extra connections.
	 */
	public boolean isReloadFunctionEnabled() {
		return isReloadable() && this.file.getConnections().size()==0; 
	}
	public String getSecurityVersion() {
		return securityVersion;
	}
	public String getSubConnectionsList() {
		return subConnectionsList;
	}

	/**
	 * Synchronized so that two reloads cannot interleave. The given connection becomes the stored
	 * main connection before menus are rebuilt by the subclass.
	 */
	public synchronized void reloadMenus(DBConnection db) throws Exception {
		logger.info("", code, a.a(""));
		this.db = db; 
		menus = createSystemMenus(db);
	}

	protected WFRDigitalCapture cap;

	public WFRDigitalCapture getDigitalCapture() {
		return cap;
	}

	protected boolean dynamicallyImportJSRule;

	public boolean isDynamicallyImportJSRule() {
		return dynamicallyImportJSRule;
	}

	/**
	 * Runs the full load, with forms, during construction; any load failure makes construction
	 * fail.
	 */
	public WFRSystem(WFREFile file) throws Exception {
		create(file);
	}

	/**
	 * Leaves the system unloaded; the caller must run create before using anything that needs the
	 * connection, the maps or the properties.
	 */
	public WFRSystem() {
	}

	/**
	 * Closes up to ten extra connection pools, one for each indexed component property that is
	 * present and non-empty. For each, the connection file comes from the configuration folder
	 * when it exists, or is built from the property text. Its pool ID is the main pool ID followed
	 * by the file name. Failures are logged per index, and the loop continues.
	 */
	public void close() {
		for(int i=1; i<=10; i++) {
			ComponentProperty componentProperty = ComponentProperty.getByDescription(a.a("")+i+a.a(""));
			if (componentProperty != null && getProperty(componentProperty).length()>0) {
				try {
					String cnnToSolve = getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a("")));
					File wfrFile = new File(WFRConfig.configDir() + a.a("") + getFolderSettingsCode() + a.a("") , cnnToSolve + a.a(""));
					WFREFile file;
					if ( wfrFile.exists() ) {
						logger.info("", getCode(), a.a("") + wfrFile.getAbsoluteFile());
						file = new WFREFile(wfrFile);							
					}
					else {
						StringBuilder fileAux = new StringBuilder(getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a(""))));
						file = new WFREFile(fileAux);
						file.setName(cnnToSolve);
					}
					if (poolProperties != null) {
						DBPool.close(poolProperties.id + file.getName());							
					}
				}
				catch (Exception e) {
					logger.error("", getCode(), e);
				}
			}
		}
		// Failures closing the main pool are swallowed, so the jobs and timer below are still
		// stopped and the closed flag is always set.
		try {
			DBPool.close(poolProperties);							
		}
		catch (Exception e) {
		}
		if (flowJob != null) {
			flowJob.killAll();
		}
		FLOW_JOB_CONTROLLER_TIMER.cancel();
		this.closed = true;
	}


	public boolean isClosed() {
		return closed;
	}

	public DBConnection getNewDBConnection(String user, String password) throws Exception {
		return getNewDBConnection(user, password, null, null);
	}
	
	public DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(db.getProperties().user, db.getProperties().password);
	}
	public DBConnection getNewDBConnection(String connectionFile, WFRData wfrData) throws Exception {
		return getNewDBConnection(db.getProperties().user, db.getProperties().password, connectionFile, wfrData);
	}
	/**
	 * Builds a connection for a named extra connection or, when none is named, derives one from
	 * the main connection. An unknown name is logged and raises ERROR_ENTITY_NOT_FOUND. A known
	 * name also switches wfrData to that connection file. Tuning from advanced properties is
	 * applied afterwards, whichever path produced the connection.
	 */
	public DBConnection getNewDBConnection(String user, String password, String connectionFile, WFRData wfrData) throws Exception {

		boolean connectionPool = false;
		boolean conn_maxActive = false;
		if (getAdvancedProperty(a.a("")).length() > 0) {
			conn_maxActive = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}
		if (getAdvancedProperty(a.a("")).length() > 0) {
			connectionPool = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}
		// A non-empty value for this file parameter forces pooling on, whatever the advanced
		// property said.
		if (file.getParameter(a.a("")).length() > 0 ) {
			connectionPool = true;
		}
		DBConnection db = null;
		if (connectionFile != null && connectionFile.length() > 0) {
			if (file.getConnections().containsKey(connectionFile)) {
				db = DBConnection.createConnection(file.getConnections().get(connectionFile));
				if (wfrData != null) {
					wfrData.setFile(file.getConnections().get(connectionFile));
				}				
				logger.debug("", code, a.a("")+file.getConnections().get(connectionFile).getFile()+ a.a(""));
			}
			else {
				logger.error("", code, a.a("") + connectionFile + a.a(""));
				throw new WFRException(ExceptionMessage.ERROR_ENTITY_NOT_FOUND, connectionFile);
			}
		}
		if (db == null) {
			db = this.db.getNewDBConnection(connectionPool, getPoolProperties(), conn_maxActive, user, password, this.dbAuthentication);
		}

		if (getAdvancedProperty(a.a("")).length() > 0 && Functions.stringToBoolean(getAdvancedProperty(a.a("")))) {
			db.setOpenCursorOnNewPage(true);
		}
		// The page limit is applied only when the value is numeric: "50" gives setMaxPages(50),
		// while "abc" is ignored.
		if (getAdvancedProperty(a.a("")).length() > 0) {
			if (Functions.isNumeric(getAdvancedProperty(a.a("")))) {
				db.setMaxPages(Integer.parseInt(getAdvancedProperty(a.a(""))));
			}
		}
		if (getAdvancedProperty(a.a("")).length() > 0) {
			db.controlSubConnectionsTransactions(Functions.stringToBoolean(getAdvancedProperty(
					a.a(""))));
		}
		// The new connection shares the main connection's metadata cache folder, reads the cache
		// only for non-reloadable systems and never writes it.
		db.setWfreFile(getFile());
		db.setMetadataCacheFolder(this.db.getMetadataCacheFolder());
		db.setUseMetadataCache(!this.isReloadable());
		db.setSaveMetadataCache(false);


		return db;
	}
	/**
	 * Created lazily once and then reused, with a fresh random ID that close uses as the prefix of
	 * extra pool names. Each size setting goes straight to Integer.parseInt, so a non-numeric
	 * value throws NumberFormatException here.
	 */
	private DBPool.DBPoolProperties getPoolProperties() {

		if (poolProperties == null) {
			poolProperties = new DBPool.DBPoolProperties();
			poolProperties.id = RandomGUID.newGUID();
			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.initialSize = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxActive = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxWait = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.minIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
		}
		return poolProperties;
	}
	public boolean multiplyUsingHighPrecisionValue() {
		return multiplyUsingHighPrecisionValue;
	}
	/**
	 * Only connections flagged as temporary, such as those from getFRConnection and
	 * getAccessConnection, are closed; close errors are logged, not thrown.
	 */
	public void closeTempConnection(DBConnection connection) {
		if (connection != null && connection.isTempConnection()) {
			try {
				connection.closeConnection();
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
	}
	public void checkAPIVersion(String[] APIVersion, String libraryAPIVersion) throws Exception {
		if (APIVersion != null && APIVersion.length > 0) {
			for (String version : APIVersion) {
				checkAPIVersion(version, libraryAPIVersion);
			}
		}
	}
	/**
	 * Skipped entirely when the CURRENT_API_VERSION property is blank.
	 */
	public void checkAPIVersion() throws Exception {
		if (getProperty(ComponentProperty.CURRENT_API_VERSION).trim().length() > 0) {
			checkAPIVersion(API_VERSION, getProperty(ComponentProperty.CURRENT_API_VERSION));
		}		
	}
	/**
	 * Splits both strings into parts and compares numeric parts at the same index up to the
	 * shorter length. It throws when any library part is greater, even after a smaller earlier
	 * part. For example, 3,2 against library 3,4 fails at the second part. Likewise 4,1 against
	 * 3,9 fails at the second part. Non-numeric parts throw NumberFormatException.
	 */
	public void checkAPIVersion(String APIVersion, String libraryAPIVersion) throws Exception {
		if (APIVersion != null && APIVersion.trim().length() > 0 && libraryAPIVersion != null && libraryAPIVersion.trim().length() > 0) {
			String[] versions = APIVersion.split(a.a(""));
			String[] libraryVersions = libraryAPIVersion.trim().split(a.a(""));
			for(int index = 0; index < versions.length && index < libraryVersions.length ; index++) {
				int version = Integer.parseInt(versions[index].trim());
				int libraryVersion = Integer.parseInt(libraryVersions[index].trim());
				if (libraryVersion > version) {
					throw new WFRException(ExceptionMessage.ERROR_INCOMPATIBLE_API_VERSION, libraryAPIVersion, APIVersion);
				}
			}
		}
	}

	protected void create(WFREFile file) throws Exception { 
		create(file, true);
	}
	protected void beforeCreate() throws Exception {
	}
	
	/**
	 * Order matters. The connection comes first, then advanced properties, then security settings,
	 * which read them. The data dictionary follows, then the flow managers, then loadSystem, which
	 * builds forms. Access, jobs and external items come after that. The main connection is closed
	 * at the very end.
	 */
	protected void create(WFREFile file, boolean loadForms ) throws Exception {
		beforeCreate();
		this.file = file;
		this.code = file.getCode();
		// realCode is the first three characters of the code, so a code shorter than three
		// characters throws StringIndexOutOfBoundsException.
		this.realCode = code.substring(0, 3);
		this.dbAuthentication = Functions.stringToBoolean(file.getParameter(a.a("")));
		
		// With loadForms false the form maps are not reset; the form registration below then
		// depends on maps that already exist.
		if (loadForms) {
			forms = new HashMap<String, WFRForm>(); 			
			formsByGuid = new HashMap<String, WFRForm>();			
		}

		// The system is editable only when its realCode appears in the configured list.
		editable = WFRConfig.config().getList(a.a(""), a.a("")).contains(this.getRealCode()); 
		if (Functions.isDotNetPlatform()) {
			new File(WFRConfig.dir() + File.separator + a.a("")).mkdir();
		}
		deleteImages();
		createConnection();
		// Advanced properties from the global configuration come first, followed by the system's
		// own text. The combined text is parsed line by line into the key/value map.
		String fromWebrunFile = Functions.mapToString(WFRConfig.config().getMapStringItems(a.a("")), "", "\n").trim();
		String fromFile = getProperty(ComponentProperty.AVANCADO).trim();
		if (fromWebrunFile.length() > 0) {
			if (fromFile.length() > 0) {
				fromFile = "" + fromFile;
			}
			fromFile = fromWebrunFile + fromFile;
		}
		advancedProperties = Functions.stringToMap(fromFile, "\n", "");		
		// Must follow the map assignment above, because the constructor reads advanced properties.
		securityProperties = new SystemSecurityProperties();	
		useGroupsDefaultPermission = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
		htmlUpload = new HTMLUpload(this);
		securityVersion = getAdvancedProperty(a.a(""), "");
		systemAdvancedProperties.disableShortcuts = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		systemAdvancedProperties.callOnClickOnFormEnter = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		importAllJSScripts = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));
		dynamicallyImportJSRule = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		// Fills the field and type maps before loadSystem creates forms, so getField lookups are
		// ready when forms are built.
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
		applicationResources = new ApplicationResources(this, db);
		applicationResources.generateTranslationsFile();
		// The platform decides which flow methods manager is used. Java and JavaScript functions
		// are compiled before the rule managers are created.
		if (Functions.isDotNetPlatform()) {
			flowMethodsManager = new DotNetFlowMethodsManager(this);
		}
		else {
			flowMethodsManager = new FlowMethodsManager(this);
		}
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.compileJavascriptFunctions();
		flowMethodsManager.removeFromSession();
		jsManager = new WFRRuleJSSystemManager(this);
		setMakerFlowComponents(new MakerFlowComponents(this));
		getMakerFlowComponents().process();
		// JavaScript rules are processed from the database only for database-backed systems.
		if (this instanceof WFRDBSystem) {
			jsManager.processRules(db);
		}
		ruleManager = new WFRRuleManager(this);
		externalForms = Functions.stringToList(getProperty(ComponentProperty.FORMULARIOS_EXTERNOS), "\n");
		externalReports = Functions.stringToList(getProperty(ComponentProperty.RELATORIOS_EXTERNOS), "\n");
		externalRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_EXTERNOS), "\n");
		webServicesRules = Functions.stringToList(getProperty(ComponentProperty.WEB_SERVICES), "\n");
		webRules = Functions.stringToList(getProperty(ComponentProperty.FLUXOS_WEB), "\n");
		loadSystem(properties);
		fileTableExists = Functions.tableExists(a.a(""), db);
		// Built-in authentication applies when no actions of this kind are defined and the
		// authentication-required property does not equal the compared literal. Password changes
		// are allowed with built-in authentication or when such actions exist.
		defaultAuthentication = (this.getActions(a.a("")) == null || this.getActions(a.a("")).size()==0) && 
				!getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""));
		this.canChangePassword = defaultAuthentication || this.getActions(a.a("")) != null && this.getActions(a.a("")).size() > 0;
		List<WFRAction> actions;
		// Access-management forms are added only when authentication control is on and no actions
		// of the named kind are defined.
		boolean createFormAccess = isAuthControlEnabled();
		if (createFormAccess) {
			createFormAccess = ((actions = getActions(a.a("")))==null ||
					actions.size()==0);
		}
		if (createFormAccess) {
			createAccessForms();
		}
		// The default access entry is stored before the skin is built, because getAccess falls
		// back to it when no request is bound to the thread.
		access.put(a.a(""), new WFRAccess(this, db));
		skin = new WFRSkin(this, getAccess());	

		String jobConfig = WFRConfig.config().get(a.a(""), a.a(""));
		// A blank job setting is replaced before the boolean test. Jobs also require three tables
		// to exist.
		if (jobConfig.trim().length() == 0) {
			jobConfig = "";
		}
		this.isJobActivated = Functions.stringToBoolean(jobConfig) &&
				Functions.tableExists(a.a(""), db) && 
				Functions.tableExists(a.a(""), db) &&
				Functions.tableExists(a.a(""), db);
		if (this.isJobActivated) {
			// Runs the flow job controller once per minute
			FLOW_JOB_CONTROLLER_TIMER.scheduleAtFixedRate(new FlowJobTaskController(this), 0L, 60000L);
			logger.info("", code, a.a(""));
		}
		else {
			logger.info("", code, a.a("")); 
		}
		// Any non-empty value turns live update on.
		String liveUpdate = getAdvancedProperty(a.a(""));
		this.isLiveUpdateActivated = liveUpdate.length()>0;
		// The serial form is loaded now and added to the external lists under both its code and
		// its GUID.
		String serialFormCode = getProperty(ComponentProperty.FORMULARIO_DO_SERIAL);
		if (serialFormCode.length() > 0 && !serialFormCode.equals("")) {
			serialForm = getForm(serialFormCode, db);
			setFormAsExternal(serialForm);
		} 
		logger.debug(a.a(""));
		WEBSERVICE_EXPORTER.export(this, db);
		// The limit is taken before the loop, so codes appended during the loop are not visited
		// again. With two entries the list can grow to four. Forms that fail to load are skipped
		// silently.
		for (int i=0, lim = externalForms.size(); i<lim; i++) {
			try {
				WFRForm form = getForm(externalForms.get(i), db);
				String codeStr = form.getCodeStr();
				externalForms.add(codeStr);							
			}
			catch (Exception e) {
			}
		}

		// The limit is captured the same way. Reloadable systems read each report's XML from the
		// database; others read a map file under the configuration folder. A missing name there
		// appends null. Each found XML is appended after the names.
		for (int i=0, lim = externalReports.size(); i<lim; i++) {
			String reportName = externalReports.get(i);
			String xml = null;
			if (this.isReloadable()) {
				ResultSet rs = null;
				try {
					rs = db.getResultSetParameterized(a.a("") , 
							realCode, reportName);
					if (rs.next()) {
						xml = rs.getString(a.a(""));
						externalReports.add(xml);						
					}
				}
				finally {
				    DBConnection.close(rs);
				}
			}
			else {
				String reportsFile = WFRConfig.dir() + File.separator + a.a("") + File.separator + a.a("") + getCode().toLowerCase() + File.separator + a.a("");
				String content = Functions.getFileContent(reportsFile).toString();
				Map<String, String> contents = Functions.stringToMap(content, "\n", "");
				xml = contents.get(reportName);
				externalReports.add(xml);	
			}
		}		


		boolean autoDeploy = Functions.stringToBoolean( getAdvancedProperty(a.a(""), "") );
		// Auto-deploy runs only for reloadable systems that are not being loaded for code
		// generation.
		if (autoDeploy && this.isReloadable() && !isForCodeGeneration()) {
			new AutoDeploy(this).process();
		}   
		boolean compileForm = Functions.stringToBoolean( getAdvancedProperty(a.a(""), "") );
		// The previous jar is deleted before recompiling so the compile starts from scratch.
		if (compileForm && this.isReloadable()) {
			logger.debug("", code, a.a(""));
			File jar = new File(WFRConfig.dir() + a.a("") + getCode() + a.a("")+"" + a.a(""));
			jar.delete();
			getMakerFlowComponents().compile();
			logger.debug("", code, a.a(""));
		}
		File embeddedReportsDir = new File(WFRConfig.dir() + File.separator + a.a("") + File.separator + a.a("") + this.getRealCode().toLowerCase());
		hasEmbeddedReports = embeddedReportsDir.exists();
		// The high-precision flag is read only here, after forms are loaded.
		multiplyUsingHighPrecisionValue = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		boolean preloadRules = Functions.stringToBoolean( getAdvancedProperty(a.a("")) );
		// Preloads every rule returned by the query into the rule manager. When the current
		// request has an active debug or profile session, its ID tags the created rules. A failing
		// rule is skipped, and a failing query is printed; neither stops create.
		if (this.isReloadable() && preloadRules) {
			ResultSet rs = null;
			try {
				rs = db.getResultSet(a.a(""));
				while (rs.next()) {
					String debugId = "";
					HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
					boolean debugActive = false;
					boolean profileActive = false;
					if (request != null) {
						DebugManager debugManager = DebugManager.getDebugManager(request.getSession().getId(), this);
						ProfileManager profileManager = ProfileManager.getProfileManager(this, request.getSession().getId());
						if (debugManager.isActive()) {
							debugActive = true;
							debugId = a.a("") + debugManager.getSessionID();
						} else if (profileManager.isActive()) {
							profileActive = true;
							debugId = a.a("") + profileManager.getSessionID();
						}
					}
					try {
						ruleManager.create(db, rs.getString(a.a("")), debugId, true, true, debugActive, profileActive, true);							
					}
					catch (Exception e) {
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
			    DBConnection.close(rs);
			}
		}
		manageUploadOnExternalForms();
		afterCreate();

		// The main connection is closed once loading ends. Later calls take user, password and
		// cache folder from it, or open new connections.
		db.closeConnection();
	}
	
	/**
	 * Empty hook, called near the end of create, before afterCreate.
	 */
	public void manageUploadOnExternalForms() throws Exception {
	}
	
	protected void afterCreate() throws Exception {

	}
	public Resources getResources() {
		return Resources.getThreadResources();
	}

	public void setDbAuthentication(boolean dbAuthentication) {
		this.dbAuthentication = dbAuthentication;
	}

	public String getSQLLimitDate() {
		return SQLLimitDate;
	}

	/**
	 * Builds the data object for the session. With database authentication it uses a copy of the
	 * system file holding the user's credentials, saved to a temporary file named by the MD5 of
	 * its content and reused when that file exists. It then checks the serial, authenticates,
	 * resolves the access user and returns the data with the user set.
	 */
	public WFRData logon(String user, String password, String dataConnection, boolean checkPassword, String remoteHost,
			String remoteAddress, boolean developmentMode, PrintWriter out, HttpServletRequest request,
			HTMLInterface htmlInterface) throws Exception {
		WFRData wfrData = null;
		ResultSet rsUser = null;
		ResultSet rsSystem = null;
		WFRData accessData = null;
		boolean serialChecked = false;
		try {
			if (dbAuthentication) {
				wfrData = new WFRData(this, htmlInterface, user, password, dataConnection);
				checkPassword = false;
				WFREFile userFile = new WFREFile(file.getLocalFile());
				userFile.setParameter(config.get(database, a.a("")), user);
				userFile.setParameter(config.get(database, a.a("")), password);
				File tempFile = new File(Functions.temporaryFolder() + File.separatorChar + a.a("")
						+ File.separatorChar + userFile.caculateMemoryMD5() + a.a(""));
				if (!tempFile.exists()) {
					userFile.saveAs(tempFile);
				}
				else {
					userFile = new WFREFile(tempFile);
				}
				wfrData.setFile(userFile);
			}
			else {
				wfrData = new WFRData(this, htmlInterface, dataConnection);
			}
			accessData = wfrData;
			// When this property is true, access checks run on a separate connection, registered
			// as a subconnection of the data connection. Otherwise the data object itself serves
			// both purposes.
			if (Functions.stringToBoolean(getAdvancedProperty(a.a("")))) {
				if (dbAuthentication) {
					accessData = new WFRData(this, htmlInterface, user, password);
					WFREFile userFile = new WFREFile(file.getLocalFile());
					userFile.setParameter(config.get(database, a.a("")), user);
					userFile.setParameter(config.get(database, a.a("")), password);
					File tempFile = new File(Functions.temporaryFolder() + File.separatorChar + a.a("")
							+ File.separatorChar + userFile.caculateMemoryMD5() + a.a(""));
					if (!tempFile.exists()) {
						userFile.saveAs(tempFile);
					}
					else {
						userFile = new WFREFile(tempFile);
					}
					accessData.setFile(userFile);
				}
				else {
					accessData = new WFRData(this, htmlInterface);
				}
				wfrData.connection().createSubconnection(a.a(""), accessData.connection());
			}
			// The access data is kept in the session, under the same literal name setSerial reads,
			// while the serial check runs, and removed once it passes.
			if (request != null) {
				request.getSession().setAttribute("", accessData);
			}
			checkSerial(accessData, out, request, developmentMode, htmlInterface);
			if (request != null) {
				request.getSession().removeAttribute("");
			}
			// From here on, failures close the access data. Before this point, the serial check is
			// responsible for its own cleanup.
			serialChecked = true;
			WFRAccessUser accessUser = null;
			boolean externalAllowed = true;
			// Authentication is skipped only when it is not required and both user and password
			// equal the compared literals; then DEFAULT_USER is assigned.
			if (!getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))
					|| !user.equals(a.a("")) || !password.equals(a.a(""))) {
				if (password.indexOf(a.a("")) != -1 || user.indexOf(a.a("")) != -1) {
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_LOGON_INVALID_CHARACTERS);
				}
				if (user.length() == 0 || password.length() == 0) {
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, password);
				}
				// The result starts at -1. With no logon rule, -1 is numeric and non-zero, and
				// useDefaultAuthentication stays true, so the built-in lookup runs. A rule is
				// taken from the parameter of the first logon action, and it runs inside a
				// transaction.
				Variant ruleResult = new Variant(-1L);
				boolean useDefaultAuthentication = true;
				WFRRule rule = null;
				String ruleGUID = null;
				List<WFRAction> logonActions = getActions(a.a(""));
				if (logonActions != null && logonActions.size() > 0) {
					ruleGUID = logonActions.get(0).getParam(a.a(""));
				}
				if (ruleGUID != null) {
					try {
						WFRRuleClient ruleClient = new WFRRuleClient(this, accessData, out, request);
						WFRFormData formData = new WFRFormData();
						rule = ruleManager.getRuleClass(ruleGUID, ruleClient, accessData.connection(), formData, developmentMode);
						useDefaultAuthentication = false;
						accessData.connection().startTransactionIfNecessary();
						ruleResult = rule.execute(VariantPool.get(user), VariantPool.get(password));
						accessData.connection().commitTransaction();
					}
					catch (WFRCompileException e) {
						logger.error("", code, a.a("") + ruleGUID + a.a(""), e);
						try {
							if (accessData != null) {
								accessData.connection().rollbackTransaction();
							}
						}
						catch (Exception e2) {
							logger.error("", code, a.a("") + ruleGUID + a.a(""), e2);
						}
						throw e;
					}
				}
				// A rule result of "abc" (non-numeric) becomes the login name: the password check
				// is skipped and the built-in lookup runs. A result of 0 also uses the built-in
				// lookup, with the password check.
				if (!Functions.isNumeric(ruleResult.getString())) {
					user = ruleResult.getString();
					checkPassword = false;
					useDefaultAuthentication = true;
				}
				else if (ruleResult.getLong().longValue() == 0L) {
					useDefaultAuthentication = true;
				}
				// Any other rule result decides directly: -1 denies access, -9 grants a manager,
				// and other numbers are passed to getUser as the user's code.
				if (!useDefaultAuthentication) {
					if (ruleResult.getLong().longValue() == -1L) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password,
								getDescription());
					}
					boolean manager = false;
					if (ruleResult.getLong().longValue() == -9L) {
						manager = true;
					}
					accessData.connection().setSession(getRealCode(), user, user, remoteHost, remoteAddress);
					accessUser = getAccess(dataConnection, wfrData).getUser(user, wfrData.connection(),
							ruleResult.getLong().intValue(), 'N', -1, new Date(new java.util.Date().getTime()), manager);
				}
				else {
					// When the exact login is not found and it lacks the separator, candidates are
					// searched again. The first login that ends with the separator followed by the
					// name replaces it, so the rest of the logon uses the full login.
					rsUser = accessData.connection().getResultSetParameterized2(a.a(""), user);
					if (!rsUser.next()) {
						if (user.contains(a.a(""))) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
						}
						DBConnection.close(rsUser);
						rsUser = accessData.connection().getResultSetParameterized2(a.a(""), a.a("") + user);
						boolean found = false;
						while (rsUser.next()) {
							if (rsUser.getString(a.a("")).endsWith(a.a("") + user)) {
								user = rsUser.getString(a.a(""));
								found = true;
								break;
							}
						}
						if (!found) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
						}
					}
					// The password check is skipped when the request attribute already equals the
					// password. Logins with the separator are checked by binding to the directory
					// with a domain-qualified principal. Other logins compare the MD5 of one
					// column's value followed by the password against another column.
					if (checkPassword && (request == null || !password.equals(request.getAttribute(a.a(""))))) {
						if (user.contains(a.a(""))) {
							String domain = user.split(a.a(""))[0];
							String login = user.split(a.a(""))[1];
							Hashtable<String, String> environment = new Hashtable<String, String>();
							environment.put(a.a(""), a.a(""));
							environment.put(a.a(""), login + a.a("") + domain);
							environment.put(a.a(""), password);
							environment.put(a.a(""), a.a(""));
							environment.put(a.a(""), a.a("") + domain + a.a("") + a.a("") + domain);
							try {
								// Binding to the directory validates the credentials
								DirContext context = new InitialDirContext(environment);
								context.close();
							}
							catch (Exception e) {
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
							}
						}
						else if (!Functions.MD5AsString(rsUser.getString(a.a("")) + password)
								.equals(rsUser.getString(a.a("")))) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
						}
					}
					accessData.connection().setSession(getRealCode(), user, user, remoteHost, remoteAddress);
					accessUser = getAccess(dataConnection, accessData).getUser(user, accessData.connection());
					// Non-managers need a system-access row whose flag equals the compared
					// literal. That row also decides whether access from outside the internal
					// network is allowed.
					if (!accessUser.isManagerOf(getCode())) {
						rsSystem = accessData.connection().getResultSetParameterized(a.a(""),
								rsUser.getInt(a.a("")), getRealCode());
						if (!rsSystem.next()) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password,
									getDescription());
						}
						if (!rsSystem.getString(a.a("")).equals("")) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, user, password,
									getDescription());
						}
						externalAllowed = rsSystem.getString(a.a("")).equals("");
					}
				}
				boolean internal = true;
				List<String> externalPatterns = WFRConfig.config().getList(a.a(""), a.a(""));
				for (int i = 0; i < externalPatterns.size(); i++) {
					Matcher matcher = Pattern.compile(externalPatterns.get(i)).matcher(remoteAddress);
					if (matcher.matches()) {
						internal = false;
						break;
					}
				}
				if (internal) {
					List<String> internalPatterns = WFRConfig.config().getList(a.a(""), a.a(""));
					if (internalPatterns.size() > 0) {
						internal = false;
					}
					for (int i = 0; i < internalPatterns.size(); i++) {
						Matcher matcher = Pattern.compile(internalPatterns.get(i)).matcher(remoteAddress);
						if (matcher.matches()) {
							internal = true;
							break;
						}
					}
				}
				// Managers bypass the group, internal-only and blocked-address checks; everyone
				// else must pass all three.
				if (!accessUser.isManagerOf(getCode())) {
					if (accessUser.getGroups().isEmpty()) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_GROUP_NOT_ASSOCIATED, user, password);
					}
					if (!externalAllowed && !internal) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_INTERNAL_ACCESS_ONLY, user, password);
					}
					List<String> blockedPatterns = WFRConfig.config().getList(a.a(""), a.a(""));
					boolean allowed = true;
					for (int i = 0; i < blockedPatterns.size(); i++) {
						if (Pattern.compile(blockedPatterns.get(i)).matcher(remoteAddress).matches()) {
							allowed = false;
							break;
						}
					}
					if (!allowed) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_BLOCKED_IP, user, password);
					}
				}
				accessUser.checkAccessPeriodExpiredAtLogon();
				accessUser.setInternal(internal);
			}
			else {
				accessUser = WFRAccessUser.DEFAULT_USER;
			}
			accessData.setUser(accessUser);
			wfrData.setUser(accessUser);
		}
		catch (Exception e) {
			if (accessData != null && serialChecked) {
				accessData.close();
			}
			throw e;
		}
		finally {
			DBConnection.close(rsUser);
			DBConnection.close(rsSystem);
			// A separate access connection is closed even on success; only wfrData, the object
			// returned, stays open.
			if (accessData != null && accessData != wfrData && serialChecked) {
				accessData.close(null, false);
			}
		}
		return wfrData;
	}

	/**
	 * Discards any output written during logon and runs without a request or interface.
	 */
	public WFRData logon(String user, String password, String dataConnection, boolean checkPassword, String remoteHost,
			String remoteAddress) throws Exception {
		return logon(user, password, dataConnection, checkPassword, remoteHost, remoteAddress, false,
				new PrintWriter(new StringWriter()), null, null);
	}

	protected abstract void createSystemProperties() throws Exception ;

	protected abstract List<WFRMenu> createSystemMenus(DBConnection db) throws Exception ;

	protected abstract List<WFRForm> createFormList() throws Exception ;
	protected boolean editable;
	public boolean isEditable() {
		return editable;
	}
	protected abstract List<WebrunProperties> createSystemDataDictionary() throws Exception ;
	protected abstract List<WebrunProperties> createSystemDataTypes() throws Exception ;


	/**
	 * Reads the version, description, images and license SQL from the properties, then validates
	 * the passport. A passport counts as free when one of the sums computed by passportCalculate
	 * equals extractPassword of the stored check. The type constant decides which sums are tried.
	 * Failures to convert the version are ignored, and the default dbVersion is kept.
	 */
	protected void loadSystem(
			WebrunProperties properties) throws Exception { 

		try {
			if (properties.getString(a.a("")) != null) {
				dbVersion = Functions.convertVersion(properties.getString(a.a("")));
			}
		}
		catch (Exception e) {
		}
		logger.info("", code, a.a("") + properties.getString(a.a("")) + a.a(""));

		this.description = properties.getString(a.a(""));
		this.resume = properties.getString(a.a(""));
		this.image = new WFRImage(this, db, properties.getInt(a.a("")));		
		this.iconImage = new WFRImage(this, db, properties.getInt(a.a("")));
		SQLLimitDate = properties.getString(a.a(""));
		SQLEntityData = properties.getString(a.a(""));
		SQLInfoData = "";
		SQLInfoData = properties.getString(a.a(""), true);
		check = properties.getString(a.a("")); 
		// A 25-character check in the first two branches skips the version error and falls through
		// to the entity SQL path. If no branch sets freePassport, checkVersion stays true and
		// loading stops with ERROR_INVALID_VERSION.
		boolean checkVersion = true;
		if (WEBRUN_TYPE.equals(LEGACY)) {
			if (check.length() == 24) {
				freePassport = passportCalculate(LEGACY, realCode, description, resume) == extractPassword(check);
				if (!freePassport) {
					freePassport = passportCalculate(STANDARD, realCode, description, resume) == extractPassword(check);
				}
			}
			else if (check.length() == 25) {
				freePassport = false;
				checkVersion = false;
			}
		}
		else if (WEBRUN_TYPE.equals(PROFESSIONAL)) {
			if (check.length() == 24) {
				freePassport = passportCalculate(LEGACY, realCode, description, resume) == extractPassword(check);
				if (!freePassport) {
					freePassport = passportCalculate(STANDARD, realCode, description, resume) == extractPassword(check);
				}
				if (!freePassport) {
					freePassport = passportCalculate(ENTERPRISE, realCode, description, resume) == extractPassword(check);
				}
				if (!freePassport) {
					freePassport = passportCalculate(EXTREME, realCode, description, resume) == extractPassword(check);
				}
			}
			else if (check.length() == 25) {
				freePassport = false;
				checkVersion = false;
			}
		}
		else if (WEBRUN_TYPE.equals(EXTREME)) {
			freePassport = passportCalculate(LEGACY, realCode, description, resume) == extractPassword(check);
			if (!freePassport) {
				freePassport = passportCalculate(EXTREME, realCode, description, resume) == extractPassword(check);
			}
		}
		else if (WEBRUN_TYPE.equals(ENTERPRISE)) {
			freePassport = passportCalculate(ENTERPRISE, realCode, description, resume) == extractPassword(check);
		}
		if (!freePassport && checkVersion) {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "");				
		}
		else if (!freePassport) {
			// Both SQL strings must exceed three characters after trimming. When both carry the
			// three-character marker, the text after it is Base64-decoded and passed through
			// xorDecrypt before use.
			if (SQLEntityData == null || SQLEntityData.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);				
			}
			if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3) {
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);								
			}
			if ( isSignatured(SQLEntityData) && isSignatured(SQLLimitDate)) {
				SQLEntityData = Functions.xorDecrypt(com.oreilly.servlet.Base64Decoder.decode(SQLEntityData.substring(3)));
				SQLLimitDate = Functions.xorDecrypt(com.oreilly.servlet.Base64Decoder.decode(SQLLimitDate.substring(3)));
			}
			ResultSet rs = null;
			try {
				// The first column of the first row gives the entity name and the entity field
				// name; the entity table is the main table of the same SQL.
				rs = db.getResultSet(SQLEntityData);
				if (rs.next()) {
					entityName = rs.getString(1);
					this.entityField = rs.getMetaData().getColumnName(1);
				}
				this.entityTable = WFRData.getMainTable(SQLEntityData);
			}
			finally {
			    DBConnection.close(rs);
			}
		}
		// Forms and menus are built only after the passport checks have passed.
		createForms(createFormList());
		
		menus = createSystemMenus(db);

		logger.info("", code, a.a("") + properties.getString(a.a("")) + a.a(""));


	}
	/**
	 * True when the value has at least three characters and its first three equal the marker.
	 */
	private boolean isSignatured(String value) {
		return value.length() >= 3 && value.substring(0, 3).equals(a.a(""));
	}
	public String getEntityName() throws Exception {
		return this.entityName;
	}
	/**
	 * Reads the entity value stored for this system on the given connection. A marked value is
	 * decoded into SQL and run, and its first column becomes the name. With no row, a null or an
	 * empty value, the name cached by loadSystem is returned.
	 */
	public String getEntityName(WFRData wfrData) throws Exception {
		if (wfrData != null) {
			DBConnection connection = wfrData.connection();
			ResultSet rs = null;
			try {
				String name;
				rs = connection.getResultSetParameterized(a.a(""), realCode);
				if (rs.next() && (name = rs.getString(a.a(""))) != null && name.length() > 0) {
					if (isSignatured(name)) {
						String sql = Functions.xorDecrypt(Base64Decoder.decode(name.substring(3)));
						ResultSet rsName = null;
						try {
							rsName = connection.getResultSet(sql);
							if (rsName.next()) {
								name = rsName.getString(1);
							}
						}
						finally {
							DBConnection.close(rsName);
						}
					}
					return name;
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
		return getEntityName();
	}
	public void loadDataDictonary() throws Exception {
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
	}

	/**
	 * An explicit advanced property overrides; otherwise a system without a free passport counts
	 * as legacy.
	 */
	public boolean isLegacy() {
		if (getAdvancedProperty(a.a("")).length() > 0) {
			return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}
		return !freePassport;
	}
	public boolean hasEmbeddedReports() {
		return hasEmbeddedReports;
	}
	public Map<String, WFRForm> getForms() {
		return forms;
	}

	/**
	 * HashMap.clone is shallow, so the copy shares the form objects but can be modified without
	 * affecting the stored map.
	 */
	public Map<String, WFRForm> getFormsClone() {
		return (Map<String, WFRForm>) forms.clone();
	}

	public static WFRSystem getInstance(WFREFile wfreSystem) throws Exception {
		return getInstance(wfreSystem, false, false);
	}
	/**
	 * Picks the system class in this order: a database system when requested, then a generated
	 * class found by WebrunClassLoader, then a compiled class in the class folder, then a
	 * command-line system when the file parameter is true. Otherwise a database system. Generated
	 * classes must have a public constructor taking WFREFile.
	 */
	public static WFRSystem getInstance(WFREFile wfreSystem, boolean loadCodeAsDB, boolean configurationScreen) throws Exception {
		
		try {
			if (loadCodeAsDB) {
				return new WFRDBSystem(wfreSystem, configurationScreen);
			} 
			else {
				if (WebrunClassLoader.classFileExists(a.a("") + wfreSystem.getCode().toLowerCase() + a.a("")
						+ wfreSystem.getRealCode().toUpperCase() + a.a(""))) {
					Class<?> clazz = WebrunClassLoader.forName(a.a("") + wfreSystem.getCode().toLowerCase() + a.a("")
							+ wfreSystem.getRealCode().toUpperCase() + a.a(""));
					Constructor<?> constructor = clazz.getConstructor(WFREFile.class);
					return (WFRSystem) constructor.newInstance(wfreSystem);
				}	
				else if (new File(Functions.classFolder() + a.a("") + wfreSystem.getCode().toLowerCase()
						+ File.separatorChar + wfreSystem.getRealCode().toUpperCase() + a.a("")).exists()) {
					Class<?> clazz = Class.forName(a.a("") + wfreSystem.getCode().toLowerCase() + a.a("")
							+ wfreSystem.getRealCode().toUpperCase() + a.a(""));
					Constructor<?> constructor = clazz.getConstructor(WFREFile.class);
					return (WFRSystem) constructor.newInstance(wfreSystem);
				}
				else if (Functions.stringToBoolean(wfreSystem.getParameter(a.a("")))) {
					return new CommandLineSystem(wfreSystem);
				}
				else {
					return new WFRDBSystem(wfreSystem, configurationScreen);
				}
			}
		}
		catch (Exception e) {
			// Reflection wraps constructor failures in InvocationTargetException; unwrapping it
			// lets callers see the exception thrown by the system's own create.
			if (e instanceof InvocationTargetException && e.getCause() != null && e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}


	public abstract void reloadForm(String formDBCode, DBConnection db) throws Exception;

	public abstract void reloadReport(String reportDBCode) throws Exception;

	/**
	 * Removes one earlier occurrence of both the code and the GUID before appending them, so
	 * repeated calls leave the list the same length.
	 */
	public synchronized void setFormAsExternal(WFRForm form) {
		externalForms.remove(form.getCodeStr());
		externalForms.remove(form.getGuid());
		externalForms.add(form.getCodeStr());
		externalForms.add(form.getGuid());
	}

	public String getDescription() {
		return Functions.translate(description, (String)null, applicationResources);
	}

	public List<String> getExternalForms() {
		return externalForms;
	}

	public List<String> getExternalReports() {
		return externalReports;
	}

	public List<String> getExternalRules() {
		return externalRules;
	}

	public List<String> getWebRules() {
		return webRules;
	}
	
	public String getFolderSettingsCode() {
		// The folder name is the code followed by a suffix; close uses it to find connection
		// files.
		return this.code + a.a("");
	}

	/**
	 * Tries the code map, then the GUID map, then asks the subclass to load the form; loadForm's
	 * result is not stored here.
	 */
	public WFRForm getForm(String guidForm, DBConnection db) throws Exception {
		WFRForm form = null;
		if ((form = forms.get(guidForm)) == null && (form = formsByGuid.get(guidForm)) == null) {
			form = loadForm(db, guidForm);
		}
		return form;
	}

	public WFRForm getFormByGuid(String guidForm) {
		return formsByGuid.get(guidForm);
	}

	public abstract WFRReport getReport(String guidReport, DBConnection db) throws Exception ;

	protected abstract WFRForm loadForm(DBConnection db, String guidForm) throws Exception;

	/**
	 * Math.abs of the hash code; a hash equal to Integer.MIN_VALUE stays negative, because its
	 * opposite does not fit in an int.
	 */
	public int getGuidCode(String guid) {
		return Math.abs(guid.hashCode()); 
	}
	/**
	 * Reset to true and then set from the serial rule in the private checkSerial.
	 */
	public boolean serialVerify = true;


	/**
	 * Sums the character codes of the upper-cased value. For a 24-character value, indices 5, 11,
	 * 17 and 23 are skipped, so 20 characters count. Any other length counts every character: "AB"
	 * gives 65 + 66 = 131.
	 */
	public static int extractPassword(String valor) {	

		valor = valor.toUpperCase();
		int ret = 0;
		for(int i=0; i < valor.length();i++) {
			if (valor.length() == 24) {
				if (i == 5 || i ==11 || i==17 || i==23) ;
				else {
					ret += valor.charAt(i);
				}
			}
			else {
				ret += valor.charAt(i);
			}
		}
		return ret;
	}

	/**
	 * Trims the inputs and converts lone newlines in resume to CRLF unless resume contains the
	 * marker. Each type branch builds a 20-character string from five-character MD5 slices, and
	 * the result is the character sum from extractPassword. A type matching no branch leaves an
	 * empty string and returns 0. A code shorter than three characters raises
	 * ERROR_INVALID_VERSION.
	 */
	public static int passportCalculate(String _tipo, String _codigo, String _descricao, String resume) throws WFRException {
		a.a("");
		if (_codigo!=null) {
			_codigo = _codigo.trim();
		}
		if (_descricao!=null) {
			_descricao = _descricao.trim();
		}
		if (resume!=null) {
			if (!resume.contains(a.a(""))) {
				if (resume.contains("\n")) {
					resume = resume.replaceAll("\n", "\r\n");
				}
			}
			resume = resume.trim();
		}
		if (_codigo==null) {
			_codigo="";
		}
		String senha = "";
		if (_codigo.length()>=3) {
			if (_tipo.equals(EXTREME)) {
				String senhaAux = "";
				String senhaAux2 = "";
				senhaAux2 = Functions.MD5AsString(Functions.MD5AsString(_tipo+_codigo+resume, a.a(""))+Functions.invert(_descricao+resume), a.a(""));
				for (int i = 1; i < 4; i++) {
					String hash = Functions.MD5AsString(senhaAux2.substring(senhaAux2.length() - (2*i))+(Functions.invert(_codigo+_descricao+_tipo)), a.a(""));
					senhaAux += hash.substring(6, 11);
				}
				senhaAux2 = Functions.MD5AsString(senhaAux+(Functions.invert(_codigo+_descricao))+Functions.invert(_tipo+_descricao)+Functions.invert(_codigo+_tipo)+ String.valueOf((resume.length() * 1024)), a.a("")).substring(6, 11);
				senha = senhaAux + senhaAux2;
				// The extreme variant swaps the two 10-character halves and reverses each, so the
				// string stays 20 characters long.
				senha = Functions.invert(senha.substring(senha.length()/2, senha.length()))+Functions.invert(senha.substring(0, senha.length()/2));
			}
			if (_tipo.equals(LEGACY)) {
				String senhaAux = "";
				String senhaAux2 = "";
				for (int i = 0; i < 3; i++) {
					senhaAux2 = Functions.MD5AsString(String.valueOf(_codigo.charAt(i)), a.a(""));
					senhaAux += senhaAux2.substring(0, 5);
				}
				senhaAux2 = Functions.MD5AsString(senhaAux, a.a("")).substring(0, 5);
				senha = senhaAux + senhaAux2;
			}
			if (_tipo.equals(STANDARD)) {
				String senhaAux = "";
				String senhaAux2 = "";
				senhaAux2 = Functions.MD5AsString(Functions.MD5AsString(_codigo+_descricao+_tipo, a.a(""))+Functions.invert(resume), a.a(""));
				for (int i = 1; i < 4; i++) {
					String hash = Functions.MD5AsString(senhaAux2.substring(senhaAux2.length() - (2*i))+Functions.invert(_codigo), a.a(""));
					senhaAux += hash.substring(0, 5);
				}
				senhaAux2 = Functions.MD5AsString(senhaAux+Functions.invert(_tipo)+Functions.invert(_codigo)+ String.valueOf((resume.length() * 1024)), a.a("")).substring(0, 5);
				senha = senhaAux + senhaAux2;
			}
			if (_tipo.equals(ENTERPRISE)) {
				String senhaAux = "";
				String senhaAux2 = "";
				for (int i = 0; i < 3; i++) {
					senhaAux2 = Functions.MD5AsString(String.valueOf(_codigo.charAt(i))+(Functions.invert(_descricao)+resume+String.valueOf((_descricao.length() * 3142))), a.a(""));
					// Each new slice is prepended here, so the three slices end up in reverse
					// order of the code characters.
					senhaAux = senhaAux2.substring(0, 5)+senhaAux;
				}
				senhaAux2 = Functions.MD5AsString(senhaAux+(Functions.MD5AsString(senhaAux+Functions.invert(resume)+_tipo)), a.a("")).substring(0, 5);
				senha = senhaAux + senhaAux2;
			}
			if (_tipo.equals(PROFESSIONAL)) {
				String senhaAux = "";
				String senhaAux2 = Functions.MD5AsString(Functions.invert(_codigo), a.a(""));
				senhaAux2 += Functions.MD5AsString(Functions.invert(resume)+Functions.invert(_descricao),a.a(""));
				senhaAux2 = Functions.MD5AsString(senhaAux2+_codigo, a.a("")).toUpperCase();
				for (int i = 0; i < 3; i++) {
					String hash = Functions.MD5AsString(senhaAux2.substring(i)+_codigo, a.a(""));
					senhaAux += hash.substring(0, 5);
				}
				senhaAux2 = Functions.MD5AsString(senhaAux, a.a("")).substring(0, 5);
				senha = senhaAux + senhaAux2;
			}
			return WFRSystem.extractPassword(senha);

		}
		else {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "");
		}
	}


	@Override
	public abstract List<WFRAction> getActions(String guidAction);
	@Override
	public abstract Map<String, List<WFRAction>> getAllActions();

	public List<WFRMenu> getMenus() {
		return menus;
	}
	public String getCode() {
		return code;
	}
	public String getRealCode() {
		return realCode;
	}

	public WFREFile getFile() {
		return file;
	}

	public ApplicationResources getApplicationResources() {
		return applicationResources;
	}

	public WFRRuleJSSystemManager getJSManager() {
		return jsManager;
	}

	public WFRRuleManager getRuleManager() {
		return ruleManager;
	}

	public void setMakerFlowComponents(MakerFlowComponents makerFlowComponents) {
		this.makerFlowComponents = makerFlowComponents;
	}


	public boolean formIsLoaded(String guidForm) throws Exception {
		return forms.containsKey(guidForm) || formsByGuid.containsKey(guidForm); 
	}


	/**
	 * Numeric names are looked up by database code in reports, other names in reportsByName. Menu
	 * reports report their own load state, and any other stored entry counts as loaded when
	 * non-null.
	 */
	public boolean reportIsLoaded(String guidReport) throws Exception {
		boolean isLoaded = reports.containsKey(guidReport) || reportsByName.containsKey(guidReport); 
		if (isLoaded) {
			Object report = null;
			if (Functions.isNumeric(guidReport)) {
				report = reports.get(guidReport);
			}
			else {
				report = reportsByName.get(guidReport);
			}
			if (report instanceof WFRMenuReport) {
				return ((WFRMenuReport) report).isLoaded();				
			}
			else {
				return report != null;
			}
		}
		else {
			return isLoaded;
		}
	}
	public DBMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Opens the main connection and prepares the metadata cache. For code generation, the cache is
	 * written into a freshly cleaned folder under the configuration directory. Otherwise it is
	 * read from the class folder, but only when the system is not reloadable. Subconnections are
	 * created and saved to a file, and their names kept.
	 */
	private void createConnection() throws Exception {
		db = DBConnection.createConnection(file);

		db.setSaveMetadataCache(isForCodeGeneration());
		db.setUseMetadataCache(!isReloadable());
		if(isForCodeGeneration()) {
			String metadataCacheFolder = WFRConfig.dir() + File.separatorChar + a.a("") + file.getCode().toLowerCase();
			Functions.cleanPath(new File(metadataCacheFolder));
			db.setMetadataCacheFolder(metadataCacheFolder);
		}
		else {
			db.setMetadataCacheFolder(
					Functions.classFolder() + File.separatorChar + a.a("") + file.getCode().toLowerCase() +
					File.separatorChar + a.a(""));
		}
		createSystemProperties();

		db.createSubconnections(this);
		this.subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + getCode() + a.a("") );
		this.subConnectionsName = new ArrayList<String>(db.getSubConnections().keySet());
		config = WFRConfig.database();
		database = DBConnection.convert(file).getDBType();	
		// The capture server defaults to the database server when unset. The port stays 9192 when
		// the configured value is not an integer.
		String cap_server = WFRConfig.config().get(a.a(""), a.a(""));
		String cap_port = WFRConfig.config().get(a.a(""), a.a(""));
		if (cap_server.length() == 0) {
			cap_server = db.getServer().trim();
		}		
		Integer cap_port_int = 9192;
		try {
			cap_port_int = new Integer(cap_port);
		}
		catch (Exception e) {
		}
		cap = new WFRDigitalCapture(cap_server, cap_port_int);
		metadata = db.getMetaData();
	}

	/**
	 * Keys in defaults are upper-cased table-plus-field strings built by loadDefaults, so the name
	 * is trimmed and upper-cased before lookup.
	 */
	public WFRField getField(String fieldName) {
		return defaults.get(fieldName.trim().toUpperCase());
	}
	/**
	 * Splits an alias prefix off the field name and keeps it as the start of the key. It tries the
	 * table-qualified key first, and falls back to the key without a table when there is no table
	 * or no match.
	 */
	public WFRField getField(String tableName, String firstFieldName, String complement) {
		WFRField field = null;
		String aliasTable = "";
		if (firstFieldName != null && firstFieldName.contains("")) {
			int sep = firstFieldName.indexOf("");
			aliasTable = firstFieldName.substring(0, sep + 1);
			firstFieldName = firstFieldName.substring(sep + 1);
		}
		if (tableName != null && tableName.length() > 0) {
			field = defaults.get(((aliasTable + tableName + a.a("") + firstFieldName + a.a("") + complement).toUpperCase()));
			if (field != null) {
				return field;
			}		
		}		
		field = defaults.get(((aliasTable + firstFieldName + a.a("") + complement).toUpperCase()));
		return field;
	}

	public WFRField getField(String firstFieldName, String complement) {
		return getField(null, firstFieldName, complement);
	}
	/**
	 * Registers each form by code and by GUID; a later form with the same code or GUID replaces
	 * the earlier one.
	 */
	private void createForms(List<WFRForm> forms) throws Exception {

		for (WFRForm form:forms) {  
			this.forms.put(form.getCodeStr(), form);												
			this.formsByGuid.put(form.getGuid(), form);												
		}
	}
	/**
	 * A form whose code is already registered is ignored, so the first registration wins and no
	 * GUID entry is added for the duplicate.
	 */
	public void addForm(WFRForm form) {
		if (!forms.containsKey(form.getCodeStr())) {
			forms.put(form.getCodeStr(), form);												
			formsByGuid.put(form.getGuid(), form);  	
		}
	}
	/**
	 * Stores the form under its numeric code only, replacing any previous entry and adding nothing
	 * to formsByGuid.
	 */
	public void addForm(WFRForm form, WFRMenuItem menuItem) {
		forms.put(String.valueOf(form.getCode()), form);  	
	}

	/**
	 * Keyed by database code, the key reportIsLoaded uses for numeric names.
	 */
	public void addReport(WFRMenuReport menuItem) throws Exception {
		reports.put(String.valueOf(menuItem.getDBCode()), menuItem);  	
	}	
	@Override
	public abstract WFRForm getForm();

	public void endReload() {
		reloading = false;
	}

	/**
	 * Stores a new serial key and entity name in a single transaction on a fresh connection. The
	 * key is updated for realCode, and the entity value in the table and field found by
	 * loadSystem. A database failure is logged and rolled back, not rethrown. The cached values
	 * change only when no extra connections exist or the advanced property is true. checkSerial
	 * reads the database under the opposite condition.
	 */
	public void setSerial(HttpServletRequest request, String entityName, String serialKey) throws Exception {
		WFRData wfrData = WFRData.class.cast(request.getSession().getAttribute(""));
		DBConnection db = null;
		try {
			if (wfrData == null) {
				db = HTMLInterface.getInstance(request, code).getData().connection().getNewDBConnection(); 	
			} else {
				db = wfrData.connection().getNewDBConnection();
			}
			WFRSerial wfrSerial = new WFRSerial();
			wfrSerial.setNomeEntidade(entityName);
			wfrSerial.setCodigoSistema(realCode);
			wfrSerial.setChaveSerial(serialKey);
			db.startTransaction();
			PreparedStatement ps = null;
			try {
				try {
					ps = db.getPreparedStatement(a.a(""));
					ps.setString(1, serialKey);
					ps.setString(2, realCode);
					ps.execute();
				}
				finally {
				    DBConnection.close(ps);				
				}
				ps = null;
				try {
					ps = db.getPreparedStatement(a.a("") + entityTable + a.a("") + entityField + a.a(""));
					ps.setString(1, entityName);
					ps.execute();
				}
				finally {
				    DBConnection.close(ps);				
				}
				db.commitTransaction();
			}
			catch (Exception e) {
				logger.error("", getCode(), e);
				db.rollbackTransaction();
			}
			if (file.getConnections().size() > 0 && Functions.stringToBoolean(getAdvancedProperty(a.a("")))
					|| file.getConnections().size() == 0) {
				this.entityName = entityName;
				this.check = serialKey;
			}
			request.getSession().removeAttribute("");
		}
		finally {
			// The fresh connection is closed in every case, including after a rolled-back update.
			DBConnection.closeObject(db);
		}
	}

	/**
	 * Looks the variable up in the configuration section for this database type.
	 */
	public String getConfig(String variable) {
		return config.get(database, variable); 
	}

	@Override
	public abstract String getProperty(ComponentProperty property);

	/**
	 * Uses containsKey, so a key stored with a null value returns null rather than the default.
	 */
	public String getAdvancedProperty(String variable, String defaultValue) {
		if (advancedProperties.containsKey(variable)) {
			return advancedProperties.get(variable);
		}
		else {
			return defaultValue;
		}
	}
	public String getAdvancedProperty(String variable) {
		if (advancedProperties.containsKey(variable)) {
			return advancedProperties.get(variable);
		}
		else {
			return "";
		}
	}
	/**
	 * Rebuilds the type and field maps from scratch. Types are keyed by their trimmed code and by
	 * trimmed name, with a null name stored under "". Fields get the type whose code they
	 * reference, or null, and are keyed by upper-cased table and field joined by the separator.
	 */
	public void loadDefaults(List<WebrunProperties> dataTypes, List<WebrunProperties> defaults) throws Exception {
		logger.info("", code, a.a(""));
		this.defaults = new HashMap<String, WFRField>();
		this.dataTypes = new HashMap<String, WFRDataType>();
		dataTypesByName = new HashMap<String,WFRDataType>();
		for (WebrunProperties property:dataTypes) {
			WFRDataType type = new WFRDataType(property.getInt(a.a("")), 
					property.getString(a.a("")), 
					property.getString(a.a("")), 
					property.getString(a.a("")), this);
			this.dataTypes.put(property.getString(a.a("")).trim(), type);
			this.dataTypesByName.put(
					property.getString(a.a("")) != null ? property.getString(a.a("")).trim() : "", type);
		}
		for (WebrunProperties property:defaults) {
			WFRDataType type = null;
			if (property.getString(a.a("")) != null) {
				type = this.dataTypes.get(property.getString(a.a("")).trim());
			}
			WFRField field = new WFRField(this, property.getString(a.a("")), 
					property.getString(a.a("")), property.getString(a.a("")),  
					property.getString(a.a("")),  type);
			this.defaults.put((field.getTable().trim() + a.a("") + field.getField().trim()).toUpperCase(), field);
		}
	}

	public Map<String, WFRDataType> getAllDataTypes() {
		return dataTypes;
	}

	public Map<String, WFRDataType> getAllDataTypesByName() {
		return dataTypesByName;
	}

	public Map<String, WFRField> getAllFields() {
		return defaults;
	}


	public boolean isDbAuthentication() {
		return dbAuthentication;
	}
	public boolean isUploadAllowedOnExternalForm() {
		return uploadAllowedOnExternalForm;
	}
	public String getSQLEntityData() {
		return SQLEntityData;
	}
	/**
	 * Prefers the named subconnection. Without extra connections the given connection is reused.
	 * In every other case, including a null connection, a new connection is flagged temporary so
	 * closeTempConnection can release it.
	 */
	public DBConnection getFRConnection(DBConnection connection) throws Exception {
		if (connection != null && connection.existsSubconnection(a.a(""))) {
			return connection.getSubconnection(a.a(""));
		}
		if (connection != null && file.getConnections().size() <= 0) {
			return connection;
		}
		DBConnection newConnection = getNewDBConnection();
		newConnection.setTempConnection(true);
		return newConnection;
	}
	/**
	 * Same order as getFRConnection, but the given connection is also reused when the advanced
	 * property is not true.
	 */
	public DBConnection getAccessConnection(DBConnection connection) throws Exception {
		if (connection != null && connection.existsSubconnection(a.a(""))) {
			return connection.getSubconnection(a.a(""));
		}
		if (connection != null && (file.getConnections().size() <= 0
				|| !Functions.stringToBoolean(getAdvancedProperty(a.a(""))))) {
			return connection;
		}
		DBConnection newConnection = getNewDBConnection();
		newConnection.setTempConnection(true);
		return newConnection;
	}

	public Object getSystemConstant(DBConnection ldb, HTMLInterface htmlInterface, String constantName) throws Exception {
		return getSystemConstant(ldb, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), constantName, null);
	}

	public Object getSystemConstant(DBConnection ldb, HTMLInterface htmlInterface, String constantName, HttpServletRequest request) throws Exception {
		return getSystemConstant(ldb, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), constantName, request);
	}

	public Object getSystemConstant(DBConnection ldb, WFRData wfrData, boolean developmentMode, String constantName) throws Exception {
		return getSystemConstant(ldb, wfrData, developmentMode, constantName, null);
	}

	public List<String> getWebServicesRules() {
		return webServicesRules;
	}
	/**
	 * Decodes each element's Base64 text and writes it under the configuration directory at the
	 * image path built from the code and the element's attribute. The first failure stops the
	 * remaining images and is logged.
	 */
	public void createImagesFromFile(List<Element> images) {
		if (images != null) {
			try {
				Iterator it = images.iterator();
				while (it.hasNext()) {
					Element element = (Element) it.next(); 
					String nomeImagem = WFRImage.getImagePath(code, element.getAttribute(a.a("")).getValue());
					byte[] bytes = Functions.getFromBase64(element.getText());
					Functions.saveBytesToFile(bytes, WFRConfig.dir() + File.separatorChar + nomeImagem);
				}
			}
			catch (Exception e) {
				logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
			}
		}
	}

	/**
	 * Each selected node becomes an XML form, added only if its code is new and optionally marked
	 * external. Parse or build errors are logged rather than thrown, unlike the list variant
	 * below.
	 */
	protected void createXMLForms(String fileName, boolean external) throws Exception {
		try {
			Document doc = Functions.parseXML(fileName, null, false);
			List<?> formNodes = XPath.newInstance(a.a("")).selectNodes(doc);
			if (formNodes != null) {
				for (Object node : formNodes) {
					Element element = (Element) node;
					WFRForm form = new WFRXMLForm(this, db, element);
					addForm(form);
					if (external) {
						setFormAsExternal(form);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	protected void createXMLForms(List<Element> formElements, boolean external) throws Exception {
		if (formElements != null) {
			for (Element element : formElements) {
				WFRForm form = new WFRXMLForm(this, db, element, true);
				addForm(form);
				if (external) {
					setFormAsExternal(form);
				}
			}
		}
	}

	protected void createXMLForms(File file, boolean external) throws Exception {
		createXMLForms(file.getCanonicalPath(), external);
	}

	/**
	 * Creates the external list when absent, so codes can be recorded. Every selected rule goes to
	 * the server rule manager. Errors are logged, and rules processed before a failure stay
	 * registered.
	 */
	protected void createXMLRules(String fileName, boolean external) throws Exception {
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}
		try {
			Document doc = Functions.parseXML(fileName, null, false);
			List<?> ruleNodes = XPath.newInstance(a.a("")).selectNodes(doc);
			if (ruleNodes != null) {
				for (Object node : ruleNodes) {
					Element element = (Element) node;
					ruleManager.createFromXML(db, element);
					if (external) {
						XPath xpath = XPath.newInstance(a.a(""));
						String ruleCode = ((Element) xpath.selectSingleNode(element)).getTextTrim();
						externalRules.add(ruleCode);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	protected void createXMLRules(File file, boolean external) throws Exception {
		createXMLRules(file.getCanonicalPath(), external);
	}

	/**
	 * Elements with type 1 are collected for the JavaScript manager and are not recorded as
	 * external. Every other element is recorded as external when requested. The JavaScript manager
	 * is called even with an empty collection, and errors, including a non-numeric type, are
	 * logged.
	 */
	protected void createJSXMLRulesFromFile(String fileName, boolean external) throws Exception {
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}
		try {
			Document doc = Functions.parseXML(fileName, null, false);
			XPath xpath = XPath.newInstance(a.a(""));
			List<?> ruleNodes = xpath.selectNodes(doc);
			List<Element> jsRules = new ArrayList<Element>();
			if (ruleNodes != null) {
				for (Object node : ruleNodes) {
					Element element = (Element) node;
					xpath = XPath.newInstance(a.a(""));
					Element typeElement = (Element) xpath.selectSingleNode(element);
					if (typeElement != null && Integer.parseInt(typeElement.getTextTrim()) == 1) {
						jsRules.add(element);
						continue;
					}
					if (external) {
						xpath = XPath.newInstance(a.a(""));
						String ruleCode = ((Element) xpath.selectSingleNode(element)).getTextTrim();
						externalRules.add(ruleCode);
					}
				}
				jsManager.createFromXML(jsRules);
			}
		}
		catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	/**
	 * Unlike the file variant, only type 1 elements are handled here, recorded as external when
	 * requested. The JavaScript manager is called only when some were found. Exceptions propagate
	 * to the caller.
	 */
	protected void createJSXMLRulesFromFileList(List<Element> ruleFiles, boolean external) throws Exception {
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}
		XPath xpath = null;
		List<Element> jsRules = new ArrayList<Element>();
		if (ruleFiles != null) {
			for (Element root : ruleFiles) {
				xpath = XPath.newInstance(a.a(""));
				for (Object node : xpath.selectNodes(root)) {
					Element element = (Element) node;
					xpath = XPath.newInstance(a.a(""));
					Element typeElement = (Element) xpath.selectSingleNode(element);
					if (typeElement != null && Integer.parseInt(typeElement.getTextTrim()) == 1) {
						jsRules.add(element);
						if (external) {
							xpath = XPath.newInstance(a.a(""));
							String ruleCode = ((Element) xpath.selectSingleNode(element)).getTextTrim();
							externalRules.add(ruleCode);
						}
					}
				}
			}
			if (jsRules.size() > 0) {
				jsManager.createFromXML(jsRules);
			}
		}
	}

	/**
	 * Only type 2 elements go to the server rule manager. A non-numeric type raises an exception,
	 * which is logged and ends the loop.
	 */
	protected void createServerXMLRules(List<Element> ruleElements, boolean external) {
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}
		try {
			if (ruleElements != null) {
				XPath xpath = null;
				for (Element element : ruleElements) {
					xpath = XPath.newInstance(a.a(""));
					Element typeElement = (Element) xpath.selectSingleNode(element);
					if (typeElement != null && Integer.parseInt(typeElement.getTextTrim()) == 2) {
						ruleManager.createFromXML(db, element);
						if (external) {
							xpath = XPath.newInstance(a.a(""));
							String ruleCode = ((Element) xpath.selectSingleNode(element)).getTextTrim();
							externalRules.add(ruleCode);
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, getResources()), e);
		}
	}

	/**
	 * Deletes files in the image folder whose names start with the prefix plus the code. When the
	 * code lacks the separator, names containing the separator are kept. When the code contains
	 * it, every matching name is removed. Deletion failures are ignored.
	 */
	protected void deleteImages() throws Exception {
		File[] images = new File(WFRConfig.dir() + a.a("")).listFiles();
		boolean noSeparator = code.indexOf(a.a("")) == -1;
		if (images != null) {
			for (File image : images) {
				if (image.getName().startsWith(a.a("") + code)
						&& (!noSeparator || noSeparator && image.getName().indexOf(a.a("")) == -1)) {
					try {
						image.delete();
					}
					catch (Exception e) {
					}
				}
			}
		}
	}

	public abstract void updateSubconection(Integer subConnectionID, String subConnectionName, WFREFile wfrFile, Boolean forRule) throws Exception;

	/**
	 * Checks the license dates. With extra connections and the property not true, the SQL and
	 * check are reloaded from the database and validated as in loadSystem. The last non-null check
	 * returned by the query wins. The system is expired when today is after the validity date
	 * derived from the key, or when any date from the limit SQL is after it. For example, a limit
	 * date one day past the validity date throws.
	 */
	public void checkSerial(DBConnection db) throws Exception {
		String entityName = this.entityName;
		String check = this.check;
		String sqlLimitData = this.SQLLimitDate;
		String sqlEntityData = this.SQLEntityData;
		ResultSet rs = null;
		if (file.getConnections().size() > 0 && !Functions.stringToBoolean(getAdvancedProperty(a.a("")))) {
			ResultSet rs2 = null;
			try {
				rs = db.getResultSetParameterized(a.a(""), realCode);
				if (rs.next()) {
					sqlEntityData = rs.getString(a.a(""));
					sqlLimitData = rs.getString(a.a(""));
					check = rs.getString(a.a(""));
				}
				if (sqlEntityData == null || sqlEntityData.trim().length() <= 3) {
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);				
				}
				if (sqlLimitData == null || sqlLimitData.trim().length() <= 3) {
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);								
				}
				if (isSignatured(sqlEntityData) && isSignatured(sqlLimitData))  {
					sqlEntityData = Functions.xorDecrypt(com.oreilly.servlet.Base64Decoder.decode(sqlEntityData.substring(3)));
					sqlLimitData = Functions.xorDecrypt(com.oreilly.servlet.Base64Decoder.decode(sqlLimitData.substring(3)));
				}	
				rs2 = db.getResultSet(sqlEntityData);
				if (rs2.next()) {
					entityName = rs2.getString(1);
				}
			}
			finally {
			    DBConnection.close(rs2, rs);
			}

		}

		WFRSerial wfrSerial = new WFRSerial();
		wfrSerial.setNomeEntidade(entityName);
		wfrSerial.setCodigoSistema(realCode);
		rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), realCode);
			while (rs.next()) {
				String tmpCheck = rs.getString(a.a(""));
				if (tmpCheck != null) {
					check = tmpCheck;
				}
			}
		}
		finally {
		    DBConnection.close(rs);
		}
		wfrSerial.setChaveSerial(check);

		Calendar c = Calendar.getInstance();
		java.util.Date dataAtual = c.getTime();
		java.util.Date dataValidade = wfrSerial.getDataValidade().getTime();

		int td = dataAtual.compareTo(dataValidade);
		if (td > 0) {
			throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED, entityName);
		} 
		rs = null;
		try {
			rs = db.getResultSet(sqlLimitData);
			while (rs.next()) {
				java.util.Date validadeSystema = rs.getDate(1);
				if (validadeSystema != null) {
					int th = validadeSystema.compareTo(dataValidade);
					if (th > 0) {
						throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED, entityName);
					}
				}
			}
		}
		finally {
		    DBConnection.close(rs);
		}
	}
	public long getDBVersion() {
		return dbVersion;
	}
	public boolean getFreePassport() {
		return freePassport;
	}
	public boolean isSecurityVersion1() {
		return "".equals(securityVersion);
	}
	public boolean isLiveUpdateActivated() {
		return isLiveUpdateActivated;
	}
	public boolean useGroupsDefaultPermission() {
		return useGroupsDefaultPermission;
	}
	public boolean ruleTypeIsWebFlow(String ruleType) {
		boolean value = false;
		if (ruleType != null && ruleType.trim().length() > 0) {
			value = webRules.contains(ruleType);
			if (!value) {
				value = Functions.stringToBoolean(advancedProperties.get(a.a("") + ruleType));
				if (!value) {
					value = Functions.stringToBoolean(advancedProperties.get(a.a("") + ruleType));
				}
			}
		}		
		return value;
	}	
	/**
	 * Always true in this class. It turns off metadata caching and enables database report
	 * loading, auto-deploy, compiling and rule preloading; subclasses can override it.
	 */
	public boolean isReloadable() {
		return true;
	}
	public boolean importAllJSScripts() {
		return importAllJSScripts;
	}
	public WFRImage getImage() {
		return image;
	}   
	public WFRImage getIconImage() {
		return iconImage;
	}
	public List<String> getSubConnectionsName() {
		return subConnectionsName;
	}
	/**
	 * Uses the driver-specific form file when it exists and falls back to the generic one. Each
	 * form is restricted to managers and given a base language before it is added. Any failure is
	 * logged, and forms added before it remain.
	 */
	protected void createAccessForms() {
		try {
			String ref = a.a(""); 
			XPath xpath = XPath.newInstance(ref);
			String resource = WFRConfig.dir() + a.a("") + db.getDriverName() + a.a("");
			if (!new File(resource).exists()) {
				resource = WFRConfig.dir() + a.a("");	
			}
			Document doc = Functions.parseXML(resource, null, false);
			List formNodes = xpath.selectNodes(doc);
			for (int i = 0; i < formNodes.size(); i++) {
				WFRForm form = new WFRXMLForm(this, db, (Element)formNodes.get(i));
				form.setOnlyManager(true);
				form.setProperty(ComponentProperty.IDIOMA_BASE, a.a(""));
				form.setProperty(ComponentProperty.SOMENTE_ADMINISTRADOR, "");	
				addForm(form);
			}
		}
		catch (Exception e) {
			logger.error("", code, e);
		}
	}  
	/**
	 * With a free passport, runs the first listener rule, if any, inside a transaction and stores
	 * its boolean in serialVerify. A rule failure is rolled back and reported as a
	 * WFRRuleException. A false result with a serial form writes that form's open command to out
	 * and throws, which stops logon. Without a free passport, the database expiry checks run
	 * instead.
	 */
	private void checkSerial(WFRData wfrData, PrintWriter out, HttpServletRequest request, boolean developmentMode, HTMLInterface htmlInterface) throws Exception {
		if (freePassport) {
			List<WFRAction> listeners = getActions(a.a(""));
			serialVerify = true;
			if (listeners != null && !listeners.isEmpty()) {
				String ruleGUID = listeners.get(0).getParam(a.a(""));
				try {
					WFRRuleClient ruleClient = new WFRRuleClient(this, wfrData, out, request);
					WFRFormData formData = new WFRFormData();
					WFRRule rule = ruleManager.getRuleClass(ruleGUID, ruleClient, wfrData.connection(), formData, developmentMode);
					wfrData.connection().startTransactionIfNecessary();
					Variant serialCheck = rule.execute();
					serialVerify = serialCheck.getBoolean();
					wfrData.connection().commitTransaction();
				}
				catch (Exception e) {
					logger.error("", code, a.a("") + ruleGUID + a.a(""), e);
					try { 
						if (wfrData != null) {
							wfrData.connection().rollbackTransaction();
						}
					}
					catch (Exception e2) {
						logger.error("", code, a.a("") + ruleGUID + a.a(""), e2);
					}
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_EXECUTION_ON_SERIAL_CHECK, ruleGUID);
				}
			}
			if (!serialVerify && serialForm != null) {
				HTMLForm form = new HTMLForm(htmlInterface, this, serialForm.getCodeStr(), 
						wfrData, out,
						true, true, request);				
				out.println("");
				out.println(form.getFormOpenCommand());
				out.println("");
				throw new WFRException(ExceptionMessage.INFO_SYSTEM_SERIAL_DEFINITION_TRY, getCode());
			}
		}
		else {
			checkSerial(wfrData.connection());		
		}
	}

	/**
	 * Picks the pattern by separator position. Index 4, a four-digit first part, uses the second
	 * pattern. Index 2 uses the first pattern. Any other position returns false. find() accepts a
	 * match anywhere in the value.
	 */
	public boolean isValidateDate(String value) {
		Pattern pattern = null;
		if (value.indexOf(a.a("")) != 4 && value.indexOf(a.a("")) != 4 && value.indexOf(a.a("")) != 4) {
			if (value.indexOf(a.a("")) == 2 || value.indexOf(a.a("")) == 2 || value.indexOf(a.a("")) == 2) {
				pattern = Pattern.compile(a.a(""));
			}
		}
		else {
			pattern = Pattern.compile(a.a(""));
		}
		if (pattern != null && pattern.matcher(value).find()) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses the format from the separator position, 2 or 4. A parse failure, or a position
	 * matching neither, is caught: the data connection is rolled back and null is returned.
	 */
	private Object parseDateInterbase(String value, WFRData wfrData) throws Exception {
		java.util.Date date = null;
		try {
			SimpleDateFormat format = null;
			value = value.replaceAll(a.a(""), a.a(""));
			value = value.replaceAll(a.a(""), a.a(""));
			if (value.indexOf(a.a("")) == 2) {
				if (value.indexOf("") < 0) {
					format = new SimpleDateFormat(a.a(""));
				}
				else {
					format = new SimpleDateFormat(a.a(""));
				}
			}
			else if (value.indexOf(a.a("")) == 4) {
				if (value.indexOf("") < 0) {
					format = new SimpleDateFormat(a.a(""));
				}
				else {
					format = new SimpleDateFormat(a.a(""));
				}
			}
			date = format.parse(value);
		}
		catch (Exception e) {
			wfrData.connection().rollbackTransaction();
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns the first column of the first row wrapped in fixed text. When the SQL is empty,
	 * fails or returns no row, the result is an empty string; failures are logged.
	 */
	public String getInfoData(DBConnection db) throws Exception {
		if (SQLInfoData.length() > 0) {
			String info = "";
			try {
				ResultSet rs = null;
				try {
					rs = db.getResultSet(SQLInfoData, 1);
					if (rs.next()) {
						info = a.a("") + rs.getString(1) + a.a("");
					}
				} finally {
				    DBConnection.close(rs);
				}
			} catch (Exception exception) {
				logger.error("", code, a.a(""),
						exception);
			}
			return info;
		}
		return "";
	}
	public String getSQLInfoData() {
		return SQLInfoData;
	}

	/**
	 * Matches names case-insensitively and falls back to the thread's current request when none is
	 * given. Prefixed names carry arguments in the pieces after the prefix. Unknown names, and
	 * component lookups without a request, return null.
	 */
	public Object getSystemConstant(DBConnection ldb, WFRData wfrData, boolean developmentMode, String constantName, HttpServletRequest request) throws Exception {
		if (request == null) {
			request = HTMLInterface.CURRENT_REQUEST.get();
		}
		Object result = null;
		if (constantName.equalsIgnoreCase(a.a(""))) {
			result = new Date(new java.util.Date().getTime());
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = new Timestamp(new java.util.Date().getTime());
		}
		else if (constantName.equalsIgnoreCase(a.a("")) || constantName.equalsIgnoreCase(a.a(""))
				|| constantName.equalsIgnoreCase(a.a(""))) {
			result = ldb.getAccessUser().getCode();
		}
		else if (constantName.equalsIgnoreCase(a.a("")) || constantName.equalsIgnoreCase(a.a(""))) {
			result = ldb.getAccessUser().getLogin();
		}
		else if (constantName.equalsIgnoreCase(a.a("")) || constantName.equalsIgnoreCase(a.a(""))) {
			result = ldb.getAccessUser().isRootManager() ? "" : "";
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = new Date(new java.util.Date().getTime());
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = new Date(new java.util.Date().getTime());
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			// The formatted date part is parsed to an Integer, so the result is numeric rather
			// than text.
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			result = Integer.parseInt(format.format(new java.util.Date()));
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			result = Integer.parseInt(format.format(new java.util.Date()));
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			result = Integer.parseInt(format.format(new java.util.Date()));
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = new RandomGUID().toString();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = wfrData.connection().getConnectionID();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = wfrData.connection().getConnectionGUID();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = wfrData.getHtmlInterface().getRemoteAddress();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = wfrData.getHtmlInterface().getRemoteHost();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			// Math.round of Math.random() times 9 gives a long from 0 to 9. For example, 0.96
			// times 9 is 8.64, which rounds to 9. The following branches widen the range to 99,
			// 999 and so on.
			result = Math.round(Math.random() * 9.0);
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = Math.round(Math.random() * 99.0);
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = Math.round(Math.random() * 999.0);
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = Math.round(Math.random() * 9999.0);
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = Math.round(Math.random() * 99999.0);
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = Math.round(Math.random() * 999999.0);
		}
		else if (constantName.equalsIgnoreCase(a.a("")) || constantName.equalsIgnoreCase(a.a(""))) {
			result = getRealCode();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = getDescription();
		}
		else if (constantName.equalsIgnoreCase(a.a(""))) {
			result = wfrData.getDataConnection();
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			String variable = constantName.split("")[1].trim();
			result = getConfig(variable);
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			String section = constantName.split("")[1].trim();
			String key = constantName.split("")[2].trim();
			result = WFRConfig.config().get(section, key);
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			String propertyName = constantName.split("")[1].trim();
			result = getProperty(ComponentProperty.getByDescription(propertyName));
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			String propertyName = constantName.split("")[1].trim();
			result = getAdvancedProperty(propertyName);
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			// The form ID is the first argument, and the remaining pieces are trimmed and rejoined
			// into the field name. The value comes from the current row of that form's result set,
			// and stays null when there is no data.
			String[] parts = constantName.split("");
			String formId = parts[1].trim();
			String fieldName = "";
			for (int i = 2; i < parts.length; i++) {
				if (fieldName.length() != 0) {
					fieldName = fieldName + a.a("");
				}
				fieldName = fieldName + parts[i].trim();
			}
			// A 32-character form GUID is expanded into its separated form
			if (!Functions.isNumeric(formId) && !formId.startsWith(a.a("")) && formId.length() == 32) {
				formId = a.a("") + formId.subSequence(0, 8) + a.a("") + formId.subSequence(8, 12) + a.a("")
						+ formId.subSequence(12, 16) + a.a("") + formId.subSequence(16, 20) + a.a("")
						+ formId.substring(20) + a.a("");
			}
			WFRForm form = getForm(formId, ldb);
			ResultSet rs = wfrData.getFormResultSet(form.getCodeStr());
			if (wfrData.hasData(rs)) {
				result = rs.getObject(fieldName);
			}
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			String attributeName = constantName.split("")[1].trim();
			Object attribute = request.getSession().getAttribute(attributeName);
			// Variant values are unwrapped. A date with any non-zero hour, minute or second
			// becomes a Timestamp, while a midnight date stays a plain date.
			if (attribute instanceof Variant) {
				result = ((Variant) attribute).getObject();
			}
			else {
				result = attribute;
			}
			if (result instanceof java.util.Date) {
				java.util.Date date = (java.util.Date) result;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0) {
					result = new Timestamp(date.getTime());
				}
			}
		}
		else if (constantName.toLowerCase().startsWith(a.a(""))) {
			// Runs the rule in its own transaction, with output discarded. Its date result is
			// converted the same way as session dates. Failures are rolled back and logged,
			// leaving a null result.
			String ruleGUID = constantName.split("")[1].trim();
			try {
				WFRRuleClient ruleClient = new WFRRuleClient(this, wfrData, new PrintWriter(new StringWriter()), request);
				WFRFormData formData = new WFRFormData();
				WFRRule rule = ruleManager.getRuleClass(ruleGUID, ruleClient, wfrData.connection(), formData, developmentMode);
				wfrData.connection().startTransactionIfNecessary();
				Variant ruleResult = rule.execute();
				wfrData.connection().commitTransaction();
				result = ruleResult.getObject();
				if (result instanceof java.util.Date) {
					java.util.Date date = (java.util.Date) result;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0) {
						result = new Timestamp(date.getTime());
					}
				}
			}
			catch (Exception e) {
				wfrData.connection().rollbackTransaction();
				logger.error("", code, a.a("") + ruleGUID + a.a(""), e);
			}
		}
		else if (constantName.toLowerCase().startsWith(a.a("")) && request != null) {
			// Finds the form from a request parameter and the component by name. The value is read
			// from the parameter for the component's code, or else from the first parameter whose
			// name ends with that code. Empty text gives null. For the matched driver, values that
			// look like dates are parsed into dates.
			String componentName = constantName.split("")[1].trim();
			WFRForm form = wfrData.getSystem().getForm(request.getParameter(a.a("")), wfrData.connection());
			WFRComponent component;
			if (form != null && (component = form.getComponentByName(componentName)) != null) {
				String parameterValue = request.getParameter(a.a("") + component.getCode());
				if (parameterValue == null) {
					Enumeration<?> names = request.getParameterNames();
					while (names.hasMoreElements() && parameterValue == null) {
						String name = (String) names.nextElement();
						if (name.endsWith(a.a("") + component.getCode())) {
							parameterValue = request.getParameter(name);
						}
					}
				}
				if (parameterValue != null && parameterValue.length() == 0) {
					result = null;
				}
				else if (ldb.getDriverName().equals("") && parameterValue != null && isValidateDate(parameterValue)) {
					result = parseDateInterbase(parameterValue, wfrData);
				}
				else {
					result = parameterValue;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the code so that logs and string concatenation show the system code.
	 */
	@Override
	public String toString() {
		return code;
	}
}
