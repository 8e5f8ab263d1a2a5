package wfr.database;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wfr.util.Functions;

/**
 * ResultSet de uma consulta lida por paginas: next() devolve false ao fim de
 * cada pagina de [size] linhas e nextPage() passa a pagina seguinte. Serve de
 * origem para os CachedRowSet de cada pagina do WFRResultSet.
 * Com openCursorOnNewPage o cursor e fechado ao fim de cada pagina e a consulta
 * e refeita na pagina seguinte, pulando as linhas ja lidas. Linhas ja incluidas
 * no cache (ignoreInserted) sao puladas quando aparecem na consulta.
 */
public class PagedResultSet extends DelegatingResultSet implements Serializable {

	private static final long serialVersionUID = 4031733394367001442L;

	private String sql;
	private List<Object> params;
	private DBConnection con;
	private int size;
	private int timeout;
	private int maxrows;
	private int maxPages;
	private boolean openCursorOnNewPage;
	private List<Map<String, Object>> inserted = new ArrayList<Map<String, Object>>();
	private int page;
	private int rowInPage;
	private int read;
	private boolean eof;

	/**
	 * @param size linhas por pagina (&lt;= 0: uma pagina so)
	 * @param timeout tempo limite da consulta em segundos (&lt;= 0: sem limite)
	 * @param maxrows numero maximo de linhas (&lt;= 0: sem limite)
	 */
	public PagedResultSet(String sql, List<Object> params, DBConnection con, int size, int timeout, int maxrows) {
		this.sql = sql;
		this.params = params;
		this.con = con;
		this.size = size;
		this.timeout = timeout;
		this.maxrows = maxrows;
	}

	public PagedResultSet(String sql, DBConnection con) {
		this(sql, Collections.<Object> emptyList(), con, -1, -1, -1);
	}

	/**
	 * Executa a consulta.
	 */
	public void open() throws Exception {
		PreparedStatement stmt = con.getPreparedStatement(sql);
		try {
			if (timeout > 0) {
				stmt.setQueryTimeout(timeout);
			}
			if (maxrows > 0) {
				stmt.setMaxRows(maxrows);
			}
			if (params != null) {
				Functions.setParams(stmt, params);
			}
			rs = stmt.executeQuery();
		} catch (Exception e) {
			DBConnection.close(stmt);
			throw e;
		}
		if (con.getProperties().trimstr) {
			rs = new TrimResultSet(rs);
		}
	}

	/**
	 * Usa um ResultSet ja aberto no lugar da consulta.
	 */
	public void open(ResultSet original) {
		rs = original;
	}

	/**
	 * Numero maximo de paginas lidas (&lt;= 0: sem limite).
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.openCursorOnNewPage = openCursorOnNewPage;
	}

	/**
	 * Linha (campo e valor) ja presente no cache, a ser pulada uma vez quando
	 * aparecer na consulta.
	 */
	public void ignoreInserted(Map<String, Object> row) {
		inserted.add(row);
	}

	/**
	 * Passa a proxima pagina; false se a consulta terminou ou o limite de
	 * paginas foi alcancado.
	 */
	public boolean nextPage() throws SQLException {
		if (eof || (maxPages > 0 && page + 1 >= maxPages)) {
			return false;
		}
		if (rs == null) {
			try {
				open();
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				throw new SQLException(e);
			}
			int skip = read;
			read = 0;
			while (read < skip && rs.next()) {
				read++;
			}
		}
		page++;
		rowInPage = 0;
		return true;
	}

	public boolean next() throws SQLException {
		if (eof) {
			return false;
		}
		if (size > 0 && rowInPage >= size) {
			if (openCursorOnNewPage) {
				DBConnection.close(rs);
				rs = null;
			}
			return false;
		}
		while (rs.next()) {
			read++;
			if (!isInserted()) {
				rowInPage++;
				return true;
			}
		}
		eof = true;
		return false;
	}

	private boolean isInserted() throws SQLException {
		for (Iterator<Map<String, Object>> it = inserted.iterator(); it.hasNext();) {
			Map<String, Object> row = it.next();
			boolean equal = true;
			for (Map.Entry<String, Object> e : row.entrySet()) {
				Object value = e.getValue();
				String current = rs.getString(e.getKey());
				if (value == null ? current != null : !value.toString().equals(current)) {
					equal = false;
					break;
				}
			}
			if (equal) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	public void close() throws SQLException {
		DBConnection.close(rs);
		rs = null;
	}
}
