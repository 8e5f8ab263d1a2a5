package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Modo de acesso pedido pela requisição e propriedade pelo nome gravado: um nome desconhecido
 * não dá modo de desenvolvimento nem propriedade.
 */
public class HTMLInterfaceLookupTest {

	@Test
	public void modoDesconhecidoOuAusenteENormal() {
		// Only "development" gives DEVELOPMENT; any other name, and null, fall back to NORMAL, so
		// an unknown mode never yields development.
		assertEquals(AccessType.DEVELOPMENT, AccessType.get("development"));
		assertEquals(AccessType.NORMAL, AccessType.get("admin"));
		assertEquals(AccessType.NORMAL, AccessType.get(null));
	}

	@Test
	public void propriedadePelaDescricaoOuNulaQuandoNaoExiste() {
		assertEquals(ComponentProperty.PARAMETROS_DOS_EVENTOS, ComponentProperty.getByDescription("parametros_dos_eventos"));
		// createSubconnections pula a subconexão cuja propriedade é nula
		assertNull(ComponentProperty.getByDescription("SUBCONEXAO_11"));
	}
}
