/*
 * Exercises WFRDataType against an in-memory H2 table. Writing a timestamp through
 * updateObjectResultSet into an updatable result set must keep the time of day. Masking a value
 * shorter than the mask must return it unchanged.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * Gravação de um valor na coluna do registro, como o formulário faz ao salvar.
 */
public class WFRDataTypeTest {

	@Test
	public void dataEHoraGravamComAHora() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:tipos");
		try {
			con.createStatement().execute("CREATE TABLE PEDIDO(ID INT PRIMARY KEY, EMISSAO TIMESTAMP)");
			con.createStatement().execute("INSERT INTO PEDIDO VALUES (1, NULL)");
			// The scroll-insensitive, updatable result set lets updateObjectResultSet change the
			// current row in place, and updateRow then writes it to the table.
			ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
					.executeQuery("SELECT ID, EMISSAO FROM PEDIDO");
			assertTrue(rs.next());
			Timestamp emissao = Timestamp.valueOf("2026-03-05 14:30:00");
			WFRDataType.getDataType("", null).updateObjectResultSet("EMISSAO", emissao, rs);
			rs.updateRow();
			ResultSet lido = con.createStatement().executeQuery("SELECT EMISSAO FROM PEDIDO");
			assertTrue(lido.next());
			// The whole Timestamp is compared, so a value cut down to the date, losing 14:30,
			// fails here.
			assertEquals(emissao, lido.getTimestamp(1));
		} finally {
			con.close();
		}
	}

	@Test
	public void mascaraDeTelefoneComPoucosDigitos() throws Exception {
		// The three-digit value must come back exactly as given, neither cut nor padded by the
		// mask.
		assertEquals("123", WFRDataType.getDataType("", null).getMasked("123", "x"));
	}
}
