/*
 * Keeps a paged result set where each newly inserted row becomes a one-row page placed right after
 * the current page, and can hold back the SQL inserts for later. insertRow and cacheInsert copy
 * the pending insert row into a new page and make it current. cacheInsert also queues that page in
 * ucache, with its form data in updates. applyCachedUpdates later runs, for each queued page still
 * in the cache, the before-insert trigger and rule, the insert, and the after-insert rule.
 * deleteRow and cleanCachedUpdates drop queued entries, and checkException turns key-constraint
 * failures into user messages.
 */
package wfr.database;

import wfr.database.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;

public class CachedResultSet extends WFRResultSet {

	private static final long serialVersionUID = 1L;
	/**
	 * Form data for each page, keyed by the page row set object itself; filled by cacheInsert and
	 * updateSQLInsert and read by applyCachedUpdates.
	 */
	private HashMap<Object, WFRFormData> updates = new HashMap<Object, WFRFormData>();
	private static Logger logger = Logger.getLogger(CachedResultSet.class);
	/**
	 * Only read and written through doCache and setDoCache; every constructor starts it at false.
	 */
	private boolean docache;
	/**
	 * Pages whose inserts are still pending; isCached reports true while any remain.
	 */
	private List<Object> ucache = new ArrayList<Object>();

