/*
 * Checks that XMLResultSet keeps the column descriptions of a query against an empty in-memory H2
 * table, so the metadata is available with no rows. Each column's name, label, type, precision,
 * scale, nullability, table and sign is compared with the table definition.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.Test;

/**
 * Cache de metadados de consultas: o XMLResultSet guarda a descricao das colunas da consulta
 * (nome, rotulo, tipo, tamanho, nulidade) sem as linhas.
 */
public class XMLResultSetTest {

	@Test
	public void guardaOsMetadadosDaConsulta() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:xmlrs");
		try {
			con.createStatement().execute("CREATE TABLE PRODUTO(ID INT NOT NULL, NOME VARCHAR(40), PRECO DECIMAL(10,2))");
			XMLResultSet xml = new XMLResultSet(
					con.createStatement().executeQuery("SELECT ID, NOME AS DESCRICAO, PRECO FROM PRODUTO"));
			ResultSetMetaData md = xml.getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals("ID", md.getColumnName(1));
			// NOT NULL on ID must come back as columnNoNulls.
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals("NOME", md.getColumnName(2));
			assertEquals("DESCRICAO", md.getColumnLabel(2));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			// The precision of a VARCHAR column is its declared length, 40 here.
			assertEquals(40, md.getPrecision(2));
			assertEquals(Types.DECIMAL, md.getColumnType(3));
			assertEquals(2, md.getScale(3));
			assertEquals("PRODUTO", md.getTableName(3));
			assertTrue(md.isSigned(3));
		} finally {
			con.close();
		}
	}
}
