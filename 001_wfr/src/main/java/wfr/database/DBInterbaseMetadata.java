/*
 * Supplies fixed check-SQL and concatenation-operator strings instead of configured ones, and
 * reports no stored procedures: procedureExists is always false and both parameter lists are
 * empty.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBInterbaseMetadata extends DBMetadata {

	private static final long serialVersionUID = 1869093060767097996L;

	@Override
	public List<String> procedureINFields(String key) {
		return Collections.emptyList();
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

	@Override
	public boolean procedureExists(String key) {
		return false;
	}

}