	/**
	 * Builds one criterion per key field and searches for matching rows. It returns null when data
	 * holds nothing for this set or when building or searching throws, so callers cannot tell a
	 * failure from a missing row.
	 */
	private ResultSet getRow(List<WFRMetaData> fields, WFRData data, String keywcl,
			HttpServletRequest request) {
		ResultSet result = null;
		try {
			if (data.hasData(this)) {
				Criteria c = new Criteria();
				boolean valid = true;
				for (int x = 0; x < fields.size(); x++) {
					WFRMetaData field = fields.get(x);
					c.addItem(field.getRealField(), field, 15);
				}
				if (valid)
					result = data.search(this, keywcl, c, "AND", true, null, 2, con, request);
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public CachedResultSet(String query, List<Object> params, DBConnection con, int rstype, int rsconc, int rshold)
			throws Exception {
		super(query, params, con, rstype, rsconc, rshold, null);
		docache = false;
	}

	public boolean doCache() {
		return docache;
	}

	public CachedResultSet(String query, DBConnection con, int rstype, int rsconc, int rshold) throws Exception {
		super(query, Collections.EMPTY_LIST, con, rstype, rsconc, rshold, null);
		docache = false;
	}

	/**
	 * Returns false without touching the cache when any field reads null in the current row or
	 * cannot be read, or when the copied insert row does not yield exactly one row.
	 */
	public boolean insertRow(List<WFRMetaData> fields, WFRData data, String q) throws SQLException {
		boolean b = false;
		boolean complete = true;
		for (int x = 0; x < fields.size(); x++) {
			try {
				if (getObject(fields.get(x).toString()) == null) {
					complete = false;
				}
			} catch (Exception e) {
				complete = false;
			}
		}
		if (complete) {
			ResultSet irs = new InsertResultSet(this);
			if (irs != null) {
				CachedRowSetImpl2 crs;
				crs = new CachedRowSetImpl2();
				crs.populate(irs);
				if (crs.size() == 1) {
					int pos = -1;
					// Places the new page right after the current one, and appends it when the
					// current page is last. Example: with cache [p0, p1] and rs at p0, indexOf
					// gives 0, which is not 1, so the new page goes to index 1, ahead of p1.
					if ((pos = cache.indexOf(rs)) == cache.size() - 1) {
						cache.add(crs);
					} else {
						cache.add(pos + 1, crs);
					}
					rs.moveToCurrentRow();
					// An empty previous page is closed and dropped, so page only advances when the
					// old page stays in the cache.
					if (rs.size() == 0) {
						rs.close();
						cache.remove(rs);
					} else {
						page = page + 1;
					}
					rs = crs;
					rs.next();
					b = true;
					checkCacheContent();
					storeRow();
					// Case-insensitive keys, so field names that differ only in case collapse into
					// one entry.
					Map<String, Object> finsert = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
					for (int x = 0; x < fields.size(); x++) {
						finsert.put(fields.get(x).getField(), rs.getString(fields.get(x).getField()));
					}
					if (finsert.size() > 0)
						ignoreInserted(finsert);
				}
			}
		}
		return b;
	}

	public void cleanCachedUpdates() {
		ucache.clear();
		updates.clear();
	}

	/**
	 * Records form data for the current page without adding it to ucache, so applyCachedUpdates
	 * uses it only if the page is already queued.
	 */
	public void updateSQLInsert(WFRFormData data) {
		updates.put(rs, data);
		logger.info("SYSTEM", "", a.a("") + data.getSQL());
		for (int x = 0; x < (data.getValues()).size(); x++) {
			logger.info("SYSTEM", "", (x + 1) + a.a("") + data.getValues().get(x));
		}
	}

	@Override
	public void deleteRow() throws SQLException {
		// Drops the pending entries first, so a deleted page is never inserted later.
		ucache.remove(rs);
		updates.remove(rs);
		super.deleteRow();
	}

	public void setDoCache(boolean en) {
		docache = en;
	}

	/**
	 * True when val contains any key as a substring; a null val or an empty list gives false.
	 */
	private boolean containsString(List<String> keys, String val) {
		if (val != null)
			for (String s : keys) {
				if (val.contains(s)) {
					return true;
				}
			}
		return false;
	}

	public CachedResultSet(String query, DBConnection con) throws Exception {
		super(query, Collections.EMPTY_LIST, con, -1, -1, -1, null);
		docache = false;
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		super.moveToInsertRow();
	}

	/**
	 * Always throws. Primary-key patterns are checked first, then foreign-key ones, each matched
	 * as a substring of the exception message. A match prefers the form's custom message,
	 * translated, over the standard one; any other exception is rethrown unchanged.
	 */
	private void checkException(WFRForm form, Exception ex, ExceptionMessage user, DBConnection con) throws Exception {
		if (con.getExceptionPrimaryKey() != null && containsString(con.getExceptionPrimaryKey(), ex.getMessage())) {
			String customMessage = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (customMessage.length() > 0) {
				customMessage = Functions.translate(customMessage, form, form.getSystem().getApplicationResources());
				throw new Exception(customMessage, ex);
			} else
				throw new WFRException(ex, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[] { user });
		} else {
			String customMessage = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
			if (con.getExceptionForeignKey() != null && containsString(con.getExceptionForeignKey(), ex.getMessage())) {
				if (customMessage.length() > 0) {
					customMessage = Functions.translate(customMessage, form, form.getSystem()
							.getApplicationResources());
					throw new Exception(customMessage, ex);
				} else {
					throw new WFRException(ex, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT,
							new ExceptionMessage[] { user });
				}
			} else
				throw ex;
		}
	}

	/**
	 * Copies columns by position, so the fetched row must have the same column order as this set.
	 * Only the first match is used; false means no search result or no row.
	 */
	public boolean refreshRow(List<WFRMetaData> keys, WFRData data, String keywcl, HttpServletRequest request)
			throws Exception {
		boolean b = false;
		ResultSet rrs;
		if ((rrs = getRow(keys, data, keywcl, request)) != null) {
			if (rrs.next()) {
				for (int col = 1; col <= rrs.getMetaData().getColumnCount(); col++) {
					updateObject(col, rrs.getObject(col));
				}
				b = true;
			}
		}
		return b;
	}

	/**
	 * Unlike insertRow, there is no field check, and the insert is queued rather than applied.
	 */
	public boolean cacheInsert(WFRFormData data) throws SQLException {
		boolean b = false;
		ResultSet irs = new InsertResultSet(this);
		if (irs != null) {
			CachedRowSetImpl2 crs;
			crs = new CachedRowSetImpl2();
			crs.populate(irs);
			if (crs.size() == 1) {
				int pos = -1;
				if ((pos = cache.indexOf(rs)) == cache.size() - 1) {
					cache.add(crs);
				} else {
					cache.add(pos + 1, crs);
				}
				rs.moveToCurrentRow();
				// Advances only while page stays below the last index. Example: after the add the
				// cache size is 2 and page is 0, so page becomes 1.
				if (page() < cache.size() - 1)
					page = page + 1;
				rs = crs;
				rs.next();
				b = true;
				ucache.add(rs);
				updates.put(rs, data);
				// Removes empty pages here, including a previous page left empty.
				checkCacheContent();
				storeRow();
				logger.info("SYSTEM", "", a.a("") + data.getSQL());
			}
		}
		return b;
	}

	// Removes and closes empty pages from the cache
	private void checkCacheContent() {
		int x;
		for (x = 0; x < cache.size(); x++) {
			if (cache.get(x).size() <= 0) {
				ResultSet mrs = cache.get(x);
				try {
					cache.remove(mrs);
					// Steps back after a removal so the element shifted into slot x is checked
					// too; with page sizes [0, 0, 3], both empty pages go.
					x--;
				} finally {
					DBConnection.close(mrs);
				}
			}
		}
	}

	/**
	 * Errors are swallowed, so columns before a failure may already be nulled.
	 */
	public void setNullAutoincValues() {
		try {
			ResultSetMetaData rsmd = getMetaData();
			for (int x = 1; x <= rsmd.getColumnCount(); x++) {
				if (rsmd.isAutoIncrement(x)) {
					updateNull(x);
				}
			}
		} catch (Exception e) {
		}
	}

	public void applyCachedUpdates(DBConnection connection, PrintWriter out) throws Exception {
		// Works on a snapshot of ucache and skips pages no longer in the cache. Entries stay in
		// ucache afterwards until cleanCachedUpdates is called.
		Object[] cac = ucache.toArray();
		for (int x = 0; x < cac.length; x++) {
			if (!cache.contains(cac[x]))
				continue;
			CachedRowSetImpl2 cached = (CachedRowSetImpl2) cac[x];
			try {
				// Makes the page current so the key write-back and updateResultSet act on its
				// single row; a failed move is ignored.
				rs = cached;
				rs.first();
			} catch (Exception e) {
			}
			WFRFormData formData = updates.get(cac[x]);
			formData.setPrintWriter(out);
			StringBuffer sqlf = new StringBuffer();
			formData.executeTrigger("_BEFORE_INS", false);
			formData.executeRule("Antes de Inserir", false);
			sqlf.append(formData.getInsertSQL());
			PreparedStatement ps = null;
			try {
				Object autoincReturn = null;
				if ((autoincReturn = con.execInsertStatement(
						formData.getInsertSQL(), formData.getForm().getTable(),
						formData.getAutoincField() != null ? formData.getAutoincField().field : null, formData, sqlf)) != null) {
					// A returned generated key is written to both the form data and the page row.
					formData.changeValue(formData.getAutoincField().field, autoincReturn);
					rs.updateObject(formData.getAutoincField().field, autoincReturn);
				}
				formData.updateResultSet();
			} catch (Exception e) {
				// checkException always throws, so the first failure ends the loop: later pages
				// are not inserted and this page's after-insert rule does not run.
				checkException(formData.getForm(), e, ExceptionMessage.LABEL_INCLUDE, connection);
			} finally {
				DBConnection.close(ps);
			}
			formData.executeRule("Depois de Inserir", false);
		}
	}

	public boolean isCached() {
		return !ucache.isEmpty();
	}

}
