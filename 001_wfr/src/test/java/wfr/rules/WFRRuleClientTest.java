/*
 * Runs WFRRuleClient over a PrintWriter backed by a StringWriter and inspects the page text it
 * writes. Progress bar text must be escaped with Functions.stringToJs. Opening a form must write
 * the same command that HTMLForm.getFormOpenCommand builds for that form and mode 2.
 */
package wfr.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import wfr.com.WFRCustomForm;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLElementFactoryTest;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;

/**
 * Comandos que uma regra manda para a tela, como o cliente da regra os escreve na página.
 */
public class WFRRuleClientTest {

	private final StringWriter page = new StringWriter();
	private final WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(page, true));

	@Test
	public void textoDaBarraDeProgressoVaiEscapado() {
		client.setTextProgressBar("Vendas d'água");
		assertTrue(page.toString(), page.toString().contains("Vendas " + Functions.stringToJs("d'água")));
		// The raw apostrophe text must appear nowhere, so the test also fails if an unescaped copy
		// is written next to the escaped one.
		assertFalse(page.toString().contains("d'água"));
	}

	@Test
	public void formularioAbreNaModalidadePedida() throws Exception {
		WFRForm form = new WFRCustomForm(new HTMLElementFactoryTest.Sistema(), 42);
		client.openForm(form, 2);
		assertTrue(page.toString(), page.toString().contains(HTMLForm.getFormOpenCommand(form, "", 2)));
	}
}
