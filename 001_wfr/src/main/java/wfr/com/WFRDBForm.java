/*
 * Loads a form's component list and property set from the database, keyed by the form code, and
 * records a log update for the form. Each query takes the code as its parameter, and each result
 * set or statement is closed in a finally block. The second constructor sets the system, code and
 * resources directly, without passing a connection to the superclass.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Logger;

public class WFRDBForm extends WFRForm {

	private static final long serialVersionUID = -4027689799742860371L;

	private static Logger logger = Logger.getLogger(WFRForm.class);

	/**
	 * Builds one WFRComponent per row from an integer column and the first character of a string
	 * column, so an empty or null string in that column throws.
	 */
	@Override
	protected List<WFRComponent> createComponentsList() throws Exception {
		ResultSet rs = null;
		ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();

		try {
			rs = db.getResultSetParameterized(a.a(""), code);
			while (rs.next()) {

				WFRComponent component = new WFRComponent(db, this, rs.getInt(a.a("")), (rs.getString(a.a("")).charAt(0)));
				components.add(component);
			}
			// The list is complete at this point, so its capacity is trimmed to the row count.
			components.trimToSize();
		} finally {
			DBConnection.close(rs);
		}

		return components;
	}

	/**
	 * The code is stored before querying, so an empty result still yields props holding just the
	 * code; only the first row is read.
	 */
	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		ResultSet rs = null;
		WebrunProperties props = new WebrunProperties();

		props.put(a.a(""), code);
		try {
			rs = db.getResultSetParameterized(a.a(""), code);
			if (rs.next()) {
				props.putRsString(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				// A failure in any of these three reads is only logged at debug level, and loading
				// goes on; values stored before the failing read stay in props.
				try {
					props.putRsInt(a.a(""), rs);
					props.putRsInt(a.a(""), rs);
					props.putRsInt(a.a(""), rs);
				} catch (Exception e) {
					logger.debug("", "", (a.a("")));
				}
				props.putRsInt((a.a("")), rs);
				props.putRsString(a.a(""), rs);
				props.putRsString(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsInt(a.a(""), rs);
				props.putRsString(a.a(""), rs);
				props.putRsString(a.a(""), rs);
				props.putRsString(a.a(""), rs);

				ResultSet rs2 = null;

				// This second query runs only when the first returned a row, and is closed before
				// the outer result set.
				try {
					rs2 = db.getResultSetParameterized(a.a(""), code);
					if (rs2.next()) {
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
						props.putRsString(a.a(""), rs2);
					}
				} finally {
					DBConnection.close(rs2);
				}

			}
		} finally {
			DBConnection.close(rs);
		}

		return props;
	}

	public WFRDBForm(WFRSystem system, DBConnection db, int formCode)
			throws Exception {
		super(system, db, formCode);
	}

	public WFRDBForm(WFRSystem system, int formCode) throws Exception {
		super();

		this.sys = system;
		this.code = formCode;
		this.codeStr = String.valueOf(formCode);
		this.resources = system.getResources();
	}

	/**
	 * The statement runs on the caller's connection, not the form's own field, with the code bound
	 * as a long.
	 */
	@Override
	public void updateLog(boolean readOnly, DBConnection db) throws Exception {

		PreparedStatement ps = null;
		StringBuilder sb = new StringBuilder();

		sb.append(a.a(""));
		sb.append(a.a(""));
		sb.append(a.a(""));
		try {
			ps = db.getPreparedStatement(sb.toString());
			ps.setString(1, (readOnly) ? "" : "");
			ps.setLong(2, code);
			ps.executeUpdate();
		} finally {
			DBConnection.close(ps);
		}
	}
}
