/*
 * Builds a system's metadata from result sets read through the inherited db connection:
 * properties, data types, data dictionary, forms, menus and a system component found among the
 * forms' own components. createSystemProperties locates that component first, copies columns of
 * the system row into properties and then merges in the component's own properties. getActions,
 * getAllActions, getProperty and getForm delegate to the component and return empty values when
 * none was found. Forms and reports are cached in the inherited forms, formsByGuid, reports and
 * reportsByName maps, which reloadForm and reloadReport rebuild or evict while holding the
 * instance lock.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRDBSystem extends WFRSystem {
	/**
	 * The logger is obtained for WFRSystem, so entries from this class are logged under the parent
	 * class.
	 */
	private static Logger logger = Logger.getLogger(WFRSystem.class);
	private static final long serialVersionUID = -7511906668159907122L;
	/**
	 * Set by createSystemProperties; it stays null when no form owns a component of type 'S', and
	 * every delegating accessor checks for that.
	 */
	protected WFRComponent systemComponent;

	@Override
	public void manageUploadOnExternalForms() throws Exception {
		// When isSecurityVersion1 is false, uploads on external forms are allowed without reading
		// any rule.
		if (isSecurityVersion1()) {
			logger.info("", code,
					a.a(""));
			ResultSet rsAux = null;
			try {
				rsAux = db.getResultSet(a
						.a(""));
				while (rsAux.next()) {
					String uploadRule = rsAux.getString(a.a(""));
					// Only rules also listed in getExternalRules are checked; the first whose
					// content matches enables uploads and returns at once, skipping the reset
					// below the loop.
					if (getExternalRules().contains(uploadRule)) {
						String xmlRule = null;
						// The SQL type of the first column decides the read: binary types are
						// gunzipped when Functions.isGZipCompressed detects gzip data and
						// otherwise decoded with Settings.CHARSET, while any other type is read as
						// a string.
						switch (rsAux.getMetaData().getColumnType(1)) {
						default:
							xmlRule = rsAux.getString(a.a(""));
							break;
						case Types.BLOB:
						case Types.BINARY:
						case Types.VARBINARY:
						case Types.LONGVARBINARY:
							byte[] compressedRule = rsAux.getBytes(a
									.a(""));
							if (Functions.isGZipCompressed(compressedRule)) {
								xmlRule = Functions.uncompressing(compressedRule);
							} else {
								xmlRule = new String(rsAux.getBytes(a.a("")), Settings.CHARSET);
							}
						}
						// Rule content that is null never matches, so that row is passed over.
						if (null != xmlRule && xmlRule.matches((a.a("")))) {
							logger.info(
									"",
									code,
									a.a("")
											+ uploadRule
											+ a.a(""));
							uploadAllowedOnExternalForm = true;
							systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "");
							return;
						}
					}
				}
			} finally {
				DBConnection.close(rsAux);
			}
			// Reached when the result set is empty or no listed rule matched.
			uploadAllowedOnExternalForm = false;
			systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, a.a(""));
		} else {
			this.uploadAllowedOnExternalForm = true;
			systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "");
		}
	}

	@Override
	protected void createSystemProperties() throws Exception {
		ResultSet rsSys = null;
		// The component is created before the properties are read, so its properties can be merged
		// in at the end.
		this.systemComponent = createSystemComponent();

		try {
			rsSys = db.getResultSetParameterized(a
					.a(""), realCode);
			// Only the first row is used; no row means realCode is unknown, and the exception
			// carries realCode.
			if (rsSys.next()) {
				ResultSet rsBd = null;
				// A failure here is swallowed, so its property is simply left unset and system
				// creation goes on.
				try {
					rsBd = db.getResultSet(a.a(""));
					if (rsBd.next()) {
						properties.putRsString(a.a(""), rsBd);
					}
				} catch (Exception e) {
					// Tabela pode nao existir; o erro e ignorado
				} finally {
					DBConnection.close(rsBd);
				}
				properties.putRsString(a.a(""), rsSys);
				properties.putRsString(a.a(""), rsSys);
				properties.putRsInt(a.a(""), rsSys);
				properties.putRsInt(a.a(""), rsSys);
				properties.putRsString(a.a(""), rsSys);
				properties.putRsString(a.a(""), rsSys);
				// This value is copied only when the column exists and holds non-blank text; a
				// missing column or a value of spaces leaves the key unset.
				if (WFRData.hasColumn(a.a(""), rsSys) && rsSys.getString(a.a("")) != null
						&& rsSys.getString(a.a("")).trim().length() > 0) {
					properties.putRsString(a.a(""), rsSys);
				}
				properties.putRsString(a.a(""), rsSys);
			} else {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[]{realCode});
			}
		} finally {
			DBConnection.close(rsSys);
		}
		
		// Component properties are added after the row values, so they come last in the merge.
		if(this.systemComponent != null)
			properties.putAll(systemComponent.getComponentProperties());
	}

	@Override
	public void updateSubconection(Integer codeForm, String encryptedCode, WFREFile wfreXML, Boolean flAuxMode)
			throws Exception {
		PreparedStatement psUpdate = null;
		// The property is chosen by a description built around codeForm. The in-memory component
		// is updated before any database work, so in auxiliary mode it is the only change.
		ComponentProperty property = ComponentProperty
				.getByDescription(a.a("") + codeForm + a.a(""));
		this.systemComponent.setProperty(property, wfreXML.getBase64WFRE());

		String decryptedCode = encryptedCode;
		// Only the first three characters are used as the lookup key, for example "ABCDE" becomes
		// "ABC"; shorter values are used unchanged.
		if (decryptedCode.length() > 3) {
			decryptedCode = decryptedCode.substring(0, 3);
		}

		if (!flAuxMode) {
			DBConnection conn = null;
			try {
				// A separate connection built from getFile is used, committed on its own and
				// always closed in the finally block.
				conn = DBConnection.createConnection(this.getFile());
				Integer codigoCaptura = null;
				Integer codigoBD = null;
				ResultSet rsForm = null;
				try {
					rsForm = conn.getResultSetParameterized(
							a
									.a(""),
							decryptedCode);
					// Rows whose code is null are skipped. For each remaining code a second code
					// is looked up, and the scan stops at the first pair where both are non-null.
					while (rsForm.next()) {
						codigoCaptura = rsForm.getInt(a.a(""));
						if (rsForm.wasNull()) {
							codigoCaptura = null;
							continue;
						}
						ResultSet rs = null;
						try {
							rs = conn
									.getResultSetParameterized(
											a
													.a(""),
											codigoCaptura);
							if (rs.next()) {
								codigoBD = rs.getInt(a.a(""));
								if (!rs.wasNull()) {
									break;
								}
								codigoBD = null;
							}
						} finally {
							DBConnection.close(rs);
						}
					}
				} finally {
					DBConnection.close(rsForm);
				}

				// codigoBD is non-null only after the break above, so reaching this line without a
				// full pair fails before any update is issued.
				if (codigoCaptura == null || codigoBD == null) {
					throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
				}

				try {
					// The parameters are the encoded file, a key built from codeForm and the two
					// codes found above; commit runs only after executeUpdate succeeds.
					psUpdate = conn.getPreparedStatement(a.a(""));
					psUpdate.setString(1, wfreXML.getBase64WFRE());
					psUpdate.setString(2, a.a("")+codeForm+a.a(""));
					psUpdate.setInt(3, codigoCaptura);
					psUpdate.setInt(4, codigoBD);
					psUpdate.executeUpdate();
					conn.commit();
				} finally {
					DBConnection.close(psUpdate);
				}
			} finally {
				// Fecha a conexao
				DBConnection.closeObject(conn);
			}
		}
	}

	/**
	 * Loads each form listed for realCode through getForm and returns the first own component of
	 * type 'S', or null when no form has one.
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		WFRComponent retorno = null;
		ResultSet rsForm = null;
		try {
			rsForm = this.db
					.getResultSetParameterized(
							a
									.a(""),
							this.realCode);
			while (rsForm.next()) {
				WFRForm wfrForm = this.getForm(rsForm.getString(1), db);
				List<WFRComponent> components = wfrForm.getOwnComponents();
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).getType() == 'S') {
						retorno = components.get(i);
						return retorno;
					}
				}
			}
		} finally {
			DBConnection.close(rsForm);
		}
		return retorno;
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		// Each row yields one WebrunProperties holding one int and three string values; an empty
		// result gives an empty list.
		ArrayList<WebrunProperties> result = new ArrayList<WebrunProperties>();

		ResultSet rsDataTypes = null;
		try {
			WebrunProperties prop;
			rsDataTypes = this.db.getResultSet(a.a(""));
			while (rsDataTypes.next()) {
				prop = new WebrunProperties();
				prop.put(a.a(""),
						rsDataTypes.getInt(a.a("")));
				prop.put(a.a(""),
						rsDataTypes.getString(a.a(""))); 
				prop.put(a.a(""),
						rsDataTypes.getString(a.a("")));
				prop.put(a.a(""),
						rsDataTypes.getString(a.a(""))); 

				result.add(prop);
			}
			result.trimToSize();
		} finally {
			DBConnection.close(rsDataTypes);
		}

		return result;
	}

	@Override
	public synchronized void reloadForm(String formCode, DBConnection db) throws Exception {
		// Only forms already in the cache are reloaded, and the script rules are reprocessed
		// before the form is fetched.
		if (this.forms.containsKey(formCode)) {
			this.jsManager.processRules(db);

			WFRForm form = getForm(formCode, db);
			// XML forms are left as they are; only database forms and everything reachable from
			// them are rebuilt.
			if (!(form instanceof WFRXMLForm)) {
				logger.info("",
						this.code,
						a
								.a("")
								+ form.getDescription() + a.a(""));
				ArrayList<WFRForm> subForms = new ArrayList<WFRForm>();
				allForms(formCode, db, subForms);
				subForms.trimToSize();
				// The list is walked in reverse, so the forms collected last are rebuilt first.
				// Each rebuilt form replaces the cache entries under its code and its new guid,
				// and menu items that pointed at the old instance are repointed.
				for (int i = subForms.size() - 1; i >= 0; i--) {
					form = subForms.get(i);
					WFRForm newForm = new WFRDBForm(this, db, form.getCode());
					this.forms.put(form.getCodeStr(), newForm);
					this.formsByGuid.put(newForm.getGuid(), newForm);

					this.reloadFormFromMenu(form, newForm, this.menus);
				}
			}
		}
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection conn) throws Exception {
		return WFRMenu.getListMenu(conn, this);
	}

	@Override
	public List<WFRAction> getActions(String command) {
		if (this.systemComponent != null)
			return this.systemComponent.getActions(command);
		return Collections.emptyList();
	}

	@Override
	protected void afterCreate() throws Exception {
		if (this.systemComponent != null)
			this.systemComponent.getForm().createJSManager();
	}

	/**
	 * Collects the form, its recursive subforms and its distinct grids depth first; the contains
	 * check stops repeats and cycles.
	 */
	private void allForms(String codeForm, DBConnection db, List<WFRForm> subForms) throws Exception {
		WFRForm form = getForm(codeForm, db);
		if (!subForms.contains(form)) {
			subForms.add(form);
			List<WFRForm> forms = form.getRecursiveSubForms();
			forms.addAll(form.getRecursiveDistinctGrids());

			for (int i = 0; i < forms.size(); i++) {
				this.allForms(forms.get(i).getCodeStr(), db, subForms);
			}
		}
	}

	@Override
	public synchronized void reloadReport(String reportCode) throws Exception {
		// Looks the report up by ID first, then by name.
		Object newReport = this.reports.get(reportCode);
		if (newReport == null) {
			newReport = this.reportsByName.get(reportCode);
		}
		// Menu reports reload in place; any other report is removed from both maps, so the next
		// getReport builds it again.
		if (newReport != null)
			if (newReport instanceof WFRMenuReport) {
				((WFRMenuReport) newReport).reload();
			} else {
				reports.remove(reportCode);
				reportsByName.remove(((WFRReport) newReport).getName());
			}
	}

	/**
	 * Walks the whole menu tree recursively and swaps the form only on items that hold the same
	 * old instance (identity comparison).
	 */
	private void reloadFormFromMenu(WFRForm oldForm, WFRForm newForm, List<WFRMenu> menuChaild) throws Exception {
		WFRMenu menu;
		for (Iterator it = menuChaild.iterator(); it.hasNext();) {
			menu = (WFRMenu) it.next();
			if (menu instanceof WFRMenuItem) {
				if (((WFRMenuItem) menu).getForm() == oldForm) {
					((WFRMenuItem) menu).setForm(newForm);
				}
			}
			reloadFormFromMenu(oldForm, newForm, menu.getSubMenus());
		}
	}

	@Override
	protected List<WFRForm> createFormList() throws Exception {
		ArrayList<WFRForm> result = new ArrayList<WFRForm>();
		// When this advanced property is true, no forms are preloaded and the list stays empty.
		boolean flag = Functions.stringToBoolean(this.getAdvancedProperty(a.a(""),
				a.a("")));
		if (!flag) {
			ResultSet rsForms = null;
			try {
				rsForms = db.getResultSetParameterized(
						a.a(""), realCode);
				while (rsForms.next()) {
					int codeForm = rsForms.getInt(a.a(""));
					// A form that fails to build is logged and skipped, so one bad form does not
					// stop the whole list.
					try {
						WFRForm form = new WFRDBForm(this, db, codeForm);
						result.add(form);
					} catch (Exception e) {
						logger.error(
								"",
								this.code,
								a
										.a("")
										+ codeForm
										+ a.a(""), e);
					}
				}
				result.trimToSize();
			} finally {
				DBConnection.close(rsForms);
			}
		}

		return result;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		if (this.systemComponent != null)
			return this.systemComponent.getAllActions();
		return Collections.emptyMap();
	}

	@Override
	public WFRReport getReport(String reportCode, DBConnection db) throws Exception {
		WFRReport report = null;
		// The fast path reads the maps without locking; a menu report is turned into a report by
		// its getReport(db).
		Object obj = this.reports.get(reportCode);
		if (obj == null) {
			obj = this.reportsByName.get(reportCode);
		}
		if (obj != null)
			if (obj instanceof WFRMenuReport) {
				report = ((WFRMenuReport) obj).getReport(db);
			} else {
				report = (WFRReport) obj;
			}
		else {
			// Carrega o relatorio de forma sincronizada
			synchronized (this) {
				// The check is repeated under the lock. If another thread stored the report in the
				// meantime, the recursive call takes the fast path.
				if (!this.reports.containsKey(reportCode)) {
					report = WFRReportFactory.getInstance(this, reportCode, db);

					// A new report is stored under its own ID and name, which may differ from the
					// reportCode passed in.
					this.reports.put(report.getID(), report);
					this.reportsByName.put(report.getName(), report);
				} else {
					report = getReport(reportCode, db);
				}
			}
			return report;
		}
		return report;
	}

	@Override
	protected WFRForm loadForm(DBConnection db, String formCode) throws Exception {
		WFRForm form = null;
		int formId = -1;
		// A non-numeric code is resolved to a numeric id by lookup and fails with WFRException
		// when no row exists; a numeric code such as "42" is parsed directly.
		if (!Functions.isNumeric(formCode)) {
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(
						a.a(""),
						formCode);
				if (rs.next()) {
					formId = rs.getInt(a.a(""));
				} else {
					throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
				}
			} finally {
				DBConnection.close(rs);
			}
		} else {
			formId = Integer.parseInt(formCode);
		}
		form = new WFRDBForm(this, db, formId);
		// The form is cached under its numeric id as a string and under its guid.
		this.forms.put(String.valueOf(formId), form);
		this.formsByGuid.put(form.getGuid(), form);
		return form;
	}

	public WFRDBSystem(WFREFile wfr, boolean isCaptureVersion) throws Exception {
		super();
		// The flag is set before create(wfr), so it is already in effect while the system is being
		// created.
		this.setForCodeGeneration(isCaptureVersion);
		create(wfr);
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		// Same pattern as createSystemDataTypes, but each row yields one int and four string
		// values.
		ArrayList<WebrunProperties> result = new ArrayList<WebrunProperties>();

		ResultSet rsDataDictionary = null;
		try {
			WebrunProperties prop;
			rsDataDictionary = this.db
					.getResultSet(a.a(""));
			while (rsDataDictionary.next()) {
				prop = new WebrunProperties();
				prop.put(a.a(""),
						rsDataDictionary.getInt(a.a(""))); 
				prop.put(a.a(""),
						rsDataDictionary.getString(a.a(""))); 
				prop.put(a.a(""),
						rsDataDictionary.getString(a.a("")));
				prop.put(a.a(""),
						rsDataDictionary.getString(a.a(""))); 
				prop.put(a.a(""),
						rsDataDictionary.getString(a.a(""))); 

				result.add(prop);
			}
			result.trimToSize();
		} finally {
			DBConnection.close(rsDataDictionary);
		}
		return result;
	}

	@Override
	public String getProperty(ComponentProperty property) {
		// Without a system component every property reads as an empty string.
		if (this.systemComponent == null)
			return "";
		return this.systemComponent.getProperty(property);
	}

	@Override
	public WFRForm getForm() {
		// Returns the form that owns the system component, or null when none was found.
		if (this.systemComponent != null)
			return this.systemComponent.getForm();
		return null;
	}
}
