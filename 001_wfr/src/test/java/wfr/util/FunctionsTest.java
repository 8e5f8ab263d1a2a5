/*
 * Tests three Functions helpers. setParams binds a list holding an empty string, a date at
 * midnight, a date with a time and an int into an H2 insert, and the row is read back. toNumber
 * parses text with US separators. checkLoginReCaptcha is routed through an HTTP proxy on loopback
 * that answers as a refusing captcha service, and it must throw WFRUserNotLogged.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import wfr.exceptions.WFRUserNotLogged;

/**
 * Parametros das consultas (Functions.setParams, usado por toda consulta parametrizada).
 */
public class FunctionsTest {

	@Test
	public void textoVazioViraNuloEDataComHoraGuardaAHora() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:functions");
		try {
			con.createStatement().execute("CREATE TABLE P(TXT VARCHAR(10), DIA TIMESTAMP, MOMENTO TIMESTAMP, N INT)");
			java.util.Date dia = new GregorianCalendar(2024, Calendar.MARCH, 5).getTime();
			java.util.Date momento = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 15).getTime();
			PreparedStatement stmt = con.prepareStatement("INSERT INTO P VALUES (?, ?, ?, ?)");
			// Values are bound by list position, 1 to 4, which matches the placeholders and the
			// column order TXT, DIA, MOMENTO, N.
			Functions.setParams(stmt, Arrays.asList("", dia, momento, 7));
			stmt.executeUpdate();

			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM P");
			rs.next();
			// The empty string must be stored as SQL NULL, so getString returns null rather than
			// an empty string.
			assertNull(rs.getString("TXT"));
			assertEquals(new Timestamp(dia.getTime()), rs.getTimestamp("DIA"));
			// 14:30:15 must survive here. A date-only binding would store midnight and fail this
			// check, while DIA at midnight passes either way.
			assertEquals(new Timestamp(momento.getTime()), rs.getTimestamp("MOMENTO"));
			assertEquals(7, rs.getInt("N"));
		} finally {
			con.close();
		}
	}

	@Test
	public void numeroComPontoDecimal() {
		// With Locale.US the comma groups thousands and the dot marks decimals, which gives
		// 1000.5. A delta of 0 demands an exact match.
		assertEquals(1000.5, Functions.toNumber("1,000.5", Locale.US).doubleValue(), 0);
	}

	@Test
	public void captchaRecusadoPeloServicoNaoDeixaEntrar() throws Exception {
		// O serviço do captcha, alcançado por um proxy nesta máquina, responde que a resposta não confere
		try (ServerSocket servico = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = servico.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					int tamanho = 0;
					// Reads header lines up to the blank line and keeps Content-Length, so the
					// request body can be skipped before answering. substring(15) drops the 15
					// characters of "content-length:".
					for (String linha; !(linha = in.readLine()).isEmpty();)
						if (linha.toLowerCase().startsWith("content-length:"))
							tamanho = Integer.parseInt(linha.substring(15).trim());
					in.skip(tamanho);
					// The HTTP/1.0 answer carries no length, so its body ends when the socket
					// closes with the try block. The body's first line is false and the second is
					// the error code.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nfalse\nincorrect-captcha-sol\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
				}
			}).start();
			// With these properties set, Java's default HTTP handler sends plain http requests to
			// this socket instead of the target host.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(servico.getLocalPort()));
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getParameter")
							|| method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
			Functions.checkLoginReCaptcha(request);
			// Reaching this line means the refused answer let the login through. The expected
			// WFRUserNotLogged jumps past it to the empty catch.
			fail("logon seguiu com o captcha recusado");
		} catch (WFRUserNotLogged e) {
		} finally {
			// System properties are shared by the whole JVM, so they are cleared even on failure;
			// otherwise later HTTP traffic would still be routed to the closed socket.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
