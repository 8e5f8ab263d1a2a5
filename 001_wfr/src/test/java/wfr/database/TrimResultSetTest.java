/*
 * Checks that wrapping a JDBC result set in TrimResultSet strips leading and trailing blanks from
 * CHAR text. The stripping must hold both when values are read straight from the wrapper and when
 * a CachedRowSetImpl2 is populated from it. An in-memory H2 table with two rows is queried twice,
 * once for each path, and the connection is closed in the finally block.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Bancos configurados com trimstr: os textos de campos CHAR chegam sem os espacos de
 * preenchimento, tanto lidos direto quanto copiados para o cache de paginas.
 */
public class TrimResultSetTest {

	@Test
	public void textosSaemSemEspacosDasPontas() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:trim");
		try {
			con.createStatement().execute("CREATE TABLE UF(SIGLA CHAR(5), NOME CHAR(20), ALIQ DECIMAL(5,2))");
			// The leading blanks in the stored name must disappear too, not only the CHAR padding.
			con.createStatement().execute("INSERT INTO UF VALUES ('SP', '  Sao Paulo', 18.5)");
			con.createStatement().execute("INSERT INTO UF VALUES ('RJ', NULL, 20)");
			// Descending order puts SP before RJ, so the first row carries the padded text and the
			// second the NULL name.
			String sql = "SELECT SIGLA, NOME, ALIQ FROM UF ORDER BY SIGLA DESC";

			ResultSet rs = new TrimResultSet(con.createStatement().executeQuery(sql));
			assertTrue(rs.next());
			assertEquals("SP", rs.getString(1));
			assertEquals("Sao Paulo", rs.getString("NOME"));
			// getObject with a lower-case label also returns trimmed text, while the DECIMAL
			// column comes through as a number with its declared scale, 18.5 read as 18.50.
			assertEquals("Sao Paulo", rs.getObject("nome"));
			assertEquals(new BigDecimal("18.50"), rs.getObject(3));
			assertTrue(rs.next());
			// A NULL CHAR value stays null rather than turning into an empty string.
			assertNull(rs.getString("NOME"));

			CachedRowSetImpl2 cache = new CachedRowSetImpl2();
			// A fresh result set is needed because the first one was already read past both rows.
			cache.populate(new TrimResultSet(con.createStatement().executeQuery(sql)));
			assertTrue(cache.next());
			assertEquals("SP", cache.getString("SIGLA"));
			assertEquals("Sao Paulo", cache.getString("NOME"));
		} finally {
			con.close();
		}
	}
}
