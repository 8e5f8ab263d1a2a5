/*
 * Base class for per-database SQL dialect settings. setConnection stores the connection and reads
 * each setting from the database configuration under the driver's name, with defaults. Subclasses
 * add procedure lookups and may override the operator or check SQL. concatValues builds an SQL
 * concatenation in one of three forms, chosen by the operator text and the concatIsOperator
 * setting. Until setConnection runs, the getters return null or false.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public abstract class DBMetadata implements Serializable {
	protected String concatOpr, checkSQLCommand;
	protected Config config;
	protected boolean autoincSuport;
	protected String emptyINSERT;
	protected String upperFunctionEnd, upperFunctionStart;
	protected boolean forceLowerCase ,removeNonAsciiCharsOnTextSearch, caseSensitive, concatIsOperator, escapeBars;
	protected DBConnection db;
	private static final long serialVersionUID = 1287129153162621938L;

	/**
	 * A setting missing for the driver takes its default, so an absent key never fails.
	 */
	public void setConnection(DBConnection _db) {
		this.db = _db;
		this.config = WFRConfig.database();
		this.checkSQLCommand = getConfig(a.a(""), "");
		this.concatOpr = getConfig(a.a(""), a.a(""));
		this.autoincSuport = Functions.stringToBoolean(getConfig(a.a(""), ""));
		this.emptyINSERT = getConfig(a.a(""), "");
		this.upperFunctionStart = getConfig(a.a(""), a.a(""));
		this.upperFunctionEnd = getConfig(a.a(""), a.a(""));
		this.removeNonAsciiCharsOnTextSearch = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		this.concatIsOperator = Functions.stringToBoolean(getConfig(a.a(""), ""));
		this.escapeBars = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		this.forceLowerCase = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
		this.caseSensitive = Functions.stringToBoolean(getConfig(a.a(""), ""));
	}

	public String getUpperFunctionEnd() {
		return upperFunctionEnd;
	}

	/**
	 * Null or no arguments give ""; a single argument is returned unchanged, even when null or
	 * empty.
	 */
	public String concatValues(String... args) {
		if (args == null || args.length == 0)
			return "";
		if (args.length == 1)
			return args[0];
		if (concatOperator().contains(a.a(""))) {
			return concatMasked(args);
		}
		if (concatIsOperator)
			return concatOperatorValues(args);
		else
			return concatFunctionValues(args);
	}

	public String suportEmptyINSERT() {
		return emptyINSERT;
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isRemoveNonAsciiCharsOnTextSearch() {
		return removeNonAsciiCharsOnTextSearch;
	}

	public boolean isForceLowerCase() {
		return forceLowerCase;
	}
	
	/**
	 * Skips null and empty values and joins the rest with the operator between fixed strings. For
	 * example ("A", "", "B") yields A, operator, B, so an empty value never leaves a dangling
	 * operator.
	 */
	private String concatOperatorValues(String... args) {
		boolean first = true;
		StringBuilder s = new StringBuilder();
		for (String value : args)
			if (value != null && value.length() != 0)
				if (first) {
					s.append(value);
					first = false;
				} else
					s.append(a.a("")).append(concatOperator()).append(a.a("")).append(value);

		return s.toString();
	}

	public abstract List<String> procedureINFields(String key);

	public String getUpperFunctionStart() {
		return upperFunctionStart;
	}

	public abstract boolean procedureExists(String key);

	/**
	 * False until setConnection has loaded the configuration.
	 */
	public boolean existsKey(String key) {
		if (config != null) {
			return config.exists(db.getDriverName(), key);
		}
		return false;
	}

	/**
	 * Any exception, including one from a null set, counts as no data.
	 */
	public static boolean hasData(ResultSet rs) {
		try {
			return rs.getRow() != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public abstract List<String> procedureOUTFields(String key);

	public void releaseConnection() {
		db = null;
	}

	/**
	 * Unlike the two-argument form, it does not check that the key exists and returns whatever
	 * config gives for a missing key.
	 */
	public String getConfig(String key) {
		if (config != null) {
			return config.get(db.getDriverName(), key);
		}
		return "";
	}

	public String getConfig(String key, String def) {
		if (config != null && existsKey(key))
			return config.get(db.getDriverName(), key);
		else
			return def;
	}

	public String checkSQL() {
		return checkSQLCommand;
	}

	public final boolean hasAutoincSuport() {
		return autoincSuport;
	}

	/**
	 * Builds nested two-argument calls in which each value after the second adds one more leading
	 * prefix. For v1, v2, v3: after v1, prefix v1; after v2, prefix v1 sep v2 close; after v3,
	 * prefix prefix v1 sep v2 close sep v3 close. Blank values are skipped, a single value comes
	 * back bare, and none gives "".
	 */
	private String concatFunctionValues(String... args) {
		StringBuilder s = new StringBuilder();
		if (args != null && args.length > 0) {
			int count = 0;
			String firstValue = null;
			String precat = null;
			precat = concatOperator() + a.a("");
			for (String value : args) {
				if (value != null && value.trim().length() != 0) {
					if (count == 0) {
						firstValue = value;
						s.append(precat).append(value);
					} else {
						if (count > 1)
							s.insert(0, precat);
						s.append(a.a("")).append(value).append(a.a(""));
					}
					count++;
				}
			}
			if (count == 1)
				return firstValue;
		}
		return s.toString();
	}

	/**
	 * Uses the operator as a message pattern and folds from the left: (a, b, c) gives
	 * format(format(a, b), c). Null and empty parts are dropped.
	 */
	public String concatMasked(String... args) {
		List<String> r = new ArrayList<String>();
		for (String p : args)
			if (p != null && p.length() > 0)
				r.add(p);
		if (r.size() > 1) {
			String result = r.get(0);
			for (int x = 1; x < r.size(); x++) {
				result = Functions.formatMessage(concatOperator(), result, r.get(x));
			}
			return result;
		} else if (r.size() == 1) {
			return r.get(0);
		} else {
			return "";
		}
	}

	public String concatOperator() {
		return concatOpr;
	}

	/**
	 * Applies the regular-expression replacement only when the escapeBars setting is on.
	 */
	public String prepareStringParam(String original) {
		if (escapeBars)
			return original.replaceAll(a.a(""), a.a(""));
		else
			return original;
	}

}
