/*
 * Checks WebrunProperties, whose keys match regardless of case and whose values can be read as
 * another type. It also copies same-named columns of the current ResultSet row, and saves to XML
 * and loads back. The H2 test reads a row positioned by rs.next(). The XML test writes a temporary
 * file and reloads it into a new instance.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Propriedades de sistemas e componentes: chaves sem diferenca de caixa, leitura por tipo,
 * copia de colunas de um ResultSet e gravacao/leitura em XML.
 */
public class WebrunPropertiesTest {

	@Test
	public void chavesIgnoramCaixaEValoresSaoLidosPeloTipo() {
		WebrunProperties props = new WebrunProperties();
		// The value keeps its spaces for getString, while getInt still reads it as 42.
		props.put("Tamanho", " 42 ");
		props.put("VISIVEL", Boolean.TRUE);
		props.put("habilitado", 0);
		assertEquals(" 42 ", props.getString("TAMANHO"));
		assertEquals(42, props.getInt("tamanho"));
		// Boolean TRUE read as int gives 1, and the int 0 read as boolean gives false.
		assertEquals(1, props.getInt("visivel"));
		assertTrue(props.getBoolean("Visivel"));
		assertFalse(props.getBoolean("HABILITADO"));
		// chave ausente: zero, nulo, ou texto vazio quando pedido
		assertEquals(0, props.getInt("AUSENTE"));
		assertNull(props.getString("AUSENTE"));
		assertEquals("", props.getString("AUSENTE", true));
	}

	@Test
	public void putRsCopiaAColunaDeMesmoNomeDaLinhaCorrente() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:webrunproperties");
		try {
			con.createStatement().execute("CREATE TABLE SISTEMA(NOME VARCHAR(20), VERSAO INT, PORTA INT)");
			con.createStatement().execute("INSERT INTO SISTEMA VALUES ('Vendas', 7, NULL)");
			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM SISTEMA");
			rs.next();
			WebrunProperties props = new WebrunProperties();
			props.putRsString("nome", rs);
			props.putRsInt("Versao", rs);
			// PORTA is NULL in the row, yet getInt returns 0 for it.
			props.putRsInt("PORTA", rs);
			assertEquals("Vendas", props.getString("NOME"));
			// putRsInt stores the column as an Integer, not as text.
			assertEquals(Integer.valueOf(7), props.get("VERSAO"));
			assertEquals(0, props.getInt("porta"));
		} finally {
			con.close();
		}
	}

	@Test
	public void xmlGravadoELidoDevolveAsMesmasPropriedades() throws Exception {
		WebrunProperties props = new WebrunProperties();
		// The angle brackets, ampersand and double quotes must survive the XML round trip
		// unchanged.
		props.put("NOME", "Cadastro <clientes> & \"fornecedores\"");
		props.put("ALTURA", 300);
		// A null value is still saved, and after reloading it reads as an empty string.
		props.put("VAZIO", null);
		props.getMetadata().put("NOME", "Descricao do formulario");
		assertTrue(props.generateXML(false).contains("Descricao do formulario"));

		File file = File.createTempFile("webrunproperties", ".xml");
		try {
			props.save(file.getPath());
			WebrunProperties loaded = new WebrunProperties();
			loaded.load(file.getPath());
			// o comentario dos metadados nao vira propriedade
			assertEquals(3, loaded.size());
			assertEquals("Cadastro <clientes> & \"fornecedores\"", loaded.getString("nome"));
			assertEquals(300, loaded.getInt("altura"));
			assertEquals("", loaded.getString("VAZIO"));
		} finally {
			file.delete();
		}
	}
}
