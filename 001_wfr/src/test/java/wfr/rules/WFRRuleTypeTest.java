package wfr.rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tipo de valor de regra achado pelo nome do fluxo ou pelo nome Java.
 */
public class WFRRuleTypeTest {

	@Test
	public void tipoPeloNomeDoFluxoOuJavaEVarianteQuandoDesconhecido() {
		// Lookup ignores case; unknown names and null fall back to OBJECT.
		assertEquals(WFRRuleType.LONG, WFRRuleType.get("Inteiro"));
		assertEquals(WFRRuleType.BOOLEAN, WFRRuleType.get("lógico"));
		assertEquals(WFRRuleType.RESULTSET, WFRRuleType.get("resultset"));
		assertEquals(WFRRuleType.OBJECT, WFRRuleType.get("Imagem"));
		assertEquals(WFRRuleType.OBJECT, WFRRuleType.get(null));
	}
}
