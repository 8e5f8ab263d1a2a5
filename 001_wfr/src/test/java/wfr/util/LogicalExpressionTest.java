package wfr.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Condicoes de acoes e de grades: os nomes de campos citados sao separados para serem trocados
 * pelos componentes do formulario; palavras reservadas, numeros e textos entre aspas nao contam.
 */
public class LogicalExpressionTest {

	@Test
	public void camposSaoSeparadosSemPalavrasReservadasNumerosETextos() {
		LogicalExpression le = new LogicalExpression(
				"VALOR > 10.5 and (SITUACAO = 'A OR B' OR COD_TIPO <> 2) AND NOT VALOR is null Or NOME like \"X%\"");
		// Each field is listed once, in order of first use, although VALOR is cited twice. 'A OR
		// B' and mixed-case keywords such as Or are not fields.
		assertArrayEquals(new String[] { "VALOR", "SITUACAO", "COD_TIPO", "NOME" }, le.variableNames());
		// expressao vazia (condicao nao informada)
		assertArrayEquals(new String[0], new LogicalExpression("").variableNames());
	}
}
