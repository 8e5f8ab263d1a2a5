/*
 * Builds the editing view for up to ten subconnection definitions of the current system and
 * forwards to a page. Only in manager mode, execute gathers each configured slot into an ordered
 * map, reading the file from the system's settings folder when it exists and otherwise building it
 * from the stored content property. It then picks the slot to edit, applies the add, remove or
 * value changes named by the changes parameter, saves through updateAsSubconnection, and publishes
 * the converted file and the map as request attributes. Messages are appended as keys to the page
 * string, which forms the forward path.
 */
package wfr.web.actions;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ConfigureSubconnectionsAction extends Action {

	private static final long serialVersionUID = 3003960214254188879L;

	private static final Logger logger = Logger.getLogger(ConfigureSubconnectionsAction.class);

	/**
	 * Runs before execute: the inner print writer and caching are off, no authentication is
	 * required and external access is allowed, but form authorization is still checked.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		this.isInnerPrintWriter = false;
		this.isCacheable = false;
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
	}

	public ConfigureSubconnectionsAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		String page = a.a("") + this.getParameter(a.a(""));
		String fileToEdit = this.getParameter(a.a(""));
		// The slot number is parsed only when fileToEdit is non-empty, and otherwise stays null; a
		// non-numeric value makes Integer.valueOf throw NumberFormatException out of execute.
		Integer edit = fileToEdit.equals("") ? null : Integer.valueOf(this.getParameter(a.a("")));
		String changes = this.getParameter(a.a(""));
		File file = null;
		WFREFile scf = null;
		if (this.htmlInterface.isManager()) {
			// The LinkedHashMap keeps slots in the ascending order they are probed, so its first
			// key is the lowest configured slot, which is used as the default at the edit
			// selection below.
			Map<Integer, WFREFile> completeSubconnections = new LinkedHashMap<Integer, WFREFile>();
			// Slots 1 through 10 inclusive are probed; a slot counts only when its name property
			// resolves and has a non-empty value.
			for (int i = 1; i <= 10; i++) {
				ComponentProperty subconnectionName = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				ComponentProperty subconnectionContent = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				if (subconnectionName != null && this.system.getProperty(subconnectionName).length() > 0) {
					String fileName = this.system.getProperty(subconnectionName);
					// A file on disk takes priority over the content stored in the property;
					// otherwise the file is built from that content and given the configured name.
					if ((file = new File(WFRConfig.configDir() + a.a("") + this.system.getFolderSettingsCode() + a.a(""), fileName + a.a(""))).exists()) {
						logger.info("", this.system.getCode(), a.a("") + file.getAbsoluteFile());
						scf = new WFREFile(file);
					} else {
						scf = new WFREFile(new StringBuilder(this.system.getProperty(subconnectionContent)));
						scf.setName(fileName);
					}
					completeSubconnections.put(i, scf);
				}
			}
			// With no configured slot only an info message is added, and no request attributes are
			// set.
			if (completeSubconnections.size() < 1) {
				String msg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUBCONNECTIONS_DOES_NOT_EXISTS));
				page += a.a("") + msg;
			} else {
				scf = null;
				if (edit == null) {
					// Example: slots 3 and 7 configured and no slot requested gives edit = 3.
					edit = completeSubconnections.keySet().iterator().next();
				}
				scf = completeSubconnections.get(edit);
				this.request.setAttribute(a.a(""), edit);
				String newParamName = null;
				// For an add, a blank or missing name adds the undefined-parameter message, an
				// existing name adds the already-exists message, and a new name is added with an
				// empty value.
				if (changes.equals(a.a(""))) {
					if ((newParamName = this.getParameter("")) != null && newParamName.trim().length() > 0) {
						if (scf.hasParameter(newParamName)) {
							String msg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST));
							page += a.a("") + msg;
						} else {
							scf.setParameter(newParamName, "");
						}
					} else {
						newParamName = "";
						String msg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
						page += a.a("") + msg;
					}
				}
				// Removal happens only when the submitted name is non-blank.
				if (changes.equals(a.a("")) && (newParamName = this.getParameter("")) != null && newParamName.trim().length() > 0) {
					scf.removeParameter(newParamName);
				}
				// Any non-empty changes value copies submitted values onto existing parameters
				// that have a matching request field; parameters without one keep their stored
				// value.
				if (changes.length() > 0) {
					Iterator<String> scorporate = scf.getParameters().keySet().iterator();
					while (scorporate.hasNext()) {
						String key = scorporate.next();
						if (request.getParameter(a.a("") + key) != null) {
							String value = this.getParameter(a.a("") + key);
							// For the parameter named by the database configuration for this DB
							// type, a submitted value equal to one fixed string is ignored, so the
							// stored value is kept.
							if (key.equalsIgnoreCase(WFRConfig.database().get(scf.getDBType(), a.a("")))) {
								if (!value.equalsIgnoreCase(a.a(""))) {
									scf.setParameter(key, value);
								}
							} else {
								scf.setParameter(key, value);
							}
						}
					}
				}
				// One changes value saves with the last flag false and adds the reload-system
				// message; every other value, empty included, saves with true.
				if (changes.equals(a.a(""))) {
					scf.updateAsSubconnection(edit, this.getParameter(a.a("")), false);
					String msg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
					page += a.a("") + msg;
				} else {
					scf.updateAsSubconnection(edit, this.getParameter(a.a("")), true);
				}
				// Conversion happens after saving, so the view receives the converted file, and
				// the configured name for its DB type is upper-cased.
				scf = DBConnection.convert(scf);
				this.request.setAttribute(a.a(""), WFRConfig.database().get(scf.getDBType(), a.a("")).toUpperCase());
				this.request.setAttribute(a.a(""), scf);
				this.request.setAttribute(a.a(""), completeSubconnections);
			}
		} else {
			String msg = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_LOG_LIKE_MANAGER));
			page += a.a("") + msg;
		}
		this.request.getRequestDispatcher(a.a("") + Settings.PAGES_EXTENSION + page).forward(this.request, this.response);
	}
}
