/*
 * When a connection is set, this reads the JDBC driver's metadata and builds two maps, both
 * ignoring case, from each procedure name to its input and output parameter names. The lookup
 * methods answer from these maps. Until setConnection has run, lookups find no procedure and
 * return empty lists.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wfr.util.Logger;

/**
 * Metadados para os bancos sem classe propria: os procedimentos e os seus
 * parametros de entrada e saida vem do DatabaseMetaData do driver JDBC.
 */
public class DBGenericMetadata extends DBMetadata implements Serializable {

	private static final long serialVersionUID = -3925560262546290113L;
	private static Logger logger = Logger.getLogger(DBGenericMetadata.class);

	/**
	 * A name is put into in and out together, so a key is present in one map exactly when it is in
	 * the other.
	 */
	private Map<String, List<String>> in = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, List<String>> out = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public boolean procedureExists(String key) {
		// Only names listed by the first metadata query count as procedures; parameter rows never
		// add entries.
		return in.containsKey(key);
	}

	@Override
	public List<String> procedureINFields(String key) {
		if (procedureExists(key))
			return in.get(key);
		return Collections.emptyList();
	}

	@Override
	public List<String> procedureOUTFields(String key) {
		if (procedureExists(key))
			return out.get(key);
		return Collections.emptyList();
	}

	@Override
	public void setConnection(DBConnection con) {
		super.setConnection(con);
		ResultSet procs = null;
		try {
			DatabaseMetaData md = con.getConnection().getMetaData();
			// A null catalog and schema leave the search unrestricted, and "%" matches every
			// procedure name.
			procs = md.getProcedures(null, null, "%");
			while (procs.next()) {
				String name = procs.getString("PROCEDURE_NAME");
				in.put(name, new ArrayList<String>());
				out.put(name, new ArrayList<String>());
			}
			DBConnection.close(procs);
			procs = md.getProcedureColumns(null, null, "%", "%");
			while (procs.next()) {
				String name = procs.getString("PROCEDURE_NAME");
				// Parameters of procedures the first query did not list are skipped, so
				// in.get(name) below is never null.
				if (!in.containsKey(name))
					continue;
				String column = procs.getString("COLUMN_NAME");
				// INOUT parameters go into both lists; return values, result columns and unknown
				// kinds are dropped.
				switch (procs.getShort("COLUMN_TYPE")) {
				case DatabaseMetaData.procedureColumnIn:
					in.get(name).add(column);
					break;
				case DatabaseMetaData.procedureColumnInOut:
					in.get(name).add(column);
					out.get(name).add(column);
					break;
				case DatabaseMetaData.procedureColumnOut:
					out.get(name).add(column);
					break;
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so the maps keep whatever was read before the failure.
			logger.error("", "", e);
		} finally {
			// Closes the result set that is open at the point of return or failure.
			DBConnection.close(procs);
		}
	}
}
