/*
 * Builds a component from properties keyed by the CAMPO and DESCRICAO descriptions. It checks that
 * the component takes its description from them, keeps the form it was given and has a nonzero
 * code.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLElementFactoryTest;

/**
 * Componente criado das propriedades lidas do formulário.
 */
public class WFRComponentTest {

	@Test
	public void componenteDasPropriedadesConheceOSeuFormulario() throws Exception {
		WFRForm form = new WFRCustomForm(new HTMLElementFactoryTest.Sistema(), 42);
		WebrunProperties props = new WebrunProperties();
		props.put(ComponentProperty.CAMPO.getDescription(), "CLIENTE");
		props.put(ComponentProperty.DESCRICAO.getDescription(), "Cliente");
		WFRComponent com = new WFRComponent(null, form, props);
		assertEquals("Cliente", com.getDescription());
		assertEquals(form, com.getForm());
		// This checks only that some code was assigned, not which one.
		assertTrue(com.getCode() != 0);
	}
}
