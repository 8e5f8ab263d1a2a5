/*
 * Starts an embedded Jetty server on the loopback address with one servlet that writes through
 * GZIPResponseWrapper. It then fetches the page with HttpURLConnection and inflates the body. The
 * check covers the Content-Encoding header and that the whole text, accents included, survives
 * compression.
 */
package wfr.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * A resposta escrita através do GZIPResponseWrapper chega compactada e inteira ao cliente.
 */
public class GZIPResponseWrapperTest {

	@Test
	public void compressesWhatIsWritten() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Binding to the loopback address keeps the test server off other network interfaces.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				GZIPResponseWrapper wrapper = new GZIPResponseWrapper(resp);
				wrapper.setCharacterEncoding("UTF-8");
				// The declared length of 3 is shorter than the text, yet the test expects the full
				// text, so that value must not cut the compressed body.
				wrapper.setContentLength(3);
				wrapper.getWriter().print("conteúdo compactado");
				// finishResponse is called after writing so the compressed output is completed
				// before the servlet returns.
				wrapper.finishResponse();
			}
		}), "/");
		server.setHandler(context);
		server.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/").openConnection();
			assertEquals("gzip", c.getHeaderField("Content-Encoding"));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// InputStream.transferTo requires Java 9 or later.
			new GZIPInputStream(c.getInputStream()).transferTo(body);
			assertEquals("conteúdo compactado", body.toString("UTF-8"));
		} finally {
			// The server is stopped even when an assertion fails, which releases its port.
			server.stop();
		}
	}
}
