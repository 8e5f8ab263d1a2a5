/*
 * Checks how WFRMetaData finds the real expression and the table of a result column. It runs a
 * query on an in-memory H2 table and builds the metadata for one column. The assertions cover
 * cases where the driver does not give the table, so the select list and FROM clause must be
 * parsed.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Expressao real e tabela de uma coluna, tiradas do SQL do formulario quando o driver
 * nao as informa.
 */
public class WFRMetaDataTest {

	private static Connection con;

	@BeforeClass
	public static void criarTabela() throws Exception {
		// The connection stays open for the whole class so that the in-memory database and its
		// table stay alive; it is closed in fechar.
		con = DriverManager.getConnection("jdbc:h2:mem:wfrmetadata");
		con.createStatement().execute("CREATE TABLE CLIENTES(ID INT, NOME VARCHAR(20))");
	}

	@AfterClass
	public static void fechar() throws Exception {
		con.close();
	}

	private static WFRMetaData metaData(String sql, String field) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(sql);
		return new WFRMetaData(field, field, 10, sql, rs, "");
	}

	@Test
	public void colunaComApelidoTemAExpressaoDoSelectEATabelaDoDriver() throws Exception {
		// The alias CLIENTE maps back to c.NOME; the unaliased ID keeps its own c.ID.
		WFRMetaData md = metaData("SELECT c.ID, c.NOME AS CLIENTE FROM CLIENTES c", "CLIENTE");
		assertEquals("c.NOME", md.getRealField());
		assertEquals("CLIENTES", md.getTable());
		assertEquals("c.ID", metaData("SELECT c.ID, c.NOME AS CLIENTE FROM CLIENTES c", "ID").getRealField());
	}

	@Test
	public void semTabelaDoDriverOApelidoEResolvidoNoFrom() throws Exception {
		// numa uniao o driver nao informa a tabela da coluna
		WFRMetaData md = metaData("SELECT x.NOME N FROM CLIENTES x UNION SELECT 'a' FROM DUAL", "N");
		// The alias x is looked up in the FROM clause and becomes CLIENTES.
		assertEquals("x.NOME", md.getRealField());
		assertEquals("CLIENTES", md.getTable());
	}

	@Test
	public void virgulasEFromDentroDeParentesesOuAspasNaoSeparamAsColunas() throws Exception {
		WFRMetaData md = metaData("SELECT COALESCE(c.NOME, 'x, FROM y') AS NM, c.ID FROM CLIENTES c", "NM");
		// The comma and FROM inside the parentheses and quotes stay part of the expression instead
		// of ending the column.
		assertEquals("COALESCE(c.NOME, 'x, FROM y')", md.getRealField());
		// expressao nao e coluna de tabela
		assertEquals("", md.getTable());
	}
}
