/*
 * Keeps the static registry of system files found in the systems directory and of the systems
 * built from them, creating each system on its first request and caching it by code. Class loading
 * logs startup details, starts the temporary-file scheduler and a fixed-rate hot-deploy timer,
 * builds the i18n JavaScript bundle, checks the admin settings and reads component dependences
 * from configuration. Public entry points such as getWFR, systemsList and addWFRE first make sure
 * the scheduler and the file list exist. The file map, the sorted list and the loaded map are
 * shared across threads and changed under sync2 or the class lock. The hot-deploy task compares
 * the directory with the list to add, replace or remove entries.
 */
package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom.Element;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRLoader {
	/**
	 * Maps each code to its file. It is built once by createWFREList and set back to null by
	 * reloadAll, so the next access reads the directory again. Each file also has a second entry
	 * under a composite code.
	 */
	private static Map<String, WFREFile> wfre = null; //lista de arquivos wfre
	/**
	 * Holds the files of the map's primary entries and is sorted again after every add. hotDeploy
	 * compares the directory against it.
	 */
	private static List<WFREFile> systemsList = null; //lista de sistemas
	/**
	 * Cache of built systems by code. Entries are added in createSystem and replaced in
	 * reloadSystem.
	 */
	private static Map<String, WFR> loadedSystems = null; //Sistemas carregados
	/**
	 * Maps each component to its transitive dependences, with the component itself last. It is
	 * filled once at class load.
	 */
	private final static Map<String, List<String>> componentDependences = new HashMap<String, List<String>>(); //dependências entre os componentes lidos da configuração
	private static wfr.util.Logger logger = wfr.util.Logger.getLogger(WFRLoader.class);
	/**
	 * Appended to a composite code that is already taken, so repeated clashes give distinct keys.
	 * reloadAll resets it.
	 */
	private static int collisions = 0;
	/**
	 * Guards the double-checked creation of the scheduler and the hot-deploy timer.
	 */
	private static Object sync1 = new Object();
	/* hot deploy */
	private static Timer hotDeployTimer = new Timer(true);
	private static WFRScheduler scheduler = null;
	public static final ErrorMessagesManager errorMessagesManager = new ErrorMessagesManager();
	/**
	 * Hash of the directory listing seen by the previous hotDeploy pass. An unchanged hash skips
	 * all comparison work.
	 */
	private static long lastHash = 0;
	/**
	 * Guards the file map and the list while they are built, added to or removed from.
	 */
	private static Object sync2 = new Object();
	static {
		// Any exception is only logged, so class loading goes on but the later steps of this block
		// are skipped.
		try {
			logger.info("", "", unnamed.a.a(""));
			logger.info("", "", unnamed.a.a("") + Settings.CHARSET);
			logger.info("", "", unnamed.a.a("") + Settings.JRE);
			loadedSystems = new HashMap<String, WFR>();
			createScheduler();
			/* gera o unificado de textos javascript (i18n) */
			WFRRuleJSSystemManager.processI18NJs();
			checkForDefaultPasswords();
			// Must run at class load, since getComponentDependences reads the map with no other
			// setup.
			defineComponentDependences();
		} catch (Exception e) {
			logger.info("", "", unnamed.a.a("") + e.getMessage());
		}
	}

	/**
	 * Cria um sistema (<code>WFR</code>)
	 * @param code código do sistema a ser criado
	 * @return WFR
	 * @throws Exception
	 */
	private static synchronized WFR createSystem(String code) throws Exception {
		// Synchronized so that two threads asking for the same unloaded code build only one
		// system. The cache is checked again here because getWFR reads it without the lock.
		WFR system = null;
		if ((system = loadedSystems.get(code)) == null){
			// Debug mode is read again from configuration before each new system is built.
			configureDebugMode();
			// The lookup also accepts the composite codes registered for each file.
			if (!wfre.containsKey(code)) {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
			}
			system = new WFR(wfre.get(code));
			loadedSystems.put(code, system);
		}
		return system;
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened as a system file.
	 */
	public static WFREFile createWFREFile(File wfre) {
		WFREFile wfreFile = null; 
		try {
			wfreFile = new WFREFile(wfre);
		} catch (Exception e) {
			wfreFile = null;
		}
		return wfreFile;
	}

	/**
	 * Retorna o <code>WFRSystem</code> associado ao código passado no parâmetro,
	 * ou null se o sistema não estiver carregado.
	 * @param code código do sistema
	 * @return WFRSystem
	 */
	public static WFRSystem getSystem(String code){
		WFRSystem system = null;
		// Returns only systems that have been built. A code known only in the file map still gives
		// null.
		if (loadedSystems != null  && loadedSystems.containsKey(code)) {
			system = loadedSystems.get(code).getSystem();
		}
		return system;
	}
	
	private static void createScheduler() throws Exception {
		if (scheduler == null){
			synchronized (sync1) {
				// Second check inside the lock, so concurrent first callers create one scheduler
				// and schedule the hot-deploy task only once.
				if (scheduler == null){
					// intervalo da limpeza de arquivos temporários
					int temfileDeleteInterval = WFRConfig.config().getInt(unnamed.a.a(""), unnamed.a.a(""));
					// Zero or a negative value falls back to 10 * 60 * 1000 = 600000 ms.
					if (temfileDeleteInterval <= 0) temfileDeleteInterval = 10 * 60 * 1000;
					scheduler = new WFRScheduler(temfileDeleteInterval);
					long hotDeployFrequency = WFRConfig.config().getInt(unnamed.a.a(""), unnamed.a.a(""));
					// Zero or a negative value falls back to 30000 ms. The first run waits one
					// full period.
					if (hotDeployFrequency <= 0){
						hotDeployFrequency = 30 * 1000;
					}
					hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), hotDeployFrequency, hotDeployFrequency);
				}
			}
		}
	}

	private static void configureDebugMode(){
		// An empty value leaves Logger.debugMode as it is.
		String debugMode = WFRConfig.config().get(unnamed.a.a(""), unnamed.a.a("")).trim().toLowerCase();
		if (debugMode.length() > 0){
			Logger.debugMode = Functions.stringToBoolean(debugMode);
		}
	}

	/**
	 * Recarrega a WFRE.
	 */
	public synchronized static String reloadSystem(String code) throws Exception {
		String message = null;
		try {
			// Only a system that is already built is reloaded. Any other code gets an
			// informational message.
			if (loadedSystems != null && loadedSystems.containsKey(code)) {
				WFRSystem oldSystem = getSystem(code);
				// The new system is built from the same file entry before the old one is closed,
				// so the debug and profile managers can be moved to it first.
				WFR system = new WFR(wfre.get(code));
				loadedSystems.put(code, system);
				DebugManager.getGlobalDebugManager(oldSystem).setSystem(system.getSystem());
				ProfileManager.getGlobalProfileManager(oldSystem).setSystem(system.getSystem());
				oldSystem.close();
				message = Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM, oldSystem.getDescription());
			} else {
				message = Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
			}
		} catch (Exception e) {
			// Failures become a message, so the caller gets text instead of an exception.
			logger.error("", code, unnamed.a.a("") + e.getMessage(), e);
			message = Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED, e.getMessage());
		}
		return message;
	}
	
	/**
	 * Each listed dependence's resolved list is copied into this component's list without
	 * duplicates, and then the component itself is added. Every dependence must appear earlier in
	 * the configuration, because its list is read from the map. Example: if B maps to [A, B] and C
	 * lists B, then C maps to [A, B, C].
	 */
	private static void defineComponentDependences(Element e) throws Exception{
		List list;
		String componentName = e.getAttributeValue(unnamed.a.a("")).trim();
		componentDependences.put(componentName, new ArrayList<String>());
		if ((list = List.class.cast(e.getChildren(unnamed.a.a("")))) != null) {
			for (Element e1 : (List<Element>)list) {
				String dependence = e1.getText();
				List<String> newList = componentDependences.get(dependence);
				List<String> defList = componentDependences.get(componentName);
				for (String dep : newList){
					if (!defList.contains(dep)){
						defList.add(dep);
					}
				}
			}
		}
		componentDependences.get(componentName).add(componentName);
	}
	
	/**
	 * A file whose own code is free is registered under that code and also under a composite code.
	 * The composite code is the own code plus the reduced upper-case file name. If the own code is
	 * taken, only the composite code is used, with a collision number added when it is taken too,
	 * and the entry takes that code. With startMode set the system is also built.
	 */
	private static void addWFRE(File system, Map<String, WFREFile> gWfre, List<WFREFile> gSystems, boolean startMode) throws Exception{
		synchronized (sync2){
			logger.info(unnamed.a.a("") + system.getName() + unnamed.a.a(""));
			if (Functions.extensionIS(system, unnamed.a.a(""))) {
				WFREFile wfreFile = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, system.getName());
				if (!gWfre.containsKey(wfreFile.getCode())){
					gWfre.put(wfreFile.getCode(), wfreFile);
					gSystems.add(wfreFile);
					// registra também uma cópia com código composto pelo nome do arquivo
					WFREFile wfreFile2 = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, system.getName());
					String originalCode = wfreFile2.getCode() + unnamed.a.a("") + Functions.reduceVariable(system.getName().toUpperCase().replace(unnamed.a.a(""), ""), true).toUpperCase();
					wfreFile2.setCode(originalCode);
					gWfre.put(originalCode, wfreFile2);
					if (startMode){
						getWFR(wfreFile.getCode());
					}
				} else {
					String code = wfreFile.getCode() + unnamed.a.a("") + Functions.reduceVariable(system.getName().toUpperCase().replace(unnamed.a.a(""), ""), true).toUpperCase();
					if (gWfre.containsKey(code)){
						collisions ++;
						// Example: a clash on a composite code while collisions is 1 raises the
						// counter to 2 and appends 2.
						code += unnamed.a.a("") + collisions;
					}
					gWfre.put(code, wfreFile);
					gSystems.add(wfreFile);
					wfreFile.setCode(code);
					if (startMode){
						getWFR(wfreFile.getCode());
					}
				}
				// Sorting on every add keeps systemsList ordered for callers.
				Collections.sort(gSystems, WFREFile.getComparator(unnamed.a.a("")));
			}
		}
	}

	private static void defineComponentDependences() throws Exception{
		// Elements are processed in document order, which the per-element step relies on.
		Element rootElement = Functions.parseXML(WFRConfig.dir()+ unnamed.a.a(""), null, false).getRootElement();
		List l = List.class.cast(rootElement.getChildren(unnamed.a.a("")));
		for (Element e : (List<Element>)l) defineComponentDependences(e);
	}

	private static void createWFREList() throws Exception {
		if (wfre == null) {
			synchronized (sync2) {
				// Second check under sync2. The map and list are filled in locals and published
				// only when complete, so readers never see a half-built list.
				if (wfre == null) {
					// A value of 1 builds every system right after the listing. Otherwise systems
					// are built on first request.
					int startMode = WFRConfig.config().getInt(unnamed.a.a(""), unnamed.a.a(""));
					Map<String, WFREFile> gWfre = new TreeMap<String, WFREFile>();
					List<WFREFile> gSystems = new ArrayList<WFREFile>();
					File diretorio = new File(WFRConfig.systemsDir() + unnamed.a.a(""));
					File[] files = diretorio.listFiles();
					if (files != null) for (File f : files) {
						if (f != null && f.isFile()){
							addWFRE(f, gWfre, gSystems, false);
						}
					}
					wfre = gWfre;
					systemsList = gSystems;
					// Runs after wfre is assigned, so getWFR finds the list and does not build it
					// again.
					if (startMode == 1) for (WFREFile w : gSystems) getWFR(w.getCode());
				}
			}
		}
	}
	/**
	 * Retorna uma lista com as dependencias do componentes 
	 * @param components
	 * @return List<String>
	 */
	public static List<String> getComponentDependences(List<String> components){
		List<String> values = new ArrayList<String>();
		// Each requested component must appear in the configuration. The merged result keeps
		// first-seen order without duplicates.
		for (String c : components){
			for (String component : componentDependences.get(c)) {
				if (!values.contains(component)) values.add(component);
			}
		}
		return values;
	}

	public static WFREFile getWFREFile(String wfrCode){
		// Returns null for an unknown code.
		return wfre.get(wfrCode);
	}

	/**
	 * Retorna uma lista com as dependencias do componentes 
	 * @param components
	 * @return List<String>
	 */
	public static List<String> getComponentDependences(String... components){
		return getComponentDependences(Arrays.asList(components));
	}

	/**Retorna a lista de arquivos de sistema.
	 * @return List<WFREFile>
	 */
	public static List<WFREFile> systemsList() throws Exception{
		configureDebugMode();
		if (scheduler == null) createScheduler();
		if (wfre == null) createWFREList();
		return systemsList;
	}
	
	private static void checkForDefaultPasswords(){
		Config config = WFRConfig.admin();
		// Logs the security message from resources when both admin settings equal fixed values.
		if (config.get(unnamed.a.a(""), unnamed.a.a("")).equals(unnamed.a.a("")) && config.get(unnamed.a.a(""), unnamed.a.a("")).equals(unnamed.a.a(""))){
			logger.info("", "", unnamed.a.a("") + Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get()).getString(ExceptionMessage.INFO_SECURITY_DEFAULT_ADMIN_PASSWORD));
		}
	}
	
	public static void removeWFRE(String wfreCode) throws Exception {
		synchronized (sync2){
			WFREFile wfreFile = null;
			// Closes the running system before dropping the entry from the map, the list and the
			// cache. An unknown code does nothing.
			if ((wfreFile = wfre.get(wfreCode)) != null){
				if (loadedSystems != null && loadedSystems.containsKey(wfreCode)) getSystem(wfreCode).close();
				wfre.remove(wfreCode);
				systemsList.remove(wfreFile);
				loadedSystems.remove(wfreCode);
			}
		}
	}

	/**Retorna o WFR associado ao código do sistema solicitado
	 * @param systemCode Código do sistema
	 * @return Retorna o WFR solicitado
	 */
	public static WFR getWFR(String systemCode) throws Exception {
		// Setup happens here, so the first call from anywhere triggers the directory scan.
		if (scheduler == null) createScheduler();
		if (wfre == null) createWFREList();
		WFR system = null;
		if (systemCode != null && systemCode.length() != 0) {
			// The cache is read without the lock first. createSystem repeats the check under the
			// class lock.
			if ((system = loadedSystems.get(systemCode)) == null) {
				system = createSystem(systemCode);
			}
		} else {
			throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
		}
		return system;
	}

	/**
	 * Descarrega os sistemas e descarta a lista de arquivos wfre,
	 * que será relida no próximo acesso.
	 * @return String vazia
	 */
	public static synchronized String reloadAll(){
		// Closes every built system. The file list is rebuilt on the next getWFR, systemsList or
		// addWFRE call.
		for (WFR system : loadedSystems.values()) system.getSystem().close();
		loadedSystems.clear();
		wfre = null;
		systemsList = null;
		collisions = 0;
		return "";
	}
	
	/**
	 * Exceptions from hotDeploy are printed rather than thrown, because java.util.Timer stops
	 * running every task once a task throws.
	 */
	private static class HotWFREDeploy extends TimerTask{
		public HotWFREDeploy(){
		}
		@Override
		public void run() {
			try {
				hotDeploy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing until the file list exists. A signature is built from the name, modification
	 * time and length of each matching file. The full comparison runs only when the signature's
	 * hash differs from the previous one.
	 */
	public synchronized static boolean hotDeploy() throws Exception{
		boolean changed = false;
		if (systemsList != null) {
			synchronized (sync2) {
				/* <1> verifica o status do diretório /systemDir */
				File dir = new File(WFRConfig.systemsDir() + unnamed.a.a(""));
				File[] files = dir.listFiles();
				int index = 0;
				if (files != null){
					StringBuffer infoMsg = new StringBuffer(); 
					for (File f : files){
						if (f.isFile() && f.getName().endsWith(unnamed.a.a(""))){
							infoMsg.append(f.getName() + "" + f.lastModified() + "" + f.length());
						}
					}
					// Example: touching a file changes its modification time, so the hash changes
					// and the comparison runs.
					long hash = infoMsg.toString().hashCode();
					if (hash != lastHash){
						lastHash = hash;
						// After the loop below, this copy holds only the entries whose file was
						// not found.
						List<WFREFile> m = new ArrayList<WFREFile>(systemsList.size());
						for (index = 0; index < systemsList.size(); index++){
							m.add(systemsList.get(index));
						}
						/* <2> verifica e realiza o deploy do arquivo se houve algum arquivo adicionado */
						for (File file : files){
							if (file.isFile() && file.getName().endsWith(unnamed.a.a(""))){
								boolean found = false;
								/* procura pelo WFRE correspondente */
								for (int i = 0; i < systemsList.size(); i++){
									WFREFile w = systemsList.get(i);
									WFREFile ww = new WFREFile(file);
									// Entries are matched by file. The new object is used only to
									// read the current file and its MD5.
									if (w.getFile().equals(ww.getFile())){
										m.remove(w);
										found = true;
										/* verifica se mudou algum arquivo wfre */
										if (!w.getMD5().equals(ww.getMD5())){
											changed = true;
											removeWFRE(w.getCode());
											addWFRE(file);
										}
										break;
									}
								}
								if (!found){
									changed = true;
									addWFRE(file);
								}
							}
						}
						/* <3> verifica e realiza o undeploy do arquivo, se houve algum arquivo removido */
						for (index = 0; index < m.size(); index++){
							changed = true;
							removeWFRE(m.get(index).getCode());
						}
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * Makes sure setup has run, then registers the file without building its system.
	 */
	public static void addWFRE(File file) throws Exception{
		configureDebugMode();
		if (scheduler == null) createScheduler();
		if (wfre == null) createWFREList();
		addWFRE(file, wfre, systemsList, false);
	}
}
