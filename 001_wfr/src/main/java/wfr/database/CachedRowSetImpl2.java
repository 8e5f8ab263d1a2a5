package wfr.database;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.RowSetMetaDataImpl;

import com.sun.rowset.CachedRowSetImpl;

/**
 * CachedRowSet do JDK que tambem pode ser preenchido a partir de listas de
 * linhas (dados devolvidos por regras), alem de um ResultSet.
 */
public class CachedRowSetImpl2 extends CachedRowSetImpl {

	private static final long serialVersionUID = -2923153425123167389L;

	public CachedRowSetImpl2() throws SQLException {
		super();
	}

	/**
	 * Preenche com as linhas dadas; cada linha traz um valor por coluna, na
	 * ordem de columnNames, com os tipos (java.sql.Types) de columnTypes.
	 */
	public void populateList(List<String> columnNames, List<Integer> columnTypes, List<List<Object>> rows)
			throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(columnNames.size());
		for (int i = 1; i <= columnNames.size(); i++) {
			md.setColumnName(i, columnNames.get(i - 1));
			md.setColumnLabel(i, columnNames.get(i - 1));
			md.setColumnType(i, columnTypes.get(i - 1));
			md.setNullable(i, java.sql.ResultSetMetaData.columnNullable);
		}
		populateRows(md, rows);
	}

	/**
	 * Preenche com as linhas dadas (um valor por coluna), com os metadados md.
	 */
	protected void populateRows(RowSetMetaData md, List<List<Object>> rows) throws SQLException {
		setMetaData(md);
		for (List<Object> row : rows) {
			afterLast();
			moveToInsertRow();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object value = i <= row.size() ? row.get(i - 1) : null;
				if (value == null) {
					updateNull(i);
				} else {
					updateObject(i, value);
				}
			}
			insertRow();
			moveToCurrentRow();
		}
		setOriginal();
		beforeFirst();
	}

	/**
	 * Preenche com linhas de dois valores (chave e valor, vindos de um mapa),
	 * nas colunas keyName e valueName; o tipo de cada coluna vem dos valores.
	 */
	public void populate2(List<List<Object>> rows, String keyName, String valueName) throws SQLException {
		Object key = null;
		Object value = null;
		for (List<Object> row : rows) {
			if (key == null) key = row.get(0);
			if (value == null) value = row.get(1);
		}
		populateList(java.util.Arrays.asList(keyName, valueName), java.util.Arrays.asList(typeOf(key), typeOf(value)),
				rows);
	}

	private static int typeOf(Object value) {
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
			return Types.BIGINT;
		if (value instanceof BigDecimal)
			return Types.DECIMAL;
		if (value instanceof Number)
			return Types.DOUBLE;
		if (value instanceof Boolean)
			return Types.BOOLEAN;
		if (value instanceof Timestamp)
			return Types.TIMESTAMP;
		if (value instanceof java.util.Date)
			return Types.DATE;
		return Types.VARCHAR;
	}
}
