/*
 * Supplies fixed check-SQL and concatenation-operator strings instead of configured ones, and
 * reports no stored procedures: procedureExists is always false and both parameter lists are
 * empty.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBOracleMetadata extends DBMetadata {

	private static final long serialVersionUID = 3316911867417244232L;

	@Override
	public List<String> procedureINFields(String key) {
		return Collections.emptyList();
	}

	@Override
	public boolean procedureExists(String key) {
		return false;
	}

	@Override
	public String checkSQL() {
		return a.a("");
	}

	@Override
	public List<String> procedureOUTFields(String key) {
		return Collections.emptyList();
	}

	@Override
	public String concatOperator() {
		return a.a("");
	}

}
