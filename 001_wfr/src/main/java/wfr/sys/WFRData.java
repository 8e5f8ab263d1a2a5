/*
 * Keeps one user's database work for forms: a main DBConnection, registries of open result sets,
 * and two buffers of binary field values. Form result sets are opened through getFormResultSet or
 * search, whose filter conditions come from doOperator, and are registered by
 * createResultSetProperties in rsf or rso and always also in the reverse map rsr. doInclude,
 * doUpdate and doDelete check permissions, gather values into a WFRFormData, run triggers and
 * rules, then either execute SQL or hand it to a CachedResultSet. setUser must run before user
 * placeholders are substituted, and close releases every registered result set and, by default,
 * the connection.
 */
package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * INCLUDE_MODE, EDIT_MODE, BROWSE_MODE and REFRESH_CACHED are used below without qualification, so
 * they come through the ResultSetModes interface.
 */
public class WFRData implements Serializable, ResultSetModes {

	/**
	 * Set only by the two constructors that take a dataConnection argument; the others leave it at
	 * its initial value. getDataConnection returns it.
	 */
	private String dataConnection = "";
	/**
	 * Main connection, created by every constructor through sys. Forms with their own data source
	 * reach theirs through form.getConnection(db) or db.getDBConnection(name).
	 */
	private DBConnection db;
	/**
	 * The SEARCH_TYPE constants are the values of Criteria.CriteriaItem.type that doOperator
	 * switches on. Together they cover each integer from 1 to 21 exactly once, although the
	 * declarations are scattered among the other fields.
	 */
	public static final int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
	public static final int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
	public static final int SEARCH_TYPE_EQUAL_NUMERIC = 15;
	public static final int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;
	public static final int SEARCH_TYPE_LIKE_FULL = 2;
	/**
	 * Optional override; getFile falls back to sys.getFile() while this is null.
	 */
	private WFREFile file;
	public static final int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
	/**
	 * Sentinel value. A rule result whose text equals it cancels the database write in doInclude,
	 * doUpdate and doDelete, getUpdateSQL returns it when nothing changed, and setCachedValue
	 * removes the entry instead of storing it.
	 */
	private static final String CANCELPOST = "";
	public static final int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;
	public static final int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
	public static final int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
	public static final int SEARCH_TYPE_EQUAL_DATE = 10;
	
	
	public static final int SEARCH_TYPE_GREATER = 6;
	/**
	 * Set to true by close(session, closeConnection) and never set back to false in this class.
	 * While it is true, closeFormResultSet ignores the session attribute that otherwise keeps a
	 * form open.
	 */
	private boolean isClosing = false;
	/**
	 * Compiled once with DOTALL. getMainTable applies it to the first word after the table keyword
	 * and returns the first match.
	 */
	private static final Pattern TABLE_NAME_PATTERN;
	static {
		TABLE_NAME_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);
	}
	public static final int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
	private HTMLInterface htmlInterface;
	public static final int SEARCH_TYPE_LOWER_DATE = 12;
	private WFRSystem sys;
	private static Logger logger = Logger.getLogger(WFRData.class);
	public static final int SEARCH_TYPE_LIKE_PRE = 4;
	/**
	 * Result sets owned by components, keyed by the component code string.
	 */
	private Map<String, ResultSetProperties> rso = new TreeMap<String, ResultSetProperties>();
	/**
	 * Form result sets, keyed by the form code string, and in closeFormResultSet also looked up by
	 * form GUID.
	 */
	private Map<String, ResultSetProperties> rsf = new TreeMap<String, ResultSetProperties>();
	/**
	 * Staged new binary values, keyed by field name plus a fixed separator plus form code. bd on
	 * the line below holds the original values under the same keys, so rollBackImages can restore
	 * them.
	 */
	private BinaryData nbd = new BinaryData();
	public static final int SEARCH_TYPE_GREATER_DATE = 11;
	private BinaryData bd = new BinaryData();
	/**
	 * Component values remembered per form through setCachedValue and getCachedValue. It is
	 * created in every constructor, so it is never null after construction.
	 */
	private HashMap<String, Object> cache;
	public static final int SEARCH_TYPE_LIKE_POS = 3;
	public static final int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
	public static final int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
	private static final long serialVersionUID = 2071112251852839067L;
	public static final int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
	public static final int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
	public static final int SEARCH_TYPE_LOWER = 7;
	/**
	 * Reverse index from a ResultSet instance to its properties. Every entry put into rso or rsf
	 * by createResultSetProperties is added here too, so the close methods remove entries from
	 * both maps.
	 */
	private Map<ResultSet, ResultSetProperties> rsr = new HashMap<ResultSet, ResultSetProperties>();
	private WFRAccessUser user;

	/**
	 * Compares column names ignoring case. Any metadata failure, such as a closed result set,
	 * yields false instead of an exception.
	 */
	public static boolean hasColumn(String fieldName, ResultSet rs) {
		boolean exists = false;
		try {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(fieldName)) {
					exists = true;
					break;
				}
			}
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}
	
	/**
	 * Always throws. If the message of e, resolved through the system resources, is a pipe user
	 * error message according to Functions, e is rethrown unchanged so its text reaches the user.
	 * Otherwise a WFRException with errorMessage and params is thrown.
	 */
	public void sendError(ExceptionMessage errorMessage, Exception e, Object... params) throws Exception {		
		if (Functions.isPipeUserErrorMessage(Functions.getExceptionMessage(e, sys
				.getResources()))) {
			throw e;
		}
		throw new WFRException(errorMessage, params);
	}

	/**
	 * Looks up a named data source through the main connection. doUpdateStream uses this with the
	 * form's FONTEDEDADOS property.
	 */
	public DBConnection connection(String serverName) throws Exception {
		return db.getDBConnection(serverName);
	}
	
	/**
	 * A column counts as read-only when the table its metadata reports differs, ignoring case,
	 * from getMainTable(sql). For example, a joined lookup column from another table is read-only,
	 * while a column of the main table is not. findColumn throws for an unknown column.
	 */
	public static boolean isReadOnly(String sql, ResultSet rs, String campo)
			throws Exception {
		return rs.getMetaData().getTableName(rs.findColumn(campo))
				.compareToIgnoreCase(getMainTable(sql)) != 0;
	}

	/**
	 * Master-detail search on the main connection: AND between filter items, no wildcard criteria,
	 * type 0. defaultFilters is passed as mestreDetalhe, so filter values are read as column names
	 * of rs.
	 */
	public ResultSet doMasterDetail(ResultSet rs, Object sql, Criteria filter,
			boolean defaultFilters) throws Exception {
		return search(rs, sql, filter, "AND", defaultFilters, null, 0,
				db);
	}

	/**
	 * Three steps run in this order, each on the output of the last: the connection's modify,
	 * append and insert fragments, then the optional extra condition, then optional removal of the
	 * ORDER BY part, all driven by the connection's metadata properties.
	 */
	public static String modifySQL(String sql, DBConnection connection) {
		String returnSql = modifySQL(sql, connection.getModify4MetaData(),
				connection.getAppend4MetaData(),
				connection.getInsert4MeataData());

		if (connection.getProperties().addCondition4MeataData.length() > 0) {
			returnSql = addCondition(
					connection.getProperties().addCondition4MeataData,
					returnSql);
		}

		if (connection.getProperties().removeOrderBy4MeataData) {
			returnSql = removeOrderBy(returnSql);
		}

		return returnSql;

	}

	/**
	 * Rewrites the ordering of sql and opens it on the main connection, positioned on the first
	 * row. Failures are logged and swallowed, so the caller gets null when opening failed, or an
	 * open result set when only next() failed.
	 */
	public ResultSet order2(String sql, String ordem) throws Exception {

		String strOrdem = ordem;

		// With a non-empty order, the first of two fixed patterns found in sql is replaced through
		// replaceAll with the order wrapped in fixed text. When neither pattern is found, the
		// wrapped order is appended to the end.
		if (ordem.trim().length() > 0) {

			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""),
						a.a("") + strOrdem + a.a(""));
			} else if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + strOrdem + a.a(""));
			} else {
				sql += a.a("") + ordem + a.a("");
			}
		} else {
			sql = sql.replaceAll(a.a(""), "");
			sql = sql.replaceAll(a.a(""), "");
			Pattern p = Pattern.compile(a.a(""));
			Matcher matcher = p.matcher(sql.toUpperCase());
			if (matcher.find()) {
				sql = sql.substring(0, matcher.start()) + a.a("");
			}
		}

		ResultSet rs = null;

		try {
			// next() moves the cursor onto the first row before the result set is handed back.
			rs = db.getResultSet2(sql);
			rs.next();
		} catch (Exception e) {
			logger.info("", sys.getCode(), a.a("") + sql);
			logger.error("", "", e);
		}
		return rs;
	}

	/**
	 * Does nothing when no result set is registered for the form.
	 */
	public void setFormLink(String form, Criteria link) {
		if (rsf.containsKey(form)) {
			rsf.get(form).setLink(link);
		}
	}

	/**
	 * Conditions of length 0 or 1 are ignored. When sql contains the marker text, three replaceAll
	 * calls put the condition in its place. Otherwise sql is split at the first tail-pattern match
	 * on an upper-cased copy, the condition is appended in fixed wrappers, and the tail (or a
	 * fixed default when nothing matched) is appended again. The static addCondition does the same
	 * without the length guard.
	 */
	public String addSQLCondition(String sql, String condition) {

		if (condition.length() > 1) {

			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a("") + condition + a.a(""));
				sql = sql.replaceAll(a.a(""), a.a(""));
			} else {
				Pattern p = Pattern.compile(a.a(""));
				Matcher matcher = p.matcher(sql.toUpperCase());
				String strFiltro = "";
				if (matcher.find()) {
					strFiltro = sql.substring(matcher.start());
					sql = sql.substring(0, matcher.start());
				}

				if (strFiltro.length() == 0) {
					strFiltro = a.a("");
				}
				sql += a.a("") + a.a("") + condition + a.a("") + a.a("") + strFiltro;
			}
		}
		return sql;
	}
	
	
	/**
	 * Original binary values, captured before the first write to each key; rollBackImages restores
	 * them into the result set.
	 */
	public BinaryData getOriginalData() {
		return bd;
	}

	/**
	 * Throws only when the action check is on and flag is false. For example, (true, false) is
	 * denied, while (false, anything) and (true, true) pass.
	 */
	public void checkActionPermission(boolean action, boolean flag)
			throws WFRException {
		if (action && (!flag)) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
		}
	}
	
	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * Closes with no session and closes the connection as well. Any exception is discarded, so
	 * this never reports failures.
	 */
	public void close() {
		try {
			close(null);
		} catch (Exception e) {

		}
	}

	/**
	 * A result set in INCLUDE_MODE counts as having data even before its row is stored; in every
	 * other case the connection decides.
	 */
	public boolean hasData(ResultSet rs) {
		if (isInInsert(rs)) {
			return true;
		}
		return connection().hasData(rs);
	}
	
	public static int getIntDataType(ResultSet rs, String campo)
			throws Exception {
		return rs.getMetaData().getColumnType(rs.findColumn(campo));
	}

	public Criteria parseMasterDetail(ResultSet rs, String text)
			throws Exception {
		return new Criteria(text, rs);
	}

	/**
	 * CLOB, a character type, counts as binary here together with the four binary JDBC types.
	 */
	public static boolean isBinary(ResultSet rs, String f) throws Exception {
		int tipo = rs.getMetaData().getColumnType(rs.findColumn(f));
		return (tipo == java.sql.Types.LONGVARBINARY)
				|| (tipo == java.sql.Types.BINARY)
				|| (tipo == java.sql.Types.BLOB)
				|| (tipo == java.sql.Types.CLOB)
				|| (tipo == java.sql.Types.VARBINARY);
	}
	
	/**
	 * Plain insert: doUpdate false, so the fields are collected as new values and a cached result
	 * set gets cacheInsert.
	 */
	public WFRFormData doInclude(WFRForm form, WFRResultSet rs,
			HttpServletRequest request, PrintWriter pw, boolean sqlDisplay)
			throws Exception {
		return doInclude(form, rs, request, pw, sqlDisplay, false);
	}	
	
	/**
	 * Returns BLANK_CRITERIA when no result set is registered for the form, rather than null.
	 */
	public Criteria getFormFilter(String form) {
		if (rsf.containsKey(form)) {
			return rsf.get(form).getFilter();
		} else {
			return Criteria.BLANK_CRITERIA;
		}
	}	

	/**
	 * Registers rs for the form. If another result set was registered under the same key, that one
	 * is closed and dropped from rsr first.
	 */
	public void setFormResultSet(String form, ResultSet rs) throws Exception {
		createFormResultSetProperties(form, rs);
	}	
	
	/**
	 * Prefixes sql with fixed text and opens it through getResultSet4Metadata only to read the
	 * column names. The list is an ArrayListCI, and the finally block closes rs even when reading
	 * fails.
	 */
	public static List<String> getAllFields(String sql, DBConnection connection,
			boolean uppercase) throws Exception {
		List<String> lista = new ArrayListCI<String>();
		sql = a.a("") + sql;
		ResultSet rs = null;
		try {
			rs = connection.getResultSet4Metadata(sql);
			ResultSetMetaData rsd = rs.getMetaData();
			int numero = rsd.getColumnCount();
			for (int i = 1; i <= numero; i++) {
				if (uppercase) {
					lista.add(rsd.getColumnName(i).toUpperCase());
				} else {
					lista.add(rsd.getColumnName(i));
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return lista;
	}	
	
	/**
	 * Stable partition: visible components first, then hidden ones, each group in its original
	 * order. For example, [A hidden, B, C hidden, D] becomes [B, D, A, C]. checkFields skips
	 * fields already collected, so a visible component claims a shared field before a hidden one.
	 */
	private List<WFRComponent> sortVisibleComponents(
			List<WFRComponent> components) {
		List<WFRComponent> visible = new ArrayList<WFRComponent>();
		List<WFRComponent> hidden = new ArrayList<WFRComponent>();
		for (WFRComponent component : components) {
			if (component.isVisible()) {
				visible.add(component);
			} else {
				hidden.add(component);
			}
		}
		List<WFRComponent> all = new ArrayList<WFRComponent>(components.size());
		all.addAll(visible);
		all.addAll(hidden);
		return all;
	}
	
	/**
	 * Delegates with type 0 on the main connection.
	 */
	public ResultSet search(ResultSet cpy, Object sql, Criteria filters,
			String oper, boolean first, Criteria exceptions)
			throws Exception {
		return search(cpy, sql, filters, oper, first, exceptions, 0, db);
	}
	
	/**
	 * System placeholders are substituted first; PreparedSQL then binds the remaining parameters
	 * from rs and the request.
	 */
	public PreparedSQL parseParams(String sql, ResultSet rs,
			HttpServletRequest request) throws Exception {
		return new PreparedSQL(parseSystemParams(sql), this, rs, request);
	}	
	public ResultSet getFormResultSet(WFRForm form, Criteria filter)
			throws Exception {
		return getFormResultSet(form, filter, null);
	}

	/**
	 * When primeiro is non-empty, the lines of the trimmed sql are scanned for the first line
	 * passing the checks, and its length replaces the default offset of 6. The text past that
	 * offset is kept and prefixed with fixed text and primeiro. The loop index and desloc always
	 * move together.
	 */
	private static String modifySQL(String sql, String primeiro,
			String ultimo, String inicio) {

		sql = sql.trim();
		List<String> lst = Functions.clearStringToList(sql, "\n");
		int posini = 6;

		if (primeiro.length() > 0) {
			int desloc = 0;
			for (int i = 0; i < lst.size(); i++) {
				String sqlTeste = lst.get(desloc).toUpperCase().trim();
				if (sqlTeste.startsWith("")
						&& (!sqlTeste.endsWith(a.a("")))
						&& (sqlTeste.indexOf(a.a("")) == -1)) {
					posini = sqlTeste.length();
					break;
				}
				desloc++;
			}

			int pos = sql.toUpperCase().indexOf("");
			sql = sql.substring(pos + posini);
			sql = a.a("") + primeiro + sql;
		}

		// Final shape: inicio, fixed text, body, fixed text, ultimo. The result is trimmed again
		// after assembly.
		sql = inicio + a.a("") + sql + a.a("") + ultimo;

		sql = sql.trim();

		return sql;
	}

	/**
	 * Returns BLANK_CRITERIA when no result set is registered for the form.
	 */
	public Criteria getFormLink(String form) {
		if (rsf.containsKey(form)) {
			return rsf.get(form).getLink();
		} else {
			return Criteria.BLANK_CRITERIA;
		}
	}

	/**
	 * User placeholders (code, login, root-manager flag) are replaced only when a user is set; the
	 * system's real code is replaced in every case. All replacements use replaceAll, so the first
	 * argument of each is a regular expression.
	 */
	public String parseSystemParams(String sql)  {
		if (user != null) {
			DBMetadata metadata = null;
			// If reading the metadata fails, the error is logged at debug level and the login is
			// inserted below without prepareStringParam.
			try {
				metadata = connection().getMetaData();
			} catch (Exception e1) {
				logger.debug(e1);
			}
			sql = sql.replaceAll(a.a(""), String.valueOf(user.getCode()));
			if (metadata != null) {
				// The login is quoted with the metadata's prepareStringParam. Unless the advanced
				// property is true and the login contains the fixed text, one more replacement is
				// applied to the quoted login.
				if ((Boolean.parseBoolean(sys
						.getAdvancedProperty(a.a(""))))
						&& user.getLogin().indexOf(a.a("")) > -1) {
					sql = sql.replaceAll(a.a(""),
							(a.a("") + metadata.prepareStringParam(user.getLogin()) + a.a("")));
				} else {
					sql = sql.replaceAll(a.a(""),
							(a.a("") + metadata.prepareStringParam(user.getLogin()).replaceAll(a.a(""), a.a("")) + a.a("")));
				}
					
			} else {
				sql = sql.replaceAll(a.a(""), a.a("") + user.getLogin() + a.a(""));
			}

			sql = sql.replaceAll(a.a(""),
					String.valueOf(user.isRootManager()));

		}
		
		sql = sql.replaceAll(a.a(""), a.a("") + sys.getRealCode() + a.a(""));

		return sql;
	}

	/**
	 * Returns null for a result set that was never registered. doInclude and doUpdate call
	 * setRefreshMode on the result, so their result set must be registered.
	 */
	public ResultSetProperties getResultSetProperties(ResultSet rs) {
		return rsr.get(rs);
	}

	/**
	 * The key is the component name plus a fixed separator plus the form code, the same scheme
	 * getCachedValue uses. The value is first normalized through Data.getObject, and a value equal
	 * to CANCELPOST removes the entry.
	 */
	public void setCachedValue(WFRForm f, String componentName, Object value) {
		String m = componentName + a.a("") + f.getCode();
		value = Data.getObject(value);
		if (CANCELPOST.equals(value)) {
			cache.remove(m);
		} else {
			cache.put(m, value);
		}
	}

	/**
	 * Delegates with no request.
	 */
	public ResultSet getFormResultSet(String form) throws Exception {
		return getFormResultSet(form, null);
	}

	public PreparedSQL parseParams(String sql, WFRForm form,
			HttpServletRequest request) throws Exception {
		return new PreparedSQL(parseSystemParams(sql), this, form, request);
	}

	/**
	 * Steps: check the include permission together with the form's include button, collect the
	 * submitted fields, run the before trigger, copy the values into rs, then either insert
	 * directly or, for a cached result set, store the insert SQL in the cache. After that an
	 * optional stored procedure named in the request runs and the staged binary originals are
	 * dropped. checkException always throws, so formData is returned only on success.
	 */
	public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean sqlDisplay, boolean doUpdate) throws Exception {
		String sql;
		checkActionPermission(sys.getSecurityProperties()
				.formValidateNavigatorAction(), getFormPermission(form)
				.getInclude()
				&& form.getIMGInclude());
		DBConnection connection = rs.getConnection();

		// Arguments: emptyIsValid true, checkRequired true, and alterar = !doUpdate, so values are
		// marked as new on a plain insert but not when doUpdate routes an edit of a cached row
		// here.
		WFRFormData formData = checkFields(sortVisibleComponents(form
				.getMainComponents()), true, request, form, rs, true, !doUpdate, pw);

		formData.setDevelopmentMode(sqlDisplay);

		// rs must be a CachedResultSet; otherwise the cast throws ClassCastException.
		final boolean isCached = ((CachedResultSet) rs).doCache();
		formData.setCached(isCached);

		try {
			boolean posterior = true;
			// A false trigger result skips the write, but updateResultSet on the next line still
			// runs, so rs shows the submitted values either way.
			posterior = formData.executeTrigger("");
			formData.updateResultSet();
			sql = CANCELPOST;
		if (posterior) {
				if (!isCached) {
					StringBuffer logfinal = new StringBuffer();

					// The rule runs only on the direct path, and only after the trigger allowed
					// the write. A result equal to CANCELPOST turns the insert off.
					Variant v = formData.executeRule("");
					if (v != null && CANCELPOST.equals(v.toString())) {
						posterior = false;
					}
					if (posterior) {
						sql = getInsertSQL(form, rs, formData);
						logfinal.append(sql);

						// The auto-increment column name is passed only when formData has one. A
						// non-null return is the generated key, which is written into both
						// formData and rs so later reads see it.
						Object autoInc = connection.execInsertStatement(sql,
								form.getTable(),
								(formData.getAutoincField() != null) ? formData
										.getAutoincField().field : null,
								formData, logfinal);
						if (autoInc != null) {
							formData.changeValue(formData.getAutoincField().field, autoInc);
							rs.updateObject(formData.getAutoincField().field, autoInc);
						}
						formData.updateResultSet();

						// Forms flagged with redoAccess make the system reload its access data on
						// the main connection after the write.
						if (form.redoAccess()) {
							sys.redoAccess(connection());
						}
				} } else {
					// Cached path: the insert SQL is stored in formData and handed to the cached
					// result set. updateSQLInsert replaces an already cached insert when doUpdate
					// routed here; cacheInsert adds a new one.
					sql = getInsertSQL(form, rs, formData);
					formData.setSQL(sql);
					if (doUpdate) {
						((CachedResultSet) rs).updateSQLInsert(formData);
					} else {
						((CachedResultSet) rs).cacheInsert(formData);
					}
					getResultSetProperties(rs).setRefreshMode(REFRESH_CACHED);
				}
			}

			// Procedure name and attribute list come from fixed request parameters. The list is
			// decoded with Functions.fromISOtoBASE, and refresh is false, so the row is not
			// reloaded afterwards.
			String procedure = request
					.getParameter(a.a(""));
			if (procedure != null && procedure.length() > 0) {
				exeStoredProcedureParams(form, procedure, Functions
						.fromISOtoBASE(request
								.getParameter(a.a(""))), false,
						request);
			}

			// commit false: originals are restored into rs and removed, and the staged new values
			// are rolled back without committing.
			rollBackImages(form, rs, false);

		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
			checkException(form, e, ExceptionMessage.LABEL_INCLUDE, connection);
		}

		return formData;
	}

	/**
	 * isClosing is set first so that closeFormResultSet ignores the session guard. Keys are copied
	 * into arrays before each loop because the loops remove entries from the maps they walk.
	 */
	public void close(HttpSession session, boolean closeConnection) throws Exception {
		isClosing = true;
		Object[] keys = rsf.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			closeFormResultSet((String) keys[i], session);
		}

		keys = rso.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];

			// This local variable hides the field rsr, so rso entries are removed here while the
			// field map still holds their result sets; the third loop then handles everything left
			// in the field map.
			ResultSetProperties rsr = rso.get(key);
			rsr.close();
			rso.remove(key);

		}

		keys = rsr.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			ResultSet rs = (ResultSet) keys[i];

			ResultSetProperties rsp = rsr.get(rs);
			rsp.close();
			// Besides closing the properties, the result set itself is closed through
			// db.syncClose.
			db.syncClose(rs);
			rsr.remove(rs);

		}
		if (closeConnection) {
			db.closeConnection();
		}
	}

	public Criteria parseMasterDetail(ResultSet rs, String text,
			HttpServletRequest req) throws Exception {
		return new Criteria(text, rs, this, req);
	}

	/**
	 * SET list: every changed item except auto-increment ones, in item order. WHERE list: each
	 * primary key, taken from the old value when rs has one, so an edited key still finds the
	 * stored row. Each key value is also added to formData under the key name plus a fixed suffix;
	 * a null key is added as an empty string. If no item changed, the result is CANCELPOST.
	 */
	private String getUpdateSQL(WFRForm form, WFRResultSet rs,
			WFRFormData formData) throws Exception {
		String sql = a.a("") + form.getTable() + a.a("");
		boolean vazio = true;

		List<WFRFormData.FormFieldItem> items = formData.getItems();

		// For example, items a (changed), b (unchanged) and id (auto-increment) with key id give a
		// SET part for a only and a WHERE part for id.
		for (int i = 0; i < items.size(); i++) {
			WFRFormData.FormFieldItem item = items.get(i);

			if (item.autoinc) {
				continue;
			}

			if (item.changed) {
				if (!vazio) {
					sql += a.a("");
				}
				sql += item.field + a.a("");
				vazio = false;
			}
		}

		sql += a.a("");
		try {
			List<WFRMetaData> keys = form.getPrimaryKeys();
			for (int i = 0; i < keys.size(); i++) {
				if (i != 0) {
					sql += a.a("");
				}
				Object value = null;
				if (rs.hasOldValue(keys.get(i).toString())) {
					value = rs.getOldObject(keys.get(i).toString());
				} else {
					value = rs.getObject(keys.get(i).toString());
				}
				sql += keys.get(i) + a.a("");
				if (value == null) {
					formData.add(keys.get(i).toString() + a.a(""), "", null,
							false);
				} else {
					formData.add(keys.get(i).toString() + a.a(""), value,
							null, false);
				}
			}
		} catch (Exception ex) {
			logger.error("", sys.getCode(), ex);
			sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, ex, ex.getMessage());
			
		}

		if (vazio) {
			return CANCELPOST;
		} else {
			return sql;
		}
	}
	public ResultSetProperties getObjectResultSetProperties(String key) {
		return rso.get(key);
	}
	/**
	 * Same rewrite as addSQLCondition but with no minimum length: even an empty condition is
	 * inserted.
	 */
	public static String addCondition(String additionalCondition, String sql) {
		if (sql.indexOf(a.a("")) >= 0) {
			sql = sql.replaceAll(a.a(""), a.a("") + additionalCondition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a("") + additionalCondition + a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
		} else {
			Pattern p = Pattern.compile(a.a(""));
			Matcher matcher = p.matcher(sql.toUpperCase());
			String strFiltro = "";
			if (matcher.find()) {
				strFiltro = sql.substring(matcher.start());
				sql = sql.substring(0, matcher.start());
			}

			if (strFiltro.length() == 0) {
				strFiltro = a.a("");
			}
			sql += a.a("") + a.a("") + additionalCondition + a.a("") + a.a("") + strFiltro;
		}
		return sql;
	}
	/**
	 * An unregistered result set is not in insert mode.
	 */
	public boolean isInInsert(ResultSet rs) {
		if (rsr.containsKey(rs)) {
			return rsr.get(rs).getMode() == INCLUDE_MODE;
		} else {
			return false;
		}
	}
	/**
	 * For each field of the component with new bytes staged under its key, one UPDATE is run on
	 * the form's table and data source. Binding order is the value, then the imprint column's
	 * current value when that property is set, then each primary key from rs, matching the order
	 * of the placeholders. The staged original and new bytes for the key are cleared afterwards
	 * whether or not an update ran.
	 */
	public void doUpdateStream(WFRComponent component, ResultSet rs)
			throws Exception {
		String[] comFields = component.getFields();
		for (String campo : comFields) {
			String imprint = component.getProperty(
					ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
			String n = campo + a.a("") + component.getForm().getCode();
			if (getNewData().existsBytes(n)) {

				Object value = getNewData().getObject(n);
				List<Object> o = new ArrayList<Object>();
				String q = a.a("");
				o.add(value);
				if (imprint.length() > 0) {
					q = q + a.a("") + imprint + a.a("");
					o.add(rs.getObject(imprint));
				}
				String sql = a.a("") + component.getForm().getTable()
						+ a.a("") + campo + a.a("") + q + a.a("");
				try {
					List<WFRMetaData> keys = component.getForm()
							.getPrimaryKeys();
					for (int i = 0; i < keys.size(); i++) {
						if (i != 0) {
							sql += a.a("");
						}
						sql += keys.get(i) + a.a("");
						o.add(rs.getObject(keys.get(i).toString()));
					}
				} catch (SQLException ex) {
					logger.error("", sys.getCode(), ex);
					sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, ex);
				}

				logger.info("", sys.getCode(), sql);

				PreparedStatement ps = null;
				try {
					ps = connection(component.getForm().getProperty(
							ComponentProperty.FONTEDEDADOS))
							.getConnection().prepareStatement(sql);

					Functions.setParams(ps, o);
					connection(component.getForm().getProperty(
							ComponentProperty.FONTEDEDADOS)).execStatement(ps);
				} finally {
					// The statement is closed even when execution fails.
					DBConnection.close(ps);
				}
				// The new value is also written into rs so the in-memory row matches the database.
				getNewData().updateResultSet(n, rs, campo);
			}
			getOriginalData().rollBack(n);
			getNewData().removeBytes(n);
		}
	}
	
	/**
	 * Defaults mestreDetalhe to true.
	 */
	public Criteria parseFilter(ResultSet rs, String text,
			HttpServletRequest req) throws Exception {
		return parseFilter(rs, text, req, true);
	}

	private ResultSetProperties createObjectResultSetProperties(String form,
			ResultSet rs) {
		return createResultSetProperties(rso, form, rs);
	}

	public static String getDataType(ResultSet rs, String campo)
			throws Exception {
		return rs.getMetaData().getColumnTypeName(rs.findColumn(campo));
	}

	/**
	 * Builds a WFRFormData from the request, one field at a time. A field already collected is
	 * skipped, so the order of componentes decides which component wins a shared field. Type 'I'
	 * components are handled separately at the end and contribute only when new bytes are staged.
	 * Components marked onlyRootManager or onlyManager are skipped for users lacking that right,
	 * and user is read only for such components.
	 */
	private WFRFormData checkFields(List<WFRComponent> componentes,
			boolean emptyIsValid, HttpServletRequest request, WFRForm form,
			WFRResultSet rs, boolean checkRequired, boolean alterar,
			PrintWriter pw) throws Exception {
		WFRFormData formData = new WFRFormData(rs, request, form, this, pw);

		// Computed once per request from a fixed-name parameter. When true, an empty input is
		// later replaced by a fixed text instead of staying empty.
		boolean emptySubmit = (request.getParameter(a.a("")) != null && request
				.getParameter(a.a("")).equals(""));

		for (WFRComponent component : componentes) {
			for (String campo : component.getFields()) {
				if (!formData.contains(campo)) {
					if (component.getType() != 'I') {
						// A field whose current value is a Criteria.AutoincValue is not read from
						// the request; the placeholder value is added as it is.
						if (!(rs.getObject(campo) instanceof Criteria.AutoincValue)) {
							if ((!component.onlyRootManager() || user
									.isRootManager())
									&& (!component.onlyManager() || user
											.isManagerOf(sys
													.getRealCode()))) {
								String estr = "";
								// The request parameter name is a fixed prefix plus the component
								// code. For a multi-field component, the part for this field is
								// taken from the composite value. Exceptions while reading or
								// splitting are swallowed, and estr keeps whatever it held at that
								// point.
								try {
									estr = Functions
											.fromISOtoBASE(
													request.getParameter(a.a("")
															+ component
																	.getCode()))
											.trim();
									if (component.isMultipleField()) {
										estr = Functions
												.extractCompositeValue(estr)
												.get(campo);
									}
									if (a.a("").equalsIgnoreCase(estr)) {
										estr = "";
									}
								} catch (Exception e) {
								}
								if (emptySubmit && estr.length()==0) {
									estr = a.a("");
								}
								// Required values are checked before any conversion. sendError
								// always throws, so one missing required field aborts the whole
								// collection; the message names the component's description when
								// it has one.
								if (checkRequired && component.isRequired() && (estr.length() == 0)) {
									String description;
									if (((description = component.getDescription()) != null) && (description.length() > 0)) {
										sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, description);
									} else {
										sendError(ExceptionMessage.ERROR_REQUIRED_BLANK_FIELD, null, "");
									}
								}
								// A value equal to this fixed text is neither hashed nor added to
								// formData.
								if (!estr.equals(a.a(""))) {
									// Encrypted components store the MD5 of the input. For one
									// particular field name, the value of another column of rs is
									// prepended before hashing.
									if (component.isCrypt()) {
										if (campo.equalsIgnoreCase(a.a(""))) {
											estr = rs.getString(a.a("")) + estr;
										}
										estr = Functions.MD5AsString(estr);
									}

									Object value = null;

									// This fixed value keeps the column's current value; any other
									// text is converted by the field's data type through
									// getUpdateObjectValue.
									if (estr.equals(a.a(""))) {
										value = rs.getObject(campo);
									} else {
										value = component.getDataField(campo)
												.getDataType()
												.getUpdateObjectValue(estr,
														true);
									}
									// With emptyIsValid false, only non-empty inputs are added;
									// every caller in this class passes true.
									if (emptyIsValid) {
										formData.add(campo, value, component,
												alterar);
									} else {
										if (estr.length() > 0) {
											formData.add(campo, value,
													component, alterar);
										}
									}
								}
							}
						} else {
							formData.add(campo, rs.getObject(campo), component,
									alterar);
						}
					} else {
						// Type 'I' branch: the staged bytes are wrapped in a Data with the field's
						// SQL type, and the imprint column's current value is added next to them
						// when that property is set.
						String imprint = component.getProperty(
								ComponentProperty.CAMPO_COD_IMP_DIGITAL)
								.trim();
						String n = campo + a.a("") + component.getForm().getCode();
						if (getNewData().existsBytes(n)) {
							
							Object obj = getNewData().getObject(n); 
							Data data = new Data(obj, component.getDataField(
											campo).getDataType()
									.getSQLType());
							formData.add(campo, data, component, alterar);
							if (imprint.length() > 0) {
								formData.add(imprint, rs.getObject(imprint),
										component, alterar);
							}

						}
					}
				}
			}
		}
		return formData;
	}
	/**
	 * Closes the component's result set and removes it from both rso and rsr; does nothing when
	 * none is registered.
	 */
	public void closeObjectResultSet(WFRComponent c) throws Exception {
		ResultSetProperties rsp = rso.get(c.getCodeStr());
		if (rsp != null) {
			rsp.close();
			rso.remove(c.getCodeStr());
			rsr.remove(rsp.getResultSet());
		}
	}
	
	public ResultSet search(ResultSet cpy, Object sql, Criteria filters,
			String oper, boolean first, DBConnection connection)
			throws Exception {
		return search(cpy, sql, filters, oper, first, null, 0, connection);
	}

	/**
	 * Collects the names that follow ':' outside single-quoted text, each ending at the first
	 * character in the terminator set. Fixed text is appended to sql first. A name still
	 * unterminated at the end is kept. For example, if a space is among the terminators, "a = :id
	 * and b = ':no'" gives ["id"].
	 */
	public static List<String> getParams(String sql) {
		boolean texto = false;
		sql = sql + a.a("");
		String term = a.a("");
		List<String> vars = new ArrayList<String>();
		String variavel = "";
		boolean procurandoFim = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);

			// Collection is checked before the quote toggle, so a quote inside a name is appended
			// to it unless it is a terminator.
			if (procurandoFim) {
				if (term.indexOf(c) >= 0) {
					procurandoFim = false;
					vars.add(variavel);
					variavel = "";
				} else {
					variavel += c;
				}
			}

			if (c == '\'') {
				texto = !texto;
			}

			if ((!texto) && (c == ':')) {
				variavel = "";
				procurandoFim = true;
			}
		}
		if (variavel.length() > 0) {
			vars.add(variavel);
		}
		return vars;
	}
	
	/**
	 * Reopens through the result set's own connection, registers the new result set under the
	 * given key (callers pass the form code) and moves to its first row. The old properties are
	 * closed by the registration.
	 */
	public ResultSet refreshData(String sql, WFRResultSet rs)
			throws Exception {
		ResultSet novoRs = rs.getConnection().refreshResultSet(rs);
		setFormResultSet(sql, novoRs);
		novoRs.next();
		return novoRs;
	}	
	/**
	 * Runs only when the form names a version column and the current row has a non-null value
	 * there. It selects the first key column where the version and all keys still match; with no
	 * row it throws ERROR_CHECK_COMPETITION_FAILED. keys.get(0) needs at least one primary key.
	 */
	private void checkCompetition(WFRForm form, DBConnection connection,
			WFRFormData formData) throws Exception {
		if (form.getProperty(ComponentProperty.CAMPO_VERSAO).length() <= 0) {
			return;
		}
		if (formData.getResultSet().getObject(
				form.getProperty(ComponentProperty.CAMPO_VERSAO)) == null) {
			return;
		}
		List<WFRMetaData> keys = form.getPrimaryKeys();

		StringBuilder sb = new StringBuilder();
		sb
				.append(a.a("")
						+ keys.get(0)
						+ a.a("")
						+ form.getTable()
						+ a.a("")
						+ form.getProperty(ComponentProperty.CAMPO_VERSAO)
						+ a.a(""));
		for (WFRMetaData key : keys) {
			sb.append(a.a("") + key.getField() + a.a(""));
		}

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.getPreparedStatement(sb.toString());

			ps
					.setObject(
							1,
							formData
									.getResultSet()
									.getObject(
											form
													.getProperty(ComponentProperty.CAMPO_VERSAO)));

			// Parameter 1 is the version, so key i goes to parameter i + 1. For example, keys [id]
			// with version column ver bind 1 = ver and 2 = id.
			for (int i = 1; i <= keys.size(); i++) {
				ps.setObject(i + 1, formData.getResultSet().getObject(
						keys.get(i - 1).getField()));
			}

			rs = ps.executeQuery();
			if (rs.next()) {
				// ok
			} else {
				throw new WFRException(
						ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
			}
		} finally {
			DBConnection.close(rs);
			DBConnection.close(ps);
		}
	}	
	
	/**
	 * An unregistered result set counts as browsing, while isInInsert and isInEdit return false
	 * for it.
	 */
	public boolean isBrowse(ResultSet rs) {
		if (rsr.containsKey(rs)) {
			return rsr.get(rs).getMode() == BROWSE_MODE;
		} else {
			return true;
		}
	}	
	
	/**
	 * The detail rows are filtered by link, whose values are read from rsMaster's current row. The
	 * search uses the form's own connection, and the link is stored with the registration so
	 * getFormLink can return it.
	 */
	public ResultSet getFormResultSet(ResultSet rsMaster, WFRForm form,
			Criteria link) throws Exception {

		ResultSet rs = doMasterDetail(rsMaster, parseSystemParams(form.getSQL()), link, true, form.getConnection(db));
		createFormResultSetProperties(form.getCodeStr(),
				rs).setLink(link);
		return rs;
	}	
	public static boolean isReadOnly(WFRComponent component, ResultSet trs)
			throws Exception {
		return isReadOnly(component.getForm().getSQL(), trs, component
				.getProperty(ComponentProperty.CAMPO));
	}

	/**
	 * The bytes go through a generated temporary file, which is deleted at the end. The original
	 * is captured only on the first write for a key, so repeated writes still roll back to the
	 * stored value. A failure while registering the capture format is only logged, leaving
	 * codeField unchanged.
	 */
	public void writeDigitalToStream(String fieldName, String codeField,
			byte[] b, String formatName, boolean global, WFRForm form,
			ResultSet rs) throws Exception {

		File digital = new File(BinaryData.generateFullFile(b, a.a("")));
		String n = fieldName + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(n)) {
			getOriginalData().setBytesFromResultSet(n, rs, fieldName);
		}
		getNewData().setBytes(n, digital, rs, fieldName);

		getNewData().updateResultSet(n, rs, fieldName);

		try {
			int cod = sys.getDigitalCapture().add(formatName);
			rs.updateInt(codeField, cod);
			logger.info("", sys.getCode(), a.a("") + cod);
		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
		}

		digital.delete();

	}
	private WFRAccessPermission getFormPermission(WFRForm form)
			throws Exception {
		return sys.getAccess().getFormPermission(getUser(), form.getCodeStr());
	}
	/**
	 * Same as the first doMasterDetail but passes the request to search.
	 */
	public ResultSet doMasterDetail(ResultSet rs, Object sql, Criteria filter,
			HttpServletRequest request, boolean defaultFilters)
			throws Exception {
		return search(rs, sql, filter, "AND", defaultFilters, null, 0,
				db, request);
	}	
	
	/**
	 * Unless the data is closing, a session attribute keyed by the form GUID plus a fixed suffix
	 * keeps the form open, and nothing is closed. The form's result set is looked up by code and
	 * then by GUID, and both keys are removed.
	 */
	public void closeFormResultSet(WFRForm f, HttpSession session)
			throws Exception {
		if (!isClosing && session != null
				&& session.getAttribute(f.getGuid() + a.a("")) != null) {
			return;
		}
		String k = f.getCodeStr();
		String g = f.getGuid();

		ResultSetProperties rsp = rsf.get(k);
		if (rsp == null) {
			rsp = rsf.get(g);
		}
		if (rsp != null) {
			rsp.close();
			rsf.remove(k);
			rsf.remove(g);
			rsr.remove(rsp.getResultSet());
		}
		// Each own component's object result set and cache entry are released. Components of type
		// 'D' or 'G' that name a subform also clear two session attributes of that subform and
		// close it recursively.
		for (int i = 0; i < f.getOwnComponents().size(); i++) {
			WFRComponent t = f.getOwnComponents().get(i);

			rsp = rso.get(t.getCodeStr());
			if (rsp != null) {
				rsp.close();
				rso.remove(t.getCodeStr());
				rsr.remove(rsp.getResultSet());
			}

			cache.remove(t.getCodeStr());

			String subForm = t
					.getProperty(ComponentProperty.CODIGO_FORM);
			if (subForm.length() > 0 &&
				!subForm.equals("")
					&& (t.getType() == 'D' || t
							.getType() == 'G')) {
				WFRForm formDetail = sys.getForm(subForm, connection());

				try {
					if (session != null) {
						session.removeAttribute(formDetail.getGuid()
								+ a.a(""));
					}
				} catch (Exception e) {
					logger.error("",  "", e);
				}

				try {
					if (session != null) {
						session.removeAttribute(formDetail.getGuid() + a.a("")
								+ t.getName());
					}
				} catch (Exception e) {
					logger.error("", "", e);
				}
				closeFormResultSet(t
						.getProperty(ComponentProperty.CODIGO_FORM), session);
			}
		}
	}	
	/**
	 * The result set opened here is not registered in rsf, rso or rsr, so the caller must close
	 * it.
	 */
	public ResultSet parseParamsRs(String sql, ResultSet rs,
			HttpServletRequest request) throws Exception {
		return connection().getResultSet(
				new PreparedSQL(parseSystemParams(sql), this, rs, request));
	}	
	/**
	 * Here the attributes are literal argument values: one placeholder per attribute, each bound
	 * as a string, or as SQL NULL when it matches the compared literal. After the call, the form's
	 * cached result set reloads its current row, and refreshRow's result is returned.
	 */
	public boolean exeStroredProcedure(WFRForm form, String nomeStored,
			String atributos, HttpServletRequest request)
			throws Exception {
		String formCode = String.valueOf(form.getCode());

		String p = "";

		List<String> campos = Functions.stringToList(atributos, a.a(""));

		for (int i = 0; i < campos.size(); i++) {
			if (p.length() > 0) {
				p += a.a("");
			}
			p += a.a("");
		}

		DBConnection dbConnection = form.getConnection(db);
		CallableStatement csmt = null;

		try {
			csmt = dbConnection.getConnection().prepareCall(
					a.a("") + nomeStored + a.a("") + p + a.a(""));

			for (int i = 0; i < campos.size(); i++) {
				String value = campos.get(i);
				if (value.compareTo("") == 0) {
					csmt.setNull(i + 1, java.sql.Types.NULL);
				} else {
					csmt.setString(i + 1, value);
				}
			}
			dbConnection.execStatement(csmt);
		} finally {
			DBConnection.close(csmt);
		}
		// getFormResultSet opens and registers the form's result set if none is registered yet.
		CachedResultSet cached = (CachedResultSet) getFormResultSet(formCode);
		return cached.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), request);
	}
	
	public ResultSet doMasterDetail(ResultSet rs, Object sql, Criteria filter,
			boolean defaultFilters, DBConnection connection) throws Exception {
		return search(rs, sql, filter, "AND", defaultFilters, null, 0,
				connection);
	}	
	/**
	 * Reads only the metadata of rs and never moves its cursor; the list is case-insensitive.
	 */
	public static List<String> getAllFields(ResultSet rs, boolean uppercase) throws Exception {
		List<String> lista = new ArrayListCI<String>();
		ResultSetMetaData rsd = rs.getMetaData();
		int numero = rsd.getColumnCount();
		for (int i = 1; i <= numero; i++) {
			if (uppercase) {
				lista.add(rsd.getColumnName(i).toUpperCase());
			} else {
				lista.add(rsd.getColumnName(i));
			}
		}
		return lista;
	}	
	
	
	/**
	 * Checks that the form is not read-only and that its alter button is on. A cached result set
	 * is handed to doInclude with doUpdate true, which replaces the cached insert and returns.
	 * Otherwise the update is built from the changed fields and executed only when the trigger and
	 * the rule allow it and the SET list is non-empty.
	 */
	public WFRFormData doUpdate(WFRForm form, WFRResultSet rs,
			HttpServletRequest request, PrintWriter pw, boolean sqlDisplay)
			throws Exception {

		checkActionPermission(sys.getSecurityProperties()
				.formValidateNavigatorAction(), !getFormPermission(form)
				.getReadOnly()
				&& form.getIMGAlter());
		WFRFormData formData = null;

		DBConnection connection = rs.getConnection();
		String sql = "";

		PreparedStatement ps = null;

		try {
			boolean posterior = true;
			boolean isCached = ((CachedResultSet) rs).isCached();
			
			if (isCached) {				
				return doInclude(form, rs, request, pw, sqlDisplay, true);
			}
			// alterar is true here, so every collected value is marked as an edit.
			formData = checkFields(sortVisibleComponents(form
					.getMainComponents()), true, request, form, rs, true, true,
					pw);
			
			
			formData.setDevelopmentMode(sqlDisplay);
			
			
			
			formData.setCached(isCached);
			posterior = formData
					.executeTrigger("");
			// Unlike doInclude, the rule runs even when the trigger returned false; its result can
			// only turn the write off.
			Variant v = formData.executeRule("");

			if (v != null && CANCELPOST.equals(v.toString())) {
				posterior = false;
			}

			if (posterior) {
				sql = getUpdateSQL(form, rs, formData);
			}

			if (posterior && sql.length() > 0) {
				if (!((CachedResultSet) rs).isCached()) {
					StringBuffer logfinal = new StringBuffer();
					logfinal.append(sql);

					// Parameters are bound by formData in its item order: changed fields first,
					// then the key items getUpdateSQL appended.
					ps = connection.getConnection().prepareStatement(sql);
					formData.setParams(ps, logfinal);
					logger.info("", sys.getCode(), a.a(""), logfinal.toString());

					// The version check runs after binding and before execution, so a stale row
					// fails without being written.
					checkCompetition(form, connection, formData);

					connection.execStatement(ps);
					if (form.redoAccess()) {
						sys.redoAccess(connection());
					}
				} else {
					getResultSetProperties(rs).setRefreshMode(REFRESH_CACHED);
				}
			}
			// Runs even when the write was skipped, so rs always reflects the submitted values.
			formData.updateResultSet();

			String procedure = request
					.getParameter(a.a(""));
			if (procedure != null && procedure.length() > 0) {
				exeStoredProcedureParams(form, procedure, Functions
						.fromISOtoBASE(request
								.getParameter(a.a(""))), false,
						request);
			}

			rollBackImages(form, rs, false);

		} catch (Exception e) {
			checkException(form, e, ExceptionMessage.LABEL_UPDATE, connection);
		} finally {
			DBConnection.close(ps);
		}

		return formData;
	}	
	
	/**
	 * mestreDetalhe is forwarded to Criteria, which then reads values either from rs columns or as
	 * literal filter values.
	 */
	public Criteria parseFilter(ResultSet rs, String text,
			HttpServletRequest req, boolean mestreDetalhe) throws Exception {
		return new Criteria(text, rs, this, req, mestreDetalhe);
	}
	/**
	 * True when text contains any entry of list as a substring; null text gives false. For
	 * example, list ["PK_"] and text "violates PK_ORDERS" give true.
	 */
	private boolean containsString(List<String> list, String text) {
		if (text != null) {
			for (String s : list) {
				if (text.contains(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every constructor creates db through sys, creates cache and calls createSubconnections. This
	 * one builds the connection from an explicit driver name and URL.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface,
			String drivername, String url) throws Exception {
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		db = sys.getNewDBConnection(drivername, url);
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	/**
	 * Builds the condition for one filter item, appends it to sql after operador, and appends its
	 * bind values to values in placeholder order. The field name has a fixed pattern removed and
	 * is expanded through PreparedSQL, whose own values come before the filter value each time the
	 * expression is used. The item type chooses the operator, case folding, accent removal, date
	 * or number parsing and LIKE wrapping.
	 */
	private String doOperator(ResultSet rs, String sql, String campo,
			Criteria.CriteriaItem filtro, String operador, boolean mestreDetalhe,
			List<Object> values, DBConnection connection, HttpServletRequest request)
			throws Exception {

		String name = campo.replaceAll(a.a(""), "");

		Object filterValue = filtro.value;

		String sqlOper = "";
		String prefixValue = "";
		String sufixValue = "";
		String sqlPrefix = "";
		String sqlSufix = "";

		boolean removeCaracter = false;
		boolean isDate = false;
		boolean isNumber = false;
		boolean removeAcentos = false;
		boolean likeOperator = false;

		// This variable holds isCaseSensitive(). When true, text types wrap the column in the
		// connection's upper function and the value is folded the same way, giving
		// case-insensitive matches.
		boolean dataCaseInsensitive = connection.getMetaData().isCaseSensitive();

		PreparedSQL pp = new PreparedSQL(name, this, rs, request);

		// A type not listed here leaves every setting at its initial value.
		switch (filtro.type) {
		case WFRData.SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
			sqlOper = "";
			prefixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionStart()) : "";
			sufixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionEnd()) : "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = dataCaseInsensitive;
			removeAcentos = connection.getMetaData()
					.isRemoveNonAsciiCharsOnTextSearch();
			break;
		case WFRData.SEARCH_TYPE_LIKE_FULL:
			sqlOper = a.a("");
			prefixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionStart()) : "";
			sufixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionEnd()) : "";
			sqlPrefix = a.a("");
			sqlSufix = a.a("");
			removeCaracter = dataCaseInsensitive;
			removeAcentos = connection.getMetaData()
					.isRemoveNonAsciiCharsOnTextSearch();
			likeOperator = true;
			break;
		case WFRData.SEARCH_TYPE_LIKE_POS:
			sqlOper = a.a("");
			prefixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionStart()) : "";
			sufixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionEnd()) : "";
			sqlPrefix = "";
			sqlSufix = a.a("");
			removeCaracter = dataCaseInsensitive;
			removeAcentos = connection.getMetaData()
					.isRemoveNonAsciiCharsOnTextSearch();
			likeOperator = true;
			break;
		case WFRData.SEARCH_TYPE_LIKE_PRE:
			sqlOper = a.a("");
			prefixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionStart()) : "";
			sufixValue = (dataCaseInsensitive) ? (a.a("") + connection
					.getMetaData().getUpperFunctionEnd()) : "";
			sqlPrefix = a.a("");
			sqlSufix = "";
			removeCaracter = dataCaseInsensitive;
			removeAcentos = connection.getMetaData()
					.isRemoveNonAsciiCharsOnTextSearch();
			likeOperator = true;
			break;
		case WFRData.SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = false;
			break;
		case WFRData.SEARCH_TYPE_GREATER:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = false;
			break;
		case WFRData.SEARCH_TYPE_LOWER:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = false;
			break;
		case WFRData.SEARCH_TYPE_GREATER_OR_EQUAL:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = false;
			break;
		case SEARCH_TYPE_LOWER_OR_EQUAL:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			removeCaracter = false;
			break;
		case WFRData.SEARCH_TYPE_EQUAL_DATE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isDate = true;
			break;
		case WFRData.SEARCH_TYPE_GREATER_DATE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isDate = true;
			break;
		case WFRData.SEARCH_TYPE_LOWER_DATE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isDate = true;
			break;
		case WFRData.SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isDate = true;
			break;
		case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isDate = true;
			break;
		// These two share settings. Unlike the *_NUMERIC_NEW types they do not set isNumber, so a
		// string value is bound as it is without number parsing.
		case SEARCH_TYPE_EQUAL_NUMERIC:
		case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			break;
		case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_GREATER_NUMERIC_NEW:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_LOWER_NUMERIC_NEW:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isNumber = true;
			break;
		case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
			sqlOper = a.a("");
			prefixValue = "";
			sufixValue = "";
			sqlPrefix = "";
			sqlSufix = "";
			isNumber = true;
			break;
		}

		// The first condition starts with fixed text; each later one is joined by operador, such
		// as AND.
		if (sql.length() == 0) {
			sql = a.a("");
		} else {
			sql += a.a("") + operador;
		}

		name = prefixValue + pp.toString() + sufixValue;

		sql = sql + a.a("") + a.a("") + name;

		Object newValue = null;

		// In master-detail mode the filter value names a column of rs, and the bound value is that
		// column's current value; a null filter value stays null.
		if (mestreDetalhe) {
			if (filterValue != null) {
				newValue = rs.getObject(filterValue.toString());
			}
		} else {
			if (filterValue instanceof Data) {
				Data d = Data.class.cast(filterValue);
				newValue = d.getValue();
			} else {
				newValue = filterValue;
			}
		}

		// A string equal to a fixed upper-case text is treated as no value.
		if ((newValue != null) && (newValue instanceof String)
				&& (newValue.toString().toUpperCase().equals(""))) {
			newValue = null;
		}

		// With no value, fixed text is appended and only the column expression's own binds are
		// added.
		if (newValue == null) {
			sql += a.a("");
			values.addAll(pp.getValues());
		} else {

			// Date types turn strings into java.sql.Date; unparsable text raises
			// ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT with the text.
			if (isDate && (newValue instanceof String)) {
				try {
					Date d = new Date(Functions.toDate(newValue.toString())
							.getTime());
					values.add(d);

				} catch (Exception e) {
					throw new WFRException(
							ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT,
							newValue);
				}
			} else if (isNumber && (newValue instanceof String)) {
				Number n = Functions.toNumber(newValue.toString());
				if (n == null) {
					throw new WFRException(
							ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT,
							newValue);
				}
				newValue = n;
				values.add(newValue);
			} else {
				if (newValue instanceof String) {
					// The value is folded the same way as the column: lower case when the metadata
					// forces lower case, upper case otherwise.
					if (removeCaracter) {
						if (connection.getMetaData().isForceLowerCase()) {
							newValue = newValue.toString().toLowerCase();
						} else {
							newValue = newValue.toString().toUpperCase();
						}
					}
					if (removeAcentos) {
						newValue = Functions.translateAcentos(newValue
								.toString());
					}
				} else if (likeOperator) {
					if (newValue != null
							&& (!(newValue instanceof String))) {
						newValue = newValue.toString();
					}
				}

				values.addAll(pp.getValues());
				values.add(newValue);
			}

			// formatar valor comparado para banco.
			String p = "";
			// A LIKE placeholder is wrapped in the connection's insertBeforeParameter and
			// appendAfterParameter; other operators use a fixed placeholder.
			if (likeOperator) {

				p = connection.getProperties().insertBeforeParameter
						+ a.a("")
						+ connection.getProperties().appendAfterParameter;
			} else {
				p = a.a("");
			}

			sql = sql + a.a("") + sqlOper + a.a("")
					+ connection.getMetaData().concatValues(sqlPrefix, p, sqlSufix);

			// LIKE_FULL adds three more comparisons on the same column: with fixed text
			// concatenated before the placeholder, after it, and with the bare placeholder. Each
			// one adds the column binds and the value again, so values ends up holding four such
			// pairs in statement order.
			if (filtro.type == WFRData.SEARCH_TYPE_LIKE_FULL) {

				sql = sql + a.a("") + name + a.a("") + sqlOper + a.a("")
						+ connection.getMetaData().concatValues(a.a(""), p);
				sql = sql + a.a("") + name + a.a("") + sqlOper + a.a("")
						+ connection.getMetaData().concatValues(p, a.a(""));
				sql = sql + a.a("") + name + a.a("") + sqlOper + p;

				values.addAll(pp.getValues());
				values.add(newValue);
				values.addAll(pp.getValues());
				values.add(newValue);
				values.addAll(pp.getValues());
				values.add(newValue);
			}

		}

		// Closes the condition with fixed text.
		sql = sql + a.a("");

		return sql;
	}

	/**
	 * BIT and BOOLEAN both count as boolean columns.
	 */
	public static boolean isBoolean(ResultSet resultSet, String f)
			throws Exception {
		int tipo = resultSet.getMetaData().getColumnType(resultSet.findColumn(f));
		return (tipo == java.sql.Types.BIT ) || (tipo == java.sql.Types.BOOLEAN);
	}
	
	/**
	 * Default form: the staged new values are committed when rolled back.
	 */
	public void rollBackImages(WFRForm form, ResultSet form1) throws Exception {
		rollBackImages(form, form1, true);
	}
	public BinaryData getNewData() {
		return nbd;
	}

	/**
	 * The same result set under the same key returns the existing properties unchanged. A
	 * different one replaces them: the old properties are closed and removed from rsr first. New
	 * properties are always bound to the main connection db, whichever connection opened rs.
	 */
	private ResultSetProperties createResultSetProperties(
			Map<String, ResultSetProperties> structure, String form,
			ResultSet rs) {
		if (structure.containsKey(form)) {
			ResultSetProperties p = structure.get(form);
			if (p.getResultSet() == rs) {
				return p;
			} else {
				p.close();
				rsr.remove(p.getResultSet());
			}
		}
		ResultSetProperties nrsp = new ResultSetProperties(db, rs);
		structure.put(form, nrsp);
		rsr.put(rs, nrsp);
		return nrsp;
	}

	public void close(HttpSession session) throws Exception {
		close(session, true);
	}
	/**
	 * Leaves htmlInterface null, so getHtmlInterface returns null for data built this way.
	 */
	public WFRData(WFRSystem sys) throws Exception {
		this.sys = sys;
		db = sys.getNewDBConnection();
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);

	}
	public ResultSet search(ResultSet rs, Object sql, Criteria filtro, String clausula, boolean mestreDetalhe, Criteria filtroCoringa, int type, DBConnection connection) throws Exception {
		return search(rs, sql, filtro, clausula, mestreDetalhe, filtroCoringa, type, connection, null);
		
	}
	/**
	 * beginWork and endWork hand the request to the main connection, which wraps each request's
	 * work.
	 */
	public void beginWork(HttpServletRequest request) {
		db.beginWork(request);
	}
	
	/**
	 * Only fields with a saved original are touched: the original is written back into rs and
	 * dropped, then the staged new value is rolled back with the commit flag.
	 */
	public void rollBackImages(WFRForm form, ResultSet rs, boolean commit) throws Exception {
		for (int i = 0; i < form.getMainImages().size(); i++) {
			WFRComponent component = form.getMainImages().get(
					i);
			String[] campos = component.getFields();
			for (String campo : campos) {
				String n = campo + a.a("") + form.getCode();
				if (getOriginalData().existsBytes(n)) {
					getOriginalData().updateResultSet(n, rs, campo);
					getOriginalData().removeBytes(n);
					getNewData().rollBack(n, commit);
				}
			}
		}
	}
	/**
	 * The connection is created from the named data source and receives this instance.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConnection) throws Exception {
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.dataConnection = dataConnection;
		db = sys.getNewDBConnection(dataConnection, this);
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}
	
	
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface,
			String drivername, String url, String dataConnection)
			throws Exception {
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		this.dataConnection = dataConnection;
		db = sys.getNewDBConnection(drivername, url, dataConnection, this);
		
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}
	/**
	 * Always throws. The exception message is matched first against the connection's primary-key
	 * error fragments, then against its foreign-key ones. On a match, the form's custom message is
	 * translated and thrown as a plain Exception wrapping e; without one, a WFRException carries
	 * the operation label. With no match, e is rethrown unchanged.
	 */
	public void checkException(WFRForm form, Exception e, ExceptionMessage operation, DBConnection connection
			) throws Exception {
		
		
		
		if (connection.getExceptionPrimaryKey() != null && containsString(connection.getExceptionPrimaryKey(), e.getMessage())) {
				
			String errorPrimaryKey = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (errorPrimaryKey.length() > 0) {			
				errorPrimaryKey = Functions.translate(errorPrimaryKey, form, sys.getApplicationResources());
				throw new Exception(errorPrimaryKey, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[] { operation });
			}
		}
		
		
		String msgFK = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim(); 
		
		
		if (connection.getExceptionForeignKey() != null && containsString(connection.getExceptionForeignKey(), e.getMessage())) {
			if (msgFK.length() > 0) {			
				msgFK = Functions.translate(msgFK, form, sys.getApplicationResources());
				throw new Exception(msgFK, e);
			} else {
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, new ExceptionMessage[] { operation });
			}
		}		
		throw e;
	}

		
	/**
	 * The user is also passed to the main connection. parseSystemParams substitutes user
	 * placeholders only after this has been called.
	 */
	public void setUser(WFRAccessUser user) {
		this.user = user;
		this.connection().setAccessUser(user);
	}
	
	public WFRAccessUser getUser() {
		return user;
	}	
	
	
	public ResultSet search(ResultSet rs, Object sql, Criteria filtro, String clausula, boolean mestreDetalhe, DBConnection connection, HttpServletRequest request) throws Exception {
		return search(rs, sql, filtro, clausula, mestreDetalhe, null, 0, connection, request);
	}
	/**
	 * Returns the registered result set if there is one. Otherwise the form is loaded, and a form
	 * with empty SQL yields null and registers nothing. When ENTRAR_COMO_PESQUISA matches the
	 * compared literal, ignoring case, a fixed condition is added. The query runs on the form's
	 * FONTEDEDADOS source, is moved to its first row, and is registered under the given key.
	 */
	public ResultSet getFormResultSet(String form, HttpServletRequest request)
			throws Exception {
		ResultSet rs = null;

		if (!rsf.containsKey(form)) {
			WFRForm f = sys.getForm(form, db);
			if (f.getSQL().length() > 0) {
				String cmd = parseSystemParams(f.getSQL());

				if (f.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) {
					cmd = addSQLCondition(cmd, a.a(""));
				}

				String property = f.getProperty(ComponentProperty.FONTEDEDADOS);
				DBConnection connection = db.getDBConnection(property);
				rs = connection.getResultSet2(new PreparedSQL(cmd, this,
						request));

				rs.next();

				createFormResultSetProperties(form, rs);
			}
		} else {
			rs = rsf.get(form).getResultSet();
		}

		return rs;
	}

	public void endWork(HttpServletRequest request) {
		db.endWork(request);
	}
	
	// Procura tabela principal no sql
	public static String getMainTable(String sql) {

		// Empty or null SQL gives an empty name. The first keyword is looked for in an upper-cased
		// copy, then the second; when the first is found, the index is moved by one. The text from
		// p + 4 on is kept, and a space is appended so that a lone word still ends at a space.
		if ((sql == null) || (sql.trim().length() == 0)) {
			return "";
		}
		int p = sql.toUpperCase().indexOf(a.a(""));
		if (p == -1) {
			p = sql.toUpperCase().indexOf(a.a(""));
		} else {
			p = p + 1;
		}

		sql = sql.substring(p + 4).trim() + ' ';
		// Line breaks, tabs and commas become spaces, so only the first word remains. For example,
		// "orders o, items i " gives "orders". An empty first word returns an empty name.
		sql = sql.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
				.replace(',', ' ');
		if (sql.indexOf(' ') > 0) {
			sql = sql.substring(0, sql.indexOf(' ')).trim();
		} else {
			return "";
		}

		Matcher m = TABLE_NAME_PATTERN.matcher(sql);
		if (m.find()) {
			return m.group();
		}
		

		return "";
	}
	
	/**
	 * Returns true and does nothing when the procedure does not exist. Otherwise it binds one
	 * placeholder per IN field from formData values by column name, logs the call, and runs it as
	 * a query when assign is true or as a plain statement otherwise. A column matching a compared
	 * literal sets the result to false.
	 */
	public boolean execTriggerBefore(WFRForm form, WFRFormData formData,
			String trigger, boolean assign) throws Exception {
		CallableStatement csmt = null;
		boolean result = true;
		try {
			DBConnection connection = form.getConnection(connection());
			if (connection.getMetaData().procedureExists(trigger)) {
				List result2 = null;

				result2 = connection.getMetaData().procedureINFields(trigger);
				String params = "";
				for (int i = 0; i < result2.size(); i++) {
					if (params.length() > 0) {
						params += a.a("");
					}
					params += a.a("");
				}

				csmt = connection.getConnection().prepareCall(
						a.a("") + trigger + a.a("") + params + a.a(""));

				StringBuffer log = new StringBuffer();
				log.append(a.a("") + trigger + a.a("") + params + a.a(""));

				for (int i = 0; i < result2.size(); i++) {
					String colName = (String) result2.get(i);
					Object value = formData.getValue(new String[] { colName });
					Functions.setParam(csmt, i + 1, value);
					if (value!=null) {
					log.append(a.a("") + colName + a.a("") + (i + 1) + a.a("") + value.toString() + "\n");
					} else {
						log.append(a.a("") + colName + a.a("") + (i + 1) + a.a(""));
					}
					
				}
				logger.info("", sys.getCode(), a.a("") + trigger, log
						.toString());

				// In assign mode the columns of the first returned row are copied into formData
				// until a column with a fixed name is seen; that column and all later ones are not
				// copied.
				if (assign) {
					log = new StringBuffer();
					ResultSet rs = null;
					try {
						rs = connection.execQueryStatement(csmt);
						boolean first = true;
						if ((rs != null) && rs.next()) {
							for (int i = 1; i <= rs.getMetaData()
									.getColumnCount(); i++) {
								String field = rs.getMetaData()
										.getColumnName(i);
								if (field
										.equalsIgnoreCase(a.a(""))) {
									first = false;
								}
								if (field
										.equalsIgnoreCase("")) {
									result = false;
								}

								if (first) {

									// Fields already collected get changeValue, with a flag taken
									// from the trigger name's suffix. Others are added through the
									// first component mapped to the field. A field that is still
									// missing raises ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST.
									if (formData.contains(field)) {
										formData.changeValue(field, rs.getObject(field), (trigger.endsWith("")) );
									} else {
										List<WFRComponent> lst = null;
										if ((lst = form
												.getComponentsByField2(field))
												.size() > 0) {
											WFRComponent component = lst
													.get(0);
											formData.add(field, rs
													.getObject(field),
													component, false);
										}
									}
									if (!formData.contains(field)) {
										throw new WFRException(
												ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST,
												field,
												trigger,
												form.getDescription(), Integer.valueOf(form
														.getCode()));
									}
									if (rs.getObject(field) != null) {
									log.append(a.a("") + field + a.a("")
											+ rs.getObject(field).toString() + "\n");
									} else {
										log.append(a.a("") + field + a.a(""));
									}
								}
							}
						}
					} finally {
						DBConnection.close(rs);
					}
					if (log.length() > 0) {
						logger
								.info(
										"",
										sys.getCode(),
										a.a(""), log
												.toString());
					}
				} else {
					connection.execStatement(csmt);
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBConnection.close(csmt);
		}
		return result;
	}	
	public ResultSet search(ResultSet rs, Object sql, Criteria filtro, String clausula, boolean mestreDetalhe) throws Exception {
		return search(rs, sql, filtro, clausula, mestreDetalhe, null, 0, db);
	}
	
	/**
	 * Keeps columns whose table name from the metadata equals the main table of sql, ignoring
	 * case, in column order.
	 */
	public static List<String> getEditablesFields(String sql,
			ResultSet rs) throws Exception {
		List<String> lista = new ArrayList<String>();
		String tabelaPrincipal = getMainTable(sql);
		ResultSetMetaData rsd = rs.getMetaData();
		int numero = rsd.getColumnCount();
		for (int i = 1; i <= numero; i++) {
			String nome = rsd.getColumnName(i);
			if (rsd.getTableName(i).compareToIgnoreCase(tabelaPrincipal) == 0) {
				lista.add(nome);
			}
		}
		return lista;
	}
	/**
	 * Returns null when no result set is registered under the key.
	 */
	public ResultSetProperties getFormResultSetProperties(String form) {
		return rsf.get(form);
	}

	public String getDataConnection() {
		return dataConnection;
	}

	/**
	 * Returns null when no result set is registered under the key.
	 */
	public ResultSet getObjectResultSet(String form) throws Exception {
		if (rso.containsKey(form)) {
			return rso.get(form).getResultSet();
		} else {
			return null;
		}
	}
	/**
	 * Not master-detail: the filter's join type joins the items, and the filter is stored with the
	 * registration. filter must be non-null, since getJoinType is called on it.
	 */
	public ResultSet getFormResultSet(WFRForm form, Criteria filter, HttpServletRequest request) throws Exception {
		ResultSet rs = search(null, new PreparedSQL(parseSystemParams(form
				.getSQL()), this, request), filter, filter.getJoinType(), false, form.getConnection(db));
		createFormResultSetProperties(form.getCodeStr(),
				rs).setFilter(filter);

		return rs;
	}
	
	public static String getTable(ResultSet rs, String campo)
			throws Exception {
		return rs.getMetaData().getTableName(rs.findColumn(campo));
	}	

	/**
	 * Checks the delete permission together with the form's delete button. cancelRowUpdates drops
	 * pending edits so the key values read below are the stored ones. Only when the trigger allows
	 * it and the result set is not cached are the rule, the version check and the DELETE run; in
	 * cached mode nothing is executed here. The commit runs only when the caller asks for it.
	 */
	public WFRFormData doDelete(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter pw, boolean commit, boolean sqlDisplay)
			throws Exception {
		checkActionPermission(sys.getSecurityProperties()
				.formValidateNavigatorAction(), getFormPermission(form)
				.getDelete()
				&& form.getIMGDelete());
		DBConnection connection = rs.getConnection();
		rs.cancelRowUpdates();

		
		// Every result-set column mapped to a component is collected, not just the submitted ones,
		// so triggers and rules see the whole row.
		WFRFormData formData = checkRsFields(form, rs, request, pw);
		formData.setDevelopmentMode(sqlDisplay);

		boolean posterior = true;
		
		boolean isCached = ((CachedResultSet) rs).isCached();
		formData.setCached(isCached);
		
		posterior = formData.executeTrigger("");
		
		StringBuilder sql = new StringBuilder(a.a("")
				+ form.getTable() + a.a(""));

		List<WFRMetaData> keys = form.getPrimaryKeys();
		List<Data> o = new ArrayList<Data>();

		// Each key value is wrapped in a Data with its column's JDBC type, so it is bound with the
		// right type.
		for (int i = 0; i < keys.size(); i++) {

			if (i != 0) {
				sql.append(a.a(""));
			}
			String nomeCampo = keys.get(i).toString();
			Object value = rs.getObject(nomeCampo);
			int type = rs.getMetaData().getColumnType(
					rs.findColumn(nomeCampo));
			sql.append(keys.get(i) + a.a(""));
			o.add(new Data(value, type));

		}

		PreparedStatement ps = null;
		try {

			if (posterior && !isCached) {
				StringBuffer logfinal = new StringBuffer();
				logfinal.append(sql);

				Variant v = formData
						.executeRule("");
				if (v != null && CANCELPOST.equals(v.toString())) {
					posterior = false;
				}

				if (posterior) {

					ps = connection.getConnection().prepareStatement(sql.toString());
					Functions.setParams(ps, o, logfinal);
					logger.info("", sys.getCode(), a.a(""), logfinal.toString());

					checkCompetition(form, connection, formData);

					connection.execStatement(ps);

					if (commit) {
						connection.getConnection().commit();
					}
				}
			}
		} catch (Exception e) {
			logger.error("", sys.getCode(), e);
			checkException(form, e, ExceptionMessage.LABEL_DELETE, connection);
		} finally {
			DBConnection.close(ps);
		}

		return formData;
	}
	public void closeFormResultSet(String form, HttpSession session) throws Exception {
		closeFormResultSet(sys.getForm(form, db), session);
	}

	/**
	 * Returns only the text form of the criteria.
	 */
	public String parseFilter(ResultSet rs, String text) throws Exception {
		return new Criteria(text, rs).toString();
	}
	/**
	 * -6 is the value of java.sql.Types.TINYINT, so all the integer and decimal JDBC types count
	 * as numbers.
	 */
	public static boolean isSQLNumber(int type) {
		if ((type == java.sql.Types.DECIMAL) || (type == java.sql.Types.DOUBLE)
				|| (type == java.sql.Types.FLOAT) || (type == java.sql.Types.BIGINT)
				|| (type == java.sql.Types.INTEGER)
				|| (type == java.sql.Types.NUMERIC) || (type == -6)
				|| (type == java.sql.Types.REAL) || (type == java.sql.Types.SMALLINT)) {
			return true;
		} else {
			return false;
		}
	}
	public void setFile(WFREFile file) {
		this.file = file;
	}
	/**
	 * An unregistered result set is not in edit mode.
	 */
	public boolean isInEdit(ResultSet rs) {
		if (rsr.containsKey(rs)) {
			return rsr.get(rs).getMode() == EDIT_MODE;
		} else {
			return false;
		}
	}
	/**
	 * Only DATE and TIMESTAMP count as dates; TIME does not.
	 */
	public static boolean isSQLDate(int type) {
		if ((type == java.sql.Types.DATE) || (type == java.sql.Types.TIMESTAMP)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Cuts from the first match on an upper-cased copy; sql is returned unchanged when there is no
	 * match.
	 */
	public static String removeOrderBy(String sql) {
		Pattern p = Pattern.compile(a.a(""));
		Matcher matcher = p.matcher(sql.toUpperCase());
		if (matcher.find()) {
			sql = sql.substring(0, matcher.start());
		}
		return sql;
	}
	/**
	 * Registers the result set in rso and rsr, then moves it to its first row; a failure of next()
	 * is ignored.
	 */
	public void setObjectResultSet(String form, ResultSet rs)
			throws Exception {
		createObjectResultSetProperties(form, rs);
		try {
			rs.next();
		} catch (Exception e) {
		}
	}	
	/**
	 * O nome da procedure vai no texto da chamada: só um nome simples é aceito.
	 */
	private static void checkProcedureName(String nomeStored) throws WFRException {
		// (?U) makes \w match Unicode letters and digits, so the name may use only those
		// characters plus '_', '.', '$' and '#', and must not be empty. For example, "sch.proc_1"
		// passes, while "p(1)" is rejected.
		if (!nomeStored.matches("(?U)[\\w.$#]+")) {
			throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
		}
	}

	/**
	 * The whole attribute string is bound as the single parameter. The call is prepared on the
	 * main JDBC connection and executed through connection().
	 */
	public void exeStoredProcedure(String nomeStored, String atributos) throws Exception {
		checkProcedureName(nomeStored);
		CallableStatement csmt = db.getConnection().prepareCall(
				a.a("") + nomeStored + a.a(""));

		csmt.setString(1, atributos);

		connection().execStatement(csmt);

		csmt.close();

	}
	
	public DBConnection connection() {
		return db;
	}	
	/**
	 * Same staging as writeBytesToStream, reading from a file.
	 */
	public void writeFileToStream(String fieldName, File file, WFRForm form, ResultSet rs) throws Exception {
		String n = fieldName + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(n)) {
			getOriginalData().setBytesFromResultSet(n, rs, fieldName);
		}
		getNewData().setBytes(n, file, rs, fieldName);
		getNewData().updateResultSet(n, rs, fieldName);
	}	
	/**
	 * Unlike closeFormResultSet, this leaves the rsr entry, the session and the form's components
	 * untouched.
	 */
	public void justCloseFormResultSet(String form) throws Exception {
		ResultSetProperties rsp = rsf.get(form);
		if (rsp != null) {
			rsf.remove(form);
			rsp.close();
		}
	}

	/**
	 * Here the attributes are field names. One placeholder is made per name, and the list is put
	 * in fixed brackets only when non-empty. Values come from the current row of the form's cached
	 * result set, masked and then converted to update form, and null or empty values are bound as
	 * SQL NULL. With refresh, the row is reloaded by refreshRow, or by refreshData when that
	 * returns false.
	 */
	public void exeStoredProcedureParams(WFRForm form, String nomeStored,
			String atributos, boolean refresh, HttpServletRequest request)
			throws Exception {
		List values = null;
		CachedResultSet trs = (CachedResultSet) getFormResultSet(String
				.valueOf(form.getCode()));
		DBConnection connection = form.getConnection(db);
		values = Functions.stringToList(atributos, a.a(""));

		String p = "";

		for (int i = 0; i < values.size(); i++) {
			if (p.length() > 0) {
				p += a.a("");
			}
			p += a.a("");
		}

		if (p.length() > 0) {
			p = a.a("") + p + a.a("");
		}

		checkProcedureName(nomeStored);
		CallableStatement csmt = null;
		try {
			String command = a.a("") + nomeStored + "" + p + a.a("");

			

			csmt = connection.getConnection().prepareCall(command);
			
			logger.info("", sys.getCode(), command);

			String originalValue;

			for (int i = 0; i < values.size(); i++) {
				originalValue = (String) values.get(i);

				List<WFRComponent> comps = null;
				// A name with no mapped component raises ERROR_PROCEDURE_EXECUTION_FAILED before
				// the call runs.
				if ((comps = form.getComponentsByField2(originalValue)).size() <= 0) {
					throw new WFRException(
							ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
				} else {
					WFRComponent c = comps.get(0);

					// Each further data field of a multi-field component takes the next parameter
					// slot by advancing i. For example, names [a, b], where a maps to a two-field
					// component, fill slots 1 and 2 from a's fields, and b is never read. The i <
					// values.size() check keeps slots within the placeholder count.
					for (int j = 0; (j < c.getDataFields().length)
							&& (i < values.size()); j++) {
						String value = c.getDataFields()[j].getDataType()
								.getMaskedValue(
										trs.getString(c.getFields()[j]));

						value = c.getDataFields()[j].getDataType().getUpdateValue(value, true, false);

						if (j > 0) {
							i++;
						}

						if ((value == null) || (value.equals(""))) {
							csmt.setNull((i + 1), java.sql.Types.NULL);
						} else {
							csmt.setString((i + 1), value);
						}
						logger.info("", sys.getCode(), (i + 1) + a.a("")+value);
					}
				}
			}
			connection.execStatement(csmt);

		} finally {
			DBConnection.close(csmt);
		}

		if (refresh) {
			if (!trs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(),
					request)) {					
				refreshData(form.getCodeStr(), trs);
			}
		}
	}	
	/**
	 * True only when the driver reports the column as columnNoNulls; columnNullableUnknown counts
	 * as nullable.
	 */
	public static boolean isNoNull(ResultSet rs, String f) throws Exception {
		return rs.getMetaData().isNullable(rs.findColumn(f)) == ResultSetMetaData.columnNoNulls;
	}	
	public WFREFile getFile() {
		if (file == null) {
			return sys.getFile();
		} else {
			return file;
		}
	}	
	/**
	 * The column list and the placeholder list are built in parallel from the changed,
	 * non-auto-increment items. The first item gets different separators from later ones. With no
	 * such item, the metadata's empty-insert clause from the form's connection is used, or
	 * ERROR_AT_LEAST_ONE_FIELD_WITH_DATA is thrown when there is none.
	 */
	public String getInsertSQL(WFRForm form, WFRResultSet rs,
			WFRFormData formData) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringBuilder sq = new StringBuilder();
		DBConnection connection = form.getConnection(db);
		List<WFRFormData.FormFieldItem> items = formData.getItems();
		sb.append(a.a("") + form.getTable());
		sq.append(a.a(""));
		boolean empty = true;

		for (int i = 0; i < items.size(); i++) {
			WFRFormData.FormFieldItem item = items.get(i);

			if (item.autoinc) {
				continue;
			}

			if (item.changed) {
				if (!empty) {
					sq.append(a.a(""));
					sb.append(a.a(""));
				} else {
					sq.append(a.a(""));
					sb.append(a.a(""));
				}

				sb.append(item.field);
				sq.append(a.a(""));
				empty = false;
			}

		}

		if (!empty) {
			sb.append(a.a(""));
			sq.append(a.a(""));
			sb.append(a.a("")).append(sq);

		} else {
			if (connection.getMetaData().suportEmptyINSERT().length() > 0) {
				sb.append(connection.getMetaData().suportEmptyINSERT());
			} else {
				throw new WFRException(
						ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
			}
		}

		return sb.toString();
	}	
	public ResultSet search(ResultSet rs, Object sql, Criteria filtro,
			String clausula, boolean mestreDetalhe, Criteria filtroCoringa,
			DBConnection connection) throws Exception {
		return search(rs, sql, filtro, clausula, mestreDetalhe, filtroCoringa,
				0, connection);
	}
	
	
	/**
	 * Works like order2 but starts from the cached result set's own SQL, connection and
	 * parameters, so the bound values carry over to the reordered query. Failures are logged and
	 * swallowed, so null can be returned.
	 */
	public ResultSet order(CachedResultSet crs, String ordem)
			throws Exception {

		String strOrdem = ordem;
		
		String sql = crs.getSQL();
		DBConnection connection = crs.getConnection();
		

		if (ordem.trim().length() > 0) {

			// A trailing part found after the marker position plus 13, or from a case-insensitive
			// pattern match, is kept in adicional. The order is then inserted before the tail
			// pattern or appended, and adicional is put back at the end.
			if (sql.indexOf(a.a("")) >= 0) {
				sql = sql.replaceAll(a.a(""), a.a("") + strOrdem + a.a(""));
			} else {
				String adicional = "";
				if (sql.indexOf(a.a("")) >= 0) {
					adicional = sql.substring((sql.indexOf(a.a("")) + 13), sql.length());
				} else {
					Pattern p = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
					Matcher matcher = p.matcher(sql.toUpperCase());
					if (matcher.find()) {				
						adicional = sql.substring(matcher.start());
						sql=sql.substring(0, matcher.start());
					}
				}
				sql = sql.replaceAll(a.a(""), "");
				
				Pattern p = Pattern.compile(a.a(""));
				Matcher matcher = p.matcher(sql.toUpperCase());
				if (matcher.find()) {
					sql = sql.substring(0, matcher.start()) + a.a("") + ordem + a.a("") + adicional;
				} else {
					sql += a.a("") + ordem + a.a("") + adicional;
				}
			}
		} else {

			// With an empty order, SQL changes only when the marker sits after position 0. The
			// text from 13 characters past it is kept and appended back only when it contains
			// fixed text.
			int desloc = 0;

			if ((desloc = sql.indexOf(a.a(""))) > 0) {
				String trailing = sql.substring(desloc + 13, sql
						.length());

				sql = sql.replaceAll(a.a(""), "");
				sql = sql.replaceAll(a.a(""), "");
				Pattern p = Pattern.compile(a.a(""));
				Matcher matcher = p.matcher(sql.toUpperCase());
				if (matcher.find()) {
					sql = sql.substring(0, matcher.start());
				}
				sql = sql + a.a("");

				if ((desloc > 0)
						&& (trailing.toUpperCase()
								.indexOf(a.a("")) > -1)) {
					sql = sql + trailing;
				}

			}

		}

		ResultSet rs = null;

		try {
			rs = connection.getResultSet2(sql, crs.getParams());
			rs.next();
		} catch (Exception e) {
			logger.info("", sys.getCode(), a.a("") + sql);
			logger.error("", "", e);
		}
		return rs;
	}

	private ResultSetProperties createFormResultSetProperties(String form,
			ResultSet rs) {
		return createResultSetProperties(rsf, form, rs);
	}
	/**
	 * Uses the same key scheme as setCachedValue; returns null when nothing is cached.
	 */
	public Object getCachedValue(WFRForm f, String componentName) {
		String n = componentName + a.a("") + f.getCode();

		return cache.get(n);
	}
	/**
	 * Does nothing when no result set is registered for the form.
	 */
	public void setFormFilter(String form, Criteria link) {
		if (rsf.containsKey(form)) {
			rsf.get(form).setFilter(link);
		}
	}
	/**
	 * Full search. String SQL becomes a PreparedSQL bound from rs or the request, and values
	 * starts as a copy of its binds, so the filter binds follow them. Filter items are joined by
	 * clausula and wildcard items always by AND. The combined conditions are inserted into the SQL
	 * before it runs; on failure the SQL and numbered values are logged and the exception is
	 * rethrown.
	 */
	public ResultSet search(ResultSet rs, Object sql, Criteria filtro, String clausula, boolean mestreDetalhe, Criteria filtroCoringa, int type, DBConnection connection, HttpServletRequest request) throws Exception {
		String baseSQL;
		if (sql instanceof String) {
			if (rs != null) {
				sql = new PreparedSQL(parseSystemParams(sql.toString()),
						this, rs, request);
			} else {
				sql = new PreparedSQL(parseSystemParams(sql.toString()),
						this, request);
			}
		}

		// parseSystemParams runs again on the prepared text, so placeholders added during
		// preparation are substituted as well.
		baseSQL = parseSystemParams(sql.toString());

		String cachedSQL = "";

		List<Object> values = null;
		if (sql instanceof PreparedSQL) {
			values = new ArrayList<Object>(((PreparedSQL) sql).getValues());
		} else {
			values = new ArrayList<Object>();
		}

		if (filtro != null && filtro.size() > 0) {
			for (Iterator<String> iterator = filtro.getKeys(); iterator.hasNext();) {
				String itemCampo = iterator.next();
								
				cachedSQL = doOperator(rs, cachedSQL, itemCampo, filtro.getItem(itemCampo),
						clausula, mestreDetalhe, values, connection, request);
				
				
				if (baseSQL.toUpperCase().indexOf(a.a("")) >= 0) {
					baseSQL = baseSQL.replace(a.a(""), a.a(""));
					baseSQL = baseSQL.replaceAll(a.a(""),
							a.a(""));
				}
				

			}
		}

		if (filtroCoringa != null && filtroCoringa.size() > 0) {
			for (Iterator<String> iterator = filtroCoringa.getKeys(); iterator
					.hasNext();) {
				String itemCampo = iterator.next();

				cachedSQL = doOperator(rs, cachedSQL, itemCampo, filtroCoringa
						.getItem(itemCampo), "AND", mestreDetalhe,
						values, connection, request);
				if (baseSQL.toUpperCase().indexOf(a.a("")) >= 0) {
					baseSQL = baseSQL.replace(a.a(""), a.a(""));

					baseSQL = (a.a("") + baseSQL + a.a("")).replaceAll(a.a(""), a.a(""));

					baseSQL = baseSQL.replaceAll(a.a(""),
							a.a(""));
					

				}
			}

		}
				
		// Conditions are inserted only when cachedSQL holds more than one character; they replace
		// the marker text or wrap the SQL together with its tail.
		if (cachedSQL.length() > 1) {
			cachedSQL = cachedSQL + a.a("");
			
			// When baseSQL contains both fixed texts and cachedSQL contains neither the fixed text
			// nor AND, cachedSQL is cut down to the text between its first fixed delimiter and the
			// next.
			if ((baseSQL.toUpperCase().indexOf(a.a("")) >= 0  && baseSQL.toUpperCase().indexOf(a.a("")) >= 0) && (cachedSQL.toUpperCase().indexOf(a.a("")) < 0 && cachedSQL.toUpperCase().indexOf("AND") < 0)) {
				cachedSQL = cachedSQL.substring(cachedSQL.indexOf(a.a("")) + 1,
						cachedSQL.indexOf(a.a("")));
			}

			if (baseSQL.indexOf(a.a("")) >= 0) {

				if (baseSQL.toUpperCase().indexOf(a.a("")) >= 0) {
					baseSQL = baseSQL.replaceAll(a.a(""), a.a("") + cachedSQL + a.a(""));
					baseSQL = baseSQL.replaceAll(a.a(""), a.a("") + cachedSQL + a.a(""));
					baseSQL = baseSQL.replaceAll(a.a(""), a.a(""));
				} else {
					baseSQL = baseSQL.replaceAll(a.a(""), a.a("") + cachedSQL + a.a(""));
					baseSQL = baseSQL.replaceAll(a.a(""), a.a("") + cachedSQL + a.a(""));
					baseSQL = baseSQL.replaceAll(a.a(""), a.a(""));
				}
				
			} else {
			
				// The tail pattern is searched only after the last ')', so clauses inside earlier
				// parenthesised parts are not cut. With no ')' the index is -1 and the whole SQL
				// is searched.
				int ultimoParen = baseSQL.lastIndexOf(')');
				String oterceiro = baseSQL.substring(ultimoParen + 1, baseSQL
						.length());
				String left = a.a("");

				Pattern p = Pattern.compile(a.a(""));
				Matcher m = p.matcher(oterceiro.toUpperCase());
				if (m.find()) {
					left = oterceiro.substring(m.start());
					baseSQL = baseSQL.substring(0, ultimoParen + 1) + oterceiro.substring(0, m.start());
				}

				cachedSQL = cachedSQL.replaceAll(a.a(""), "");
				left = left.replaceAll(a.a(""), "");

				baseSQL = a.a("") + baseSQL + a.a("") + cachedSQL + a.a("") + left;
			}
		}

		// A filter flagged as empty data adds a fixed condition through addSQLCondition.
		if ((filtro != null) && (filtro.isEmptyData())) {
			baseSQL = addSQLCondition(baseSQL, a.a(""));
		}

		ResultSet result = null;

		try {
			
			// Type 0 opens through getResultSet2 and moves to the first row; other types use
			// getResultSet and do not move the cursor. When the driver name matches the compared
			// literal, a random number is appended inside fixed text, so each statement text is
			// distinct.
			if (type == 0) {
				if ("".equalsIgnoreCase(connection.getProperties().drivername)) {
					baseSQL =  baseSQL +  a.a("")+Math.random()+a.a("");
				}
				result = connection.getResultSet2(baseSQL,
						values);
				result.next();
			} else {
				result = connection.getResultSet(baseSQL, values);
			}
		} catch (Exception e) {

			StringBuffer sb = new StringBuffer();

			sb.append(baseSQL);

			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) != null) {
					sb.append(i + a.a("") + values.get(i).toString());
				} else {
					sb.append(i + a.a(""));
				}
			}
			logger.info("", sys.getCode(), a.a(""), sb.toString());
			logger.info("", sys.getCode(), a.a(""), e);
			throw e;
		}

		return result;

	}
	/**
	 * Each result-set column mapped to at least one component is added with its current value and
	 * the first such component; unmapped columns are skipped.
	 */
	private WFRFormData checkRsFields(WFRForm form, WFRResultSet rs,
			HttpServletRequest request, PrintWriter pw) throws Exception {
		WFRFormData formData = new WFRFormData(rs, request, form, this, pw);

		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {

			List<WFRComponent> componentes = null;

			if ((componentes = form.getComponentsByField2(rs.getMetaData().getColumnName(i))).size() > 0) {
				WFRComponent component = componentes.get(0);
				Object value = rs.getObject(rs.getMetaData().getColumnName(i));
				formData.add(rs.getMetaData().getColumnName(i), value, component);
			}
		}

		return formData;
	}

	/**
	 * The original is captured only on the first write for the key, so a rollback returns to the
	 * stored value even after several writes; the new bytes are then written into rs.
	 */
	public void writeBytesToStream(String fieldName, byte[] bytes, WFRForm form, ResultSet rs) throws Exception {
		String n = fieldName + a.a("") + form.getCode();
		if (!getOriginalData().existsBytes(n)) {
			getOriginalData().setBytesFromResultSet(n, rs, fieldName);
		}
		getNewData().setBytes(n, bytes, rs, fieldName);
		getNewData().updateResultSet(n, rs, fieldName);
	}
	/**
	 * Uses the system's default connection settings.
	 */
	public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception {
		this.sys = sys;
		this.htmlInterface = htmlInterface;
		db = sys.getNewDBConnection();
		cache = new HashMap<String, Object>();
		db.createSubconnections(sys);
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}	
}
