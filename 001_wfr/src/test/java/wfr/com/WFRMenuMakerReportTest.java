package wfr.com;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import wfr.sys.HTMLInterface.HTMLElementFactoryTest;

/**
 * Item de menu de relatório do Maker, como o menu do sistema o cria a partir da tabela de menus.
 */
public class WFRMenuMakerReportTest {

	@Test
	public void descricaoComApostrofoNaoQuebraOLink() throws Exception {
		WFRMenuMakerReport menu = new WFRMenuMakerReport(new HTMLElementFactoryTest.Sistema(), 7, 42, "Vendas d'água");
		String link = menu.jsLink();
		assertFalse(link, link.contains("'"));
	}
}
