/*
 * Starts an embedded Jetty server on a loopback port chosen by the OS. It serves a temporary
 * folder holding the project's web.xml and wfr.tld plus a script and two JSP pages written here.
 * Server, base URL and folder are static: start sets them once before the tests and stop shuts the
 * server down after them. The get helper sends plain requests, and the tests cover every action
 * class in the source tree, the rule path, servlets, multipart upload, the tag library and the
 * filters, all with no system loaded.
 */
package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wfr.util.Functions;

/**
 * Sobe a aplicação no Jetty a partir do seu web.xml e faz requisições a cada servlet, filtro e ação.
 */
public class WebAppTest {

	private static Server server;
	private static String base;
	private static Path webapp;

	@BeforeClass
	public static void start() throws Exception {
		// Cópia da pasta web, com um script para o filtro de compactação
		webapp = Files.createTempDirectory("wfr-webapp");
		Path webInf = Files.createDirectories(webapp.resolve("WEB-INF"));
		// These paths are relative to the working directory, so the tests must run from the folder
		// that contains 001_wfr.
		for (String name : new String[] { "web.xml", "wfr.tld" })
			Files.copy(new File("001_wfr/src/main/webapp/WEB-INF", name).toPath(), webInf.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		// app.js keeps a comment and extra spaces, and the filters test expects the spaced line
		// back unchanged from /app.js.
		Files.write(webapp.resolve("app.js"), "/* comentário */\nvar   total = 1 ;\n".getBytes(StandardCharsets.UTF_8));
		// tags.jsp prints a message tag, the toHTML and charset functions and an import tag,
		// separated by |. tagsAndFunctionsOfTheTld expects this as User|b|UTF-8| followed by
		// output containing app.js.
		Files.write(webapp.resolve("tags.jsp"), ("<%@ taglib uri=\"http://wfr/tags\" prefix=\"w\" %>"
				+ "<w:message key=\"LABEL_USER\"/>|${w:toHTML('<b>')}|${w:charset()}|<w:import src=\"app.js\"/>").getBytes(StandardCharsets.UTF_8));
		// admin.jsp places its EL, which sets the painel context attribute, after the
		// adminController tag.
		Files.write(webapp.resolve("admin.jsp"), ("<%@ taglib uri=\"http://wfr/tags\" prefix=\"w\" %>"
				+ "<w:adminController/>${pageContext.servletContext.setAttribute('painel', 'aberto')}").getBytes(StandardCharsets.UTF_8));

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 makes the OS choose a free port, and the actual port is read once the server has
		// started.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(webapp.toString(), "/");
		// Parent-first loading makes the webapp take its classes from the test classpath.
		context.setParentLoaderPriority(true);
		// Suporte a JSP, como no jetty:run
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		// Together with the Jasper initializer registered above and the starter bean below, a
		// SimpleInstanceManager lets .jsp pages compile and create their tag instances.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		// getLocalPort gives the bound port only after start.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		int status = c.getResponseCode();
		// For status 400 and above, getInputStream throws, so the body comes from the error
		// stream, which may be null when there is no body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(body);
		// Returns the status as text and the body decoded as UTF-8, which is empty when there was
		// no stream.
		return new String[] { String.valueOf(status), body.toString("UTF-8") };
	}

	@Test
	public void everyActionIsReachedFromItsPath() throws Exception {
		// Action classes are found by listing the source folder for files ending in Action.java,
		// and more than 50 must be found.
		File[] files = new File("001_wfr/src/main/java/wfr/web/actions").listFiles((d, n) -> n.endsWith("Action.java"));
		assertTrue(files.length > 50);
		for (File file : files) {
			String name = file.getName().replace("Action.java", "");
			// Drops the Action.java suffix and lowercases the first letter: OpenFormAction.java
			// would be requested as /openForm.do.
			String body = get("/" + Character.toLowerCase(name.charAt(0)) + name.substring(1) + ".do")[1];
			// Sem sistema carregado, cada ação termina na mensagem que ela mesma escreve
			assertTrue(name + ": " + body, body.contains("Error: specify system code") || body.contains("Error: system not loaded"));
		}
		// A .do path that matches no action must get the denied-permission message.
		assertTrue(get("/unknownThing.do")[1].contains("Error: denied action permission"));
	}

	@Test
	public void externalRuleNeedsASystem() throws Exception {
		String[] r = get("/myRule.rule");
		// Without a system code the rule path must answer 500.
		assertEquals("500", r[0]);
		assertTrue(r[1].contains("Error: specify system code"));
	}

	@Test
	public void servletsAnswer() throws Exception {
		assertTrue(get("/admincore")[1].contains("Admin blocked ip"));
		assertTrue(get("/insertimport")[1].contains("Error: report import fail"));
		// o nome do menu volta escapado no script
		assertTrue(get("/insertimport?=Menu%271")[1].contains("Menu" + Functions.stringToJs("'") + "1"));
		assertEquals("403", get("/autotest")[0]);
		// The ../ download path must be refused with 403, and /fileupload must answer this GET
		// with 405.
		assertEquals("403", get("/download?=../secret.txt")[0]);
		assertEquals("405", get("/fileupload")[0]);
		String[] remain = get("/remainsession");
		assertEquals("200", remain[0]);
		// /remainsession must answer 200 with more than 20 characters of trimmed body.
		assertTrue(remain[1].trim().length() > 20);
		assertTrue(get("/test")[1].contains("<script"));
	}

	@Test
	public void newFileUploadSavesTheFileInTheTemporaryFolder() throws Exception {
		// nanoTime in the name keeps reruns from meeting a file left by an earlier run.
		String name = "wfr-upload-" + System.nanoTime() + ".txt";
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/newfileupload").openConnection();
		c.setDoOutput(true);
		// XyZ is the boundary: the single part starts with --XyZ and the body ends with the
		// closing delimiter --XyZ--.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"" + name
				+ "\"\r\nContent-Type: text/plain\r\n\r\nlinha 1\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		// The upload must be saved under java.io.tmpdir with the client's file name. Its content
		// is just "linha 1", because the CRLF before the delimiter belongs to the delimiter, not
		// to the part.
		Path saved = Path.of(System.getProperty("java.io.tmpdir"), name);
		assertEquals("linha 1", Files.readString(saved));
		Files.delete(saved);
	}

	@Test
	public void tagsAndFunctionsOfTheTld() throws Exception {
		String[] r = get("/tags.jsp");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("User|b|UTF-8|"));
		assertTrue(r[1], r[1].contains("app.js"));
		// Sem logon, a página de administração para na tag
		get("/admin.jsp");
		// a resposta encaminhada chega antes de a página terminar
		Thread.sleep(1000);
		// painel stays null only if adminController stopped the page before the EL that sets it
		// ran.
		assertNull(((WebAppContext) server.getHandler()).getServletContext().getAttribute("painel"));
	}

	@Test
	public void filters() throws Exception {
		String[] forbidden = get("/Secret.java");
		// The request for /Secret.java must be refused with 403 and the Forbidden access text.
		assertEquals("403", forbidden[0]);
		assertTrue(forbidden[1].contains("Forbidden access"));
		// O filtro de cache entrega o script
		String[] js = get("/app.js");
		assertEquals("200", js[0]);
		assertTrue(js[1].contains("var   total = 1 ;"));
		// A missing file must still end as 404 after passing through the filters.
		assertEquals("404", get("/missing.html")[0]);
	}
}
