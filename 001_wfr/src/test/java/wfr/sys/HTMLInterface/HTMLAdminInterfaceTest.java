package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Locale;

import org.junit.Test;

import wfr.exceptions.WFRAccessDenied;
import wfr.util.Resources;

/**
 * Página de administração aberta sem logon: a verificação de acesso escreve a mensagem de erro
 * na página e barra o acesso.
 */
public class HTMLAdminInterfaceTest {

	@Test
	public void semLogonEscreveAcessoNegadoNaPaginaEBarra() throws Exception {
		// No logon is set up, so the access check must fail.
		HTMLAdminInterface admin = new HTMLAdminInterface(Resources.getInstance(null, Locale.US.toString()));
		StringWriter page = new StringWriter();
		try {
			// The message is written to the page before the exception is thrown, so the writer
			// already holds it in catch.
			admin.checkJSPAccess(page);
			fail("acesso sem logon passou");
		} catch (WFRAccessDenied e) {
			String html = page.toString();
			assertTrue(html, html.contains("Error: denied access"));
			// a pilha do erro segue a mensagem, com o rótulo do bundle
			assertTrue(html, html.indexOf("Generated exception") > html.indexOf("Error: denied access"));
		}
	}
}
