/*
 * Loads stored procedure names and their parameters when a connection is set, and answers
 * parameter lookups from that map. setConnection first applies the base configuration, then runs
 * one query for the procedures and one parameterized query per procedure, splitting parameters
 * into input and output lists.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;

public class DBMSSQLMetadata extends DBMetadata implements Serializable {

	private static final long serialVersionUID = 6282880415437558374L;
	/**
	 * Keyed by the procedure name exactly as read, so lookups are exact and case-sensitive.
	 */
	private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLMetadata.DBMSSQLProcedure>();

	private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);

	@Override
	public boolean procedureExists(String key) {
		return procedures.containsKey(key);
	}

	@Override
	public List<String> procedureINFields(String key) {
		// Returns the stored list itself, so a caller's changes alter the map; unknown names get
		// an immutable empty list.
		if (procedureExists(key))
			return procedures.get(key).IN;
		return Collections.emptyList();
	}

	@Override
	public String suportEmptyINSERT() {
		return a.a("");
	}

	/**
	 * For a WFRResultSet, data means a current row number other than zero; for any other set,
	 * reading column 1 without error counts as data.
	 */
	public static boolean hasData(ResultSet rs) {
		try {
			if (rs instanceof WFRResultSet) {
				return rs.getRow() != 0;
			} else {
				rs.getObject(1);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private class DBMSSQLProcedure implements Serializable {
		private static final long serialVersionUID = -6176985634673561102L;
		public List<String> OUT = new ArrayList<String>();
		public List<String> IN = new ArrayList<String>();
	}

	@Override
	public List<String> procedureOUTFields(String key) {
		if (procedureExists(key))
			return procedures.get(key).OUT;
		return Collections.emptyList();
	}

	@Override
	public void setConnection(DBConnection con) {
		super.setConnection(con);
		ResultSet procs = null;
		try {
			procs = con.getResultSet(a.a(""));
			while (procs.next()) {
				DBMSSQLProcedure p = new DBMSSQLProcedure();
				ResultSet params = null;
				try {
					params = con.getResultSetParameterized(
							a.a(""),
							procs.getLong(a.a("")));
					while (params.next()) {
						// Drops the first character of each parameter name; a boolean column sends
						// the name to the output or input list.
						String name = params.getString(a.a("")).substring(1);
						if (params.getBoolean(a.a(""))) {
							p.OUT.add(name);
						} else {
							p.IN.add(name);
						}
					}
				} finally {
					DBConnection.close(params);
				}
				procedures.put(procs.getString(a.a("")), p);
			}
		} catch (Exception e) {
			// Failures are only logged, so procedures read before the error stay in the map.
			logger.error("", "", e);
		} finally {
			DBConnection.close(procs);
		}
	}

}
