package wfr.database;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.RowSetMetaData;

/**
 * ResultSet de uma linha so, com os valores da linha atual (a linha de
 * inclusao) de um WFRResultSet e os mesmos metadados.
 */
public class InsertResultSet extends CachedRowSetImpl2 {

	private static final long serialVersionUID = 2676125427839137163L;

	public InsertResultSet(WFRResultSet source) throws SQLException {
		super();
		ResultSetMetaData md = source.getMetaData();
		List<Object> row = new ArrayList<Object>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			row.add(source.getObject(i));
		}
		populateRows((RowSetMetaData) md, Collections.singletonList(row));
	}
}
