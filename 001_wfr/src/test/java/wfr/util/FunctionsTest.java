/*
 * Checks that Functions.setParams binds a list of values to a prepared statement by position,
 * against an in-memory H2 table.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Parametros das consultas (Functions.setParams, usado por toda consulta parametrizada).
 */
public class FunctionsTest {

	@Test
	public void textoVazioViraNuloEDataComHoraGuardaAHora() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:functions");
		try {
			con.createStatement().execute("CREATE TABLE P(TXT VARCHAR(10), DIA TIMESTAMP, MOMENTO TIMESTAMP, N INT)");
			// A date with no time fields is midnight of that day; the second date carries 14:30:15
			// to show the time part is kept.
			java.util.Date dia = new GregorianCalendar(2024, Calendar.MARCH, 5).getTime();
			java.util.Date momento = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 15).getTime();
			PreparedStatement stmt = con.prepareStatement("INSERT INTO P VALUES (?, ?, ?, ?)");
			// The list order matches the placeholders: empty text, date, date with time, integer.
			Functions.setParams(stmt, Arrays.asList("", dia, momento, 7));
			stmt.executeUpdate();

			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM P");
			rs.next();
			// The empty string was bound as SQL NULL, so the column reads back as null.
			assertNull(rs.getString("TXT"));
			assertEquals(new Timestamp(dia.getTime()), rs.getTimestamp("DIA"));
			// Both dates compare equal as timestamps to the millisecond, so neither was cut down
			// to a date without its time.
			assertEquals(new Timestamp(momento.getTime()), rs.getTimestamp("MOMENTO"));
			assertEquals(7, rs.getInt("N"));
		} finally {
			con.close();
		}
	}
}
