/*
 * Checks that GridEventParam parses the grid event parameter property into enum values and renders
 * a list of them as a quoted array.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Listas passadas aos eventos da grade, lidas da propriedade "Parâmetros dos eventos".
 */
public class GridEventParamTest {

	@Test
	public void nomesSeparadosPorLinhaVirgulaOuPontoEVirgulaNaOrdemDaPropriedade() {
		// Names match regardless of case and surrounding blanks; "desconhecido" matches no value
		// and is dropped, and the trailing comma adds nothing.
		List<GridEventParam> params = GridEventParam.asList("query_values_list\r\n desconhecido ;PRIMARY_KEY_LIST,");
		assertEquals(Arrays.asList(GridEventParam.QUERY_VALUES_LIST, GridEventParam.PRIMARY_KEY_LIST), params);
		assertEquals("['QUERY_VALUES_LIST','PRIMARY_KEY_LIST']", GridEventParam.asStringArray(params));
	}

	@Test
	public void propriedadeVaziaNaoPassaLista() {
		assertTrue(GridEventParam.asList("").isEmpty());
		// An empty property gives an empty list, rendered as "[]".
		assertEquals("[]", GridEventParam.asStringArray(GridEventParam.asList("")));
	}
}
