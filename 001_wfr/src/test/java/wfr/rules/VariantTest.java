package wfr.rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Troca de texto numa variável da regra.
 */
public class VariantTest {

	@Test(timeout = 5000)
	public void trocaTodasAsOcorrenciasMesmoComTextoVazio() throws Exception {
		assertEquals("a-b-c", new Variant("a, b, c").replaceAll(", ", "-").getString());
		// o texto vazio ocorre em cada posição, como em String.replace
		assertEquals("xaxbx", new Variant("ab").replaceAll("", "x").getString());
	}
}
