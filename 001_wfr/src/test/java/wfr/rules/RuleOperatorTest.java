package wfr.rules;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.jdom.Element;
import org.junit.Test;

/**
 * Operadores SQL como o compilador de regras os transcreve: o operador comum vai entre os
 * operandos, o operador-função vai antes deles.
 */
public class RuleOperatorTest {

	// Função SQL do fluxo com dois campos como parâmetros
	private static String transcrever(String funcao) throws Exception {
		// Two named fields let the test check where the operator falls relative to each operand.
		Element params = new Element("PARAMS");
		params.addContent(new Element("SQLFIELD").setAttribute("NAME", "X1"));
		params.addContent(new Element("SQLFIELD").setAttribute("NAME", "Y2"));
		Element e = new Element("SQLFUNCTION").setAttribute("REALNAME", funcao);
		e.addContent(params);
		StringBuilder lead = new StringBuilder();
		// The transcription goes into lead; the list and both strings are passed empty.
		new WFRRuleCompiler(null, false).parseSQLFunction(e, new ArrayList<String>(), "", "", lead);
		return lead.toString();
	}

	@Test
	public void operadorVaiEntreOsOperandosEFuncaoAntesDeles() throws Exception {
		String and = transcrever("sqland");
		// AND must sit after X1 and before Y2.
		assertTrue(and, and.indexOf("X1") < and.indexOf("AND") && and.indexOf("AND") < and.indexOf("Y2"));
		// a chave em branco guarda o operador-função NOT
		String not = transcrever("");
		assertTrue(not, not.startsWith("NOT") && not.indexOf("X1") < not.indexOf("Y2"));
	}
}
