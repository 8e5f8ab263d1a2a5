package wfr.rules;

import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

/**
 * Ação da regra com referência a um trecho já transcrito, como o compilador a transcreve no
 * conteúdo da classe.
 */
public class RuleReferenceTest {

	@Test
	public void referenciaNaAcaoPrincipalVaiParaOConteudoDaClasse() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompiler(null, false);
		compiler.referenceMethods.put("Trecho7", false);
		Element action = new Element("ACTION");
		action.addContent(new Element("REFERENCE").setAttribute("COMPONENTNAME", "Trecho7"));
		compiler.parseAction(action, "  ", null);
		assertTrue(compiler.classContent.toString(), compiler.classContent.toString().contains("Trecho7"));
	}
}
