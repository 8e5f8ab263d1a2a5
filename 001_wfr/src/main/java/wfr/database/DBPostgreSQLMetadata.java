/*
 * Supplies a fixed concatenation operator and check SQL, and reports no stored procedures.
 * prepareStringParam always applies its regular-expression replacement, whatever the escapeBars
 * setting.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBPostgreSQLMetadata extends DBMetadata {

	private static final long serialVersionUID = -2490503864826283257L;

	@Override
	public String concatOperator() {
		return a.a("");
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
	public List<String> procedureINFields(String key) {
		return Collections.emptyList();
	}

	@Override
	public String prepareStringParam(String original) {
		return original.replaceAll(a.a(""), a.a(""));
	}

	@Override
	public List<String> procedureOUTFields(String key) {
		return Collections.emptyList();
	}

}
