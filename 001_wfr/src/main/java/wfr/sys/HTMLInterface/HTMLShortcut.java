/*
 * Builds, stores and renders the desktop shortcuts for one system and user. The constructor
 * registers a lock for the key made from the system code and user. init then either reuses the
 * list, file and XStream cached in static maps for that key, or loads the stored XML, adds or
 * refreshes the built-in system shortcuts and saves. The create methods place new shortcuts on a
 * grid through top, left and position. getHtml renders the list and drops shortcuts whose form or
 * report no longer resolves, and save writes the whole list back through XStream.
 */
package wfr.sys.HTMLInterface;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLShortcut implements Serializable {

	private static Logger logger = Logger.getLogger(HTMLShortcut.class);
	/**
	 * Holds one lock object per key. Entries are added in the constructor under the map's own
	 * monitor and are never removed. getHtml, toString and save synchronize on the entry, so they
	 * rely on the constructor having run for their key.
	 */
	protected static final Map<String, Object> semaphores = new HashMap<String, Object>(); 
	private HTMLInterface htmli;
	private static final long serialVersionUID = -2212093241368844083L;
	
	// Variáveis de controle
	protected String key;
	/**
	 * Grid cursor for the next new shortcut: top and left are pixel coordinates, and position
	 * counts the slots used so far, starting at 1 in init.
	 */
	private int top, position;
	private int left;
	/**
	 * Grid origin: init resets the cursor to it, and setNextProperties sends top back to
	 * initialTop at the head of each new column.
	 */
	private final int initialTop = 65;
	private final int initialLeft = 5;

	/**
	 * Static caches keyed by key and shared by every instance. init fills all four together, and
	 * localeMap decides whether the cached entries can be reused.
	 */
	private static Map<String, File> fileMap = new HashMap<String,File>();
	private static Map<String, XStream> streamMap = new HashMap<String,XStream>();
	private static Map<String, List<WFRShortcut>> shortcutMap = new HashMap<String,List<WFRShortcut>>();
	private static Map<String, Locale> localeMap = new HashMap<String,Locale>();

	/**
	 * XStream with aliases for the list, shortcut and type classes; save uses it to write the
	 * list.
	 */
	protected XStream stream;
	private File file;
	/**
	 * Storage path built in init from the config directory, servlet context name, system folder
	 * code and user name, with backslashes in the user name turned into underscores.
	 */
	private String diretorio;
	/**
	 * The same list object as in shortcutMap, so a change made through one instance is seen by
	 * every instance with the same key.
	 */
	private List<WFRShortcut> shortcutList;
	private Resources resources;
	
	/**
	 * Keeps the import shortcut only for a manager on a reloadable system and removes it
	 * otherwise. A new shortcut takes the current grid slot. An existing one keeps its stored
	 * position and only has its description re-read, so the label follows the current locale.
	 * Exceptions are logged and not rethrown, so init goes on to the next creator.
	 */
	private void createImportShortcut() {
		WFRShortcut shortcut;
		
		try {
			shortcut = new WFRShortcut();
			
			shortcut.setId(a.a(""));
			
			if (htmli.isManager() && htmli.getSystem().isReloadable()) {
				
				if (!exists(shortcut)) {
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
	
					shortcut.setImageSource(a.a(""));
	
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
					
					String formulario = "";
	
					// The form is chosen from the FORMULARIO_DE_IMPORTACAO property first, then
					// from the advanced property. When both are empty, the link is built from the
					// system code instead of opening a form.
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO).length() > 0 && !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO).equals( "" ) )
						formulario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO);
					else if (htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !htmli.getSystem().getAdvancedProperty(a.a("")).equals( "" ) )
						formulario = htmli.getSystem().getAdvancedProperty(a.a(""));
	
					if (formulario.length() == 0)
						shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
					else {
						WFRForm form = htmli.getSystem().getForm(formulario, htmli.getData().connection());
						shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
					}
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
				}

				// Runs for new and existing shortcuts alike, so each kept system shortcut uses up
				// one slot.
				setNextProperties();
			}
			else
				remove(shortcut);
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Renders each visible shortcut under the key's lock and skips manager-only shortcuts for
	 * non-managers. SISTEMA shortcuts use their stored link. FORM and RELATORIO shortcuts look up
	 * their code on every call and build the link from the form or report that is found.
	 */
	public String getHtml() throws Exception {
		String ret;
		synchronized (semaphores.get(key)) {
			StringBuffer retorno = new StringBuffer();
			if (shortcutList != null && !shortcutList.isEmpty()) {
				// Invalid shortcuts are collected here and removed only after the loop, because
				// removing from shortcutList while iterating over it would throw
				// ConcurrentModificationException.
				List<WFRShortcut> shortcutsInvalidos = new ArrayList<WFRShortcut>();
				for (WFRShortcut shortcut : shortcutList) {
					if (!shortcut.isForManager() || htmli.isManager()) {
						String link = "";
						if (shortcut.getType().ordinal() == WFRShortcutType.SISTEMA.ordinal())
							link = shortcut.getLink();
						else if (shortcut.getType().ordinal() == WFRShortcutType.FORM.ordinal()) {
							try {
								WFRForm form = htmli.getSystem().getForm(shortcut.getCode(), htmli.getData().connection());
								// The shortcut is dropped when the form is missing, the form has
								// no GUID, or the lookup raises ERROR_FORM_CODE_NOT_FOUND. Any
								// other WFRException is rethrown and ends rendering.
								if (form == null) {
									shortcutsInvalidos.add(shortcut);
									continue;
								} else if (form.getGuid() != null) {
									link = shortcut.getLinkByForm(htmli.getSystem().getCode(), form);
								} else {
									shortcutsInvalidos.add(shortcut);
									continue;
								}
							} catch (WFRException e) {
								logger.error(e);
								if (e.getLabelMessage() == ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND) {
									shortcutsInvalidos.add(shortcut);
									continue;
								}
								throw e;
							} 
						} else if (shortcut.getType().ordinal() == WFRShortcutType.RELATORIO.ordinal()) {
							try{
								// Reports follow the same rule: a null report, a null ID or
								// ERROR_REPORT_CODE_NOT_FOUND drops the shortcut.
								WFRReport report = htmli.getSystem().getReport(shortcut.getCode(), htmli.getData().connection());
								if (report == null) {
									shortcutsInvalidos.add(shortcut);
									continue;
								} else if (report.getID() != null) {
									link = shortcut.getLinkByReport(htmli.getSystem().getCode(), report);
								} else {
									shortcutsInvalidos.add(shortcut);
									continue;
								}
							} catch (WFRException e) {
								logger.error(e);
								if (e.getLabelMessage() == ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND) {
									shortcutsInvalidos.add(shortcut);
									continue;
								}
								throw e;
							} 
						}
						// The values appended are, in order: id, type, manager flag, link, left,
						// top, image path and description.
						retorno.append(a.a("")).append(shortcut.getId()).append(a.a(""));
						retorno.append(a.a("")).append(shortcut.getType().toString()).append(a.a(""));
						retorno.append(a.a("")).append(shortcut.isForManager()).append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a("")).append(link).append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a("")).append(shortcut.getPositionLeft()).append(a.a(""));
						retorno.append(a.a("")).append(shortcut.getPositionTop()).append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						// The image path is the current skin directory followed by the stored
						// image source, so a skin change applies without rewriting the stored
						// list.
						retorno.append(htmli.getSkin().getDir()).append(shortcut.getImageSource());
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(shortcut.getDescription());
						retorno.append(a.a(""));
						retorno.append(a.a(""));
						retorno.append(a.a(""));
					}
				}
				// Saves only when something was removed, so an ordinary render writes nothing.
				if (!shortcutsInvalidos.isEmpty()) {
					for(WFRShortcut shortcutInvalido : shortcutsInvalidos) {
						remove(shortcutInvalido);
					}
					save();
				}
			}
			ret = retorno.toString();
		}
		return ret;
	}

	/**
	 * Registers the key's lock if it is missing, then runs init while holding both the map's
	 * monitor and the key's lock. As a result, two constructors never build the shared caches at
	 * the same time.
	 */
	public HTMLShortcut(HTMLInterface htmli) {
		this.htmli = htmli;
		resources = htmli.getResources();
		key = htmli.getSystem().getCode() + a.a("") + htmli.getUser();
		synchronized (semaphores) {
			if (!semaphores.containsKey(key))
				semaphores.put(key, new Object());
			 synchronized (semaphores.get(key)) {
				init();
			 }
		}
	}
	
	/**
	 * Looks up the localised label in resources and escapes it for HTML.
	 */
	private String getDescription(ExceptionMessage message) {
		return Functions.stringToHTMLString(resources.getString(message));
	}

	/**
	 * Parses a stored shortcut file into new WFRShortcut objects, one for each node the XPath
	 * selects, and returns them in document order.
	 */
	public List<WFRShortcut> readXmlShortcut(File xmlShortcut) throws Exception {
		InputSource is = new InputSource();
		is.setCharacterStream(new FileReader(xmlShortcut));
		is.setEncoding(Settings.CHARSET);

		// Make JDOM document
		SAXBuilder builder = new SAXBuilder();
		// Ignore external entities
		builder.setEntityResolver(new EntityResolver() {
			// Returning an empty source instead of null stops the parser from opening the entity's
			// systemId itself.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.build(is);

		// Get root element of doc
		Element root = doc.getRootElement();

		// select the shortcut nodes
		XPath xpath = XPath.newInstance(a.a(""));
		List<?> rootParams = xpath.selectNodes(root);
		List<WFRShortcut> shortcutList = new ArrayList<WFRShortcut>();
		for (Object objT : rootParams) {
			Element e = (Element) objT;
			WFRShortcut shortcut = new WFRShortcut();
			// These seven children are read without a null check, so each must be present in every
			// node. Only the code child is optional.
			shortcut.setForManager(Boolean.parseBoolean(e.getChild(a.a("")).getValue()));
			shortcut.setId(e.getChild(a.a("")).getValue());
			shortcut.setDescription(e.getChild(a.a("")).getValue());
			shortcut.setImageSource(e.getChild(a.a("")).getValue());
			shortcut.setLink(e.getChild(a.a("")).getValue());
			shortcut.setPositionLeft(e.getChild(a.a("")).getValue());
			shortcut.setPositionTop(e.getChild(a.a("")).getValue());
			if (e.getChild(a.a("")) != null)
				shortcut.setCode(e.getChild(a.a("")).getValue());
			// A missing or empty type defaults to SISTEMA. A value that matches none of the three
			// names leaves the type as the new shortcut had it.
			if (e.getChild(a.a("")) != null && e.getChild(a.a("")).getValue().length() > 0) {
				if (e.getChild(a.a("")).getValue().equals(a.a("")))
					shortcut.setType(WFRShortcutType.SISTEMA);
				else if (e.getChild(a.a("")).getValue().equals(a.a("")))
					shortcut.setType(WFRShortcutType.FORM);
				else if (e.getChild(a.a("")).getValue().equals(a.a("")))
					shortcut.setType(WFRShortcutType.RELATORIO);
			} else 
				shortcut.setType(WFRShortcutType.SISTEMA);
				
			shortcutList.add(shortcut);
		}
		return shortcutList;
	}

	/**
	 * Moves the cursor down one 70-pixel row; every seventh call starts a new column 100 pixels to
	 * the right. Example from init: the first slot is at top 65, left 5. After six calls top is
	 * 485 and position is 7. The seventh call sees 7 % 7 == 0, resets top to 65 and sets left to
	 * 105, so each column holds seven shortcuts.
	 */
	private void setNextProperties() {
		final int pixels_sizeY = 70;
		final int pixels_sizeX = 100;
		top += pixels_sizeY;
		
		if (position % 7 == 0) {
			top = initialTop;
			left += pixels_sizeX;
		}
		
		position++;
	}

	/**
	 * Manager-only, with a link built from the system code and no form lookup. It has no catch of
	 * its own, so any exception propagates to init.
	 */
	private void createReloadSystemShortcut() {
		WFRShortcut shortcut;
		
		shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		if (htmli.isManager()) { 
			if (!exists(shortcut)) {
				shortcut.setPositionTop(top + a.a(""));
				shortcut.setPositionLeft(left + a.a(""));
				shortcut.setImageSource(a.a(""));
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
				shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
	
			} else {
				shortcut = get(shortcut.getId());
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
			}

			setNextProperties();
		}
		else
			remove(shortcut);
	}

	/**
	 * Not manager-only (forManager is false). Kept when password change is enabled, authentication
	 * is not done by the database, and the user name does not contain the tested substring.
	 */
	private void createChangePasswordShortcut() {
		WFRShortcut shortcut;
		
		try
		{
			shortcut = new WFRShortcut();
			shortcut.setId(a.a(""));
			if (htmli.getSystem().isAuthChangePasswordEnabled() && !htmli.getSystem().isDbAuthentication() && (!htmli.getUser().contains(a.a("")))) {
				if (!exists(shortcut)) { 
					shortcut.setForManager(false);
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
					shortcut.setImageSource(a.a(""));
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
					String formulario = "";
		
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).length() > 0 && !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).equals( "" ) )
						formulario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA);
					else if (htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !htmli.getSystem().getAdvancedProperty(a.a("")).equals( "" ) )
						formulario = htmli.getSystem().getAdvancedProperty(a.a(""));
		
					if (formulario.length() == 0)						
						shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
					else {
						WFRForm form = htmli.getSystem().getForm(formulario, htmli.getData().connection());
						shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
					}
					
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else { 
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
				}
			} else
				remove(shortcut);
			// Unlike in the other creators, the slot advances even when the shortcut is removed.
			// This leaves an empty place on the grid before the next new shortcut.
			setNextProperties();
		}catch( Exception e ) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Manager-only, and removed when authorization control is off. The form name starts from a
	 * default and can be overridden by FORMULARIO_DE_GRUPOS or the advanced property. A form is
	 * opened in every case; there is no fixed-link branch.
	 */
	private void createGroupsShortcut() {
		WFRShortcut shortcut;
		try {
			shortcut = new WFRShortcut();
			shortcut.setId(a.a(""));
			if (htmli.isManager()) {
				if (!htmli.getSystem().isAuthControlEnabled()) {
					remove(shortcut);
				} else if (!exists(shortcut)) {
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
					shortcut.setImageSource(a.a(""));
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_GROUPS));
					String formulario = a.a("");
		
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS).length() > 0 && !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS).equals( "" ) )
						formulario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS);
					else if (htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !htmli.getSystem().getAdvancedProperty(a.a("")).equals( "" ) )
						formulario = htmli.getSystem().getAdvancedProperty(a.a(""));
					
					WFRForm form = htmli.getSystem().getForm(formulario, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_GROUPS));
				}

				// Also reached when the shortcut was removed because authorization control is off,
				// so that removal still uses up a slot.
				setNextProperties();
			}
			else
				remove(shortcut);
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Kept only for managers when serialVerify is set and the system has no free passport. Here
	 * the grid advances only when the shortcut is kept.
	 */
	private void createSerialDefineShortcut() {
		WFRShortcut shortcut;
		
		shortcut = new WFRShortcut();

		shortcut.setId(a.a(""));

		if (htmli.isManager()) {
			if (htmli.getSystem().serialVerify && !htmli.getSystem().getFreePassport()) {
				if (!exists(shortcut)) {
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
					shortcut.setImageSource(a.a(""));
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
					// The link combines the pages extension with the system code.
					shortcut.setLink(a.a("") + Settings.PAGES_EXTENSION + a.a("") + htmli.getSystem().getCode() + a.a(""));
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
					setNextProperties();
				} else { // existe
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
					setNextProperties();
				} 
			} else {
				remove(shortcut);
			}
		} else {
			remove(shortcut);
		}
	}

	/**
	 * Manager-only, with a link built from the system code.
	 */
	private void createConfigureSubconnectionsShortcut() {
		WFRShortcut shortcut;
		
		shortcut = new WFRShortcut();

		shortcut.setId(a.a(""));

		if (htmli.isManager()) {
			if (!exists(shortcut)) {
				shortcut.setPositionTop(top + a.a(""));
				shortcut.setPositionLeft(left + a.a(""));
				shortcut.setImageSource(a.a(""));
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
				shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
			} else {
				shortcut = get(shortcut.getId());
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
			}
			setNextProperties();
		} else {
			remove(shortcut);
		}
	}
	
	/**
	 * Uses List.contains, and so WFRShortcut.equals, on a probe that has only its id set.
	 */
	private boolean exists(WFRShortcut shortcut) {
		return shortcutList.contains(shortcut);
	}

	/**
	 * Removes any stored shortcut equal to the debug probe. It never creates one and uses no slot.
	 */
	private void removeDebugShortcut() {
		WFRShortcut shortcut;
		
		shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));
		remove(shortcut);
	}

	/**
	 * Removes without saving; callers that need the change stored call save or remove(shortcut,
	 * true).
	 */
	public void remove(WFRShortcut shortcut) {
		remove(shortcut, false);
	}

	/**
	 * Resets the cursor and builds the storage path. It then reuses the cached list for this key
	 * if the cached locale equals the current resources locale; otherwise it loads and rebuilds
	 * the list. Rebuilding on a locale change is what refreshes the system shortcut descriptions.
	 */
	protected void init() {
		top = initialTop;
		left = initialLeft;
		position = 1;
		
		diretorio = WFRConfig.configDir() + a.a("") + WFRConfig.getServletContextName() + a.a("") + htmli.getSystem().getFolderSettingsCode() + a.a("") + htmli.getUser().replace('\\', '_') + a.a("");
		// localeMap is filled at the same time as fileMap, so once fileMap holds the key,
		// localeMap.get returns the locale stored with it.
		if (fileMap.containsKey(key) && localeMap.get(key).equals(resources.getLocale())) {
			stream = streamMap.get(key);
			file = fileMap.get(key);
			shortcutList = shortcutMap.get(key);
		} else {

			stream = new XStream();
			stream.alias(a.a(""), ArrayList.class);
			stream.alias(a.a(""), WFRShortcut.class);
			stream.alias(a.a(""), WFRShortcutType.class);

			file = Functions.getDBFile(htmli.getSystem(), htmli.getData().connection(), diretorio, htmli.isExternalUserOrForm());

			// A stored list is read, the system shortcuts are added or refreshed against it, and
			// the result is saved. A failure other than IOException starts over from an empty
			// list.
			if (file != null && file.exists()) {
				try {
					shortcutList = readXmlShortcut(file);
					createSystemShortcuts();
					save();
				} catch (IOException e) {
					logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
				} catch (Exception e) {
					logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
					shortcutList =  Collections.synchronizedList(new ArrayList<WFRShortcut>());
					createSystemShortcuts();
					save();
				}
			} else {
				shortcutList =  Collections.synchronizedList(new ArrayList<WFRShortcut>());
				createSystemShortcuts();
				save();
				// The file is looked up again after save has stored the new list, so the cached
				// File refers to the stored copy.
				file = Functions.getDBFile(htmli.getSystem(), htmli.getData().connection(), diretorio, htmli.isExternalUserOrForm());
			}

			// Publishes the loaded state for later instances with the same key.
			fileMap.put(key, file);
			streamMap.put(key, stream);
			shortcutMap.put(key, shortcutList);
			localeMap.put(key, resources.getLocale());
		}
	}
	
	/**
	 * Linear search by id that returns null when nothing matches. id must not be null, because
	 * equals is called on it.
	 */
	public WFRShortcut get(String id) {
		
		for( WFRShortcut shortcut: shortcutList ){
			if(id.equals(shortcut.getId())){
				return( shortcut );
			}
		}
		return( null );
	}

	/**
	 * Lists each shortcut's own toString on a separate line, under the key's lock.
	 */
	public String toString() {
		String ret;
		synchronized (semaphores.get(key)) {
			StringBuilder retorno = new StringBuilder();
			if (shortcutList != null)
				for (WFRShortcut shortcut : shortcutList)
					retorno.append(shortcut.toString()).append("\n");
			ret = retorno.toString();
		}
		return ret;
	}

	private void createSQLScriptExecuteShortcut() {
		WFRShortcut shortcut;
		
		shortcut = new WFRShortcut();

		shortcut.setId(a.a(""));

		if (htmli.isManager()) {
			if (!exists(shortcut)) {
				shortcut.setPositionTop(top + a.a(""));
				shortcut.setPositionLeft(left + a.a(""));
				shortcut.setImageSource(a.a(""));
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
				shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
			} else {
				shortcut = get(shortcut.getId());
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
			}

			setNextProperties();
		}
		else
			remove(shortcut);
	}

	/**
	 * Appends with no duplicate check and saves only when refresh is true.
	 */
	public void put(WFRShortcut shortcut, boolean refresh) {
		shortcutList.add(shortcut);
		if (refresh)
			save();
	}

	/**
	 * Replaces and saves: it removes the equal entry, appends the argument at the end of the list,
	 * and writes the list.
	 */
	public void set(WFRShortcut shortcut) {
		remove(shortcut);
		put(shortcut);
		save();
	}

	public void put(WFRShortcut shortcut) {
		put(shortcut, false);
	}

	/**
	 * The call order decides which grid slot each new system shortcut gets, because each creator
	 * reads top and left before setNextProperties moves them. Example for a manager with
	 * authorization control on: groups lands at top 65, left 5 and users at top 135, left 5.
	 */
	private void createSystemShortcuts() {
		createGroupsShortcut();
		createUsersShortcut();
		createSerialDefineShortcut();
		createLogShortcut();
		createChangePasswordShortcut();
		removeDebugShortcut();
		createImportShortcut();
		createSQLScriptExecuteShortcut();
		createReloadSystemShortcut();
		createConfigureSubconnectionsShortcut();
	}

	/**
	 * Same rules as the groups shortcut, using FORMULARIO_DE_USUARIOS and the users label.
	 */
	private void createUsersShortcut() {
		WFRShortcut shortcut;
		try {
			shortcut = new WFRShortcut();
			shortcut.setId(a.a(""));
			if ( htmli.isManager() ) {
				if (!htmli.getSystem().isAuthControlEnabled()) {
					remove(shortcut);
				} else if (!exists(shortcut)) {
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
					shortcut.setImageSource(a.a(""));
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_USERS));
					String formulario = a.a("");
		
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS).length() > 0 && !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS).equals( "" ) )
						formulario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS);
					else if (htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !htmli.getSystem().getAdvancedProperty(a.a("")).equals( "" ) )
						formulario = htmli.getSystem().getAdvancedProperty(a.a(""));
					
					WFRForm form = htmli.getSystem().getForm(formulario, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_USERS));
				}
	
				// As with groups, this also runs when authorization control is off and the
				// shortcut was removed.
				setNextProperties();
			}
			else
				remove(shortcut);
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Serializes the whole list with the aliased XStream and stores the bytes for diretorio
	 * through Functions.saveDBFile. Failures are logged and not thrown, so callers cannot tell
	 * whether the write succeeded.
	 */
	public void save() {
		synchronized (semaphores.get(key)) {
			ByteArrayOutputStream out = null;
			try {

				out = new ByteArrayOutputStream();
				stream.toXML(shortcutList, out);
				Functions.saveDBFile(htmli.getSystem(), htmli.getData().connection(), diretorio, out.toByteArray(), htmli.isExternalUserOrForm());
	
			} catch (Exception e) {
				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
					}
			}
		}
	}

	/**
	 * Kept for managers whose system access has a log table. The form is chosen as for the import
	 * shortcut, and the link is built from the system code when no form is set.
	 */
	private void createLogShortcut() {
		WFRShortcut shortcut;
		try {
			shortcut = new WFRShortcut();
			shortcut.setId(a.a(""));
			if ( htmli.isManager() && htmli.getSystem().getAccess().hasLogTable()) {
				if (!exists(shortcut)) {
					shortcut.setPositionTop(top + a.a(""));
					shortcut.setPositionLeft(left + a.a(""));
					shortcut.setImageSource(a.a(""));
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_LOG_LABEL));
					String formulario = "";
		
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG).length() > 0 && !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG).equals( "" ) )
						formulario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG);
					else if (htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0 && !htmli.getSystem().getAdvancedProperty(a.a("")).equals( "" ) )
						formulario = htmli.getSystem().getAdvancedProperty(a.a(""));
		
					if (formulario.length() == 0)
						shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
					else {
						WFRForm form = htmli.getSystem().getForm(formulario, htmli.getData().connection());
						shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
					}
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					shortcut = get(shortcut.getId());
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_LOG_LABEL));
				}

				setNextProperties();
			}
			else {
				remove(shortcut);
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Removes the first entry equal to the argument according to WFRShortcut.equals. An absent
	 * shortcut leaves the list unchanged, and the list is saved only when refresh is true.
	 */
	public void remove(WFRShortcut shortcut, boolean refresh) {
		shortcutList.remove(shortcut);
		if (refresh)
			save();
	}
}
