package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Dados devolvidos por regras (listas e mapas) transformados em ResultSet para graficos e listas
 * (HTMLSerie): linhas na ordem dada, colunas com nomes e tipos informados ou tirados dos valores.
 */
public class CachedRowSetImpl2Test {

	@SuppressWarnings("unchecked")
	private static List<List<Object>> linhas(List<?>... linhas) {
		// The cast through List<?> lets rows of mixed types pass as List<List<Object>>; it is
		// unchecked.
		return (List<List<Object>>) (List<?>) Arrays.asList(linhas);
	}

	@Test
	public void listaViraLinhasComAsColunasDadas() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		// The third row is shorter than the column list, and the second holds a null.
		rs.populateList(Arrays.asList("LABEL", "VALUE"), Arrays.asList(Types.VARCHAR, Types.DOUBLE),
				linhas(Arrays.asList("Jan", 10.5), Arrays.asList("Fev", null), Arrays.asList("Mar")));
		assertEquals(3, rs.size());
		assertEquals("VALUE", rs.getMetaData().getColumnName(2));
		assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
		assertTrue(rs.next());
		assertEquals("Jan", rs.getString("label"));
		// Columns are found by name regardless of case.
		assertEquals(10.5, rs.getDouble("value"), 0);
		// valor nulo e linha curta: coluna nula
		assertTrue(rs.next());
		assertNull(rs.getObject("VALUE"));
		assertTrue(rs.next());
		assertEquals("Mar", rs.getString(1));
		assertNull(rs.getObject(2));
		assertFalse(rs.next());
	}

	@Test
	public void mapaViraDuasColunasComTipoTiradoDosValores() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		// Each inner pair becomes a row of two columns named by the last two arguments.
		rs.populate2(linhas(Arrays.asList(1, null), Arrays.asList(2, "Dois")), "CODIGO", "DESCRICAO");
		assertEquals("CODIGO", rs.getMetaData().getColumnName(1));
		// An Integer value gives BIGINT, read back with getLong.
		assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(1));
		// o primeiro valor nao nulo decide o tipo da coluna
		assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
		assertTrue(rs.next());
		assertEquals(1, rs.getLong("codigo"));
		assertNull(rs.getString("descricao"));
		assertTrue(rs.next());
		assertEquals("Dois", rs.getString("DESCRICAO"));
	}
}
