package wfr.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ResultSet que repassa tudo ao ResultSet original, devolvendo os textos sem
 * os espacos das pontas (bancos que completam campos CHAR com espacos).
 */
public class TrimResultSet extends DelegatingResultSet {

	public TrimResultSet(ResultSet rs) {
		this.rs = rs;
	}

	private static Object trim(Object value) {
		return value instanceof String ? ((String) value).trim() : value;
	}

	public String getString(int columnIndex) throws SQLException {
		return (String) trim(rs.getString(columnIndex));
	}

	public String getString(String columnLabel) throws SQLException {
		return (String) trim(rs.getString(columnLabel));
	}

	public Object getObject(int columnIndex) throws SQLException {
		return trim(rs.getObject(columnIndex));
	}

	public Object getObject(String columnLabel) throws SQLException {
		return trim(rs.getObject(columnLabel));
	}
}
