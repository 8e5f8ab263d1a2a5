/*
 * Drives HTMLElementFactory.getInstance with a component built from a property map and a type
 * character, then checks which class it returns and what that element does. A minimal WFRSystem
 * subclass supplies only the code VND and an ApplicationResources. Every element writes to one
 * shared StringWriter, so the JavaScript lines it emits can be matched part by part in order. The
 * cases are the edit box's constructor line, the dual list binding a numeric key into H2, and a
 * chart that must not be built without series.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRCustomForm;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMenu;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.ApplicationResources;

/**
 * Elementos HTML criados pela fábrica a partir do componente, como o formulário os cria, e o
 * JavaScript que escrevem para desenhar o componente.
 */
public class HTMLElementFactoryTest {

	// Sistema sem arquivo nem banco: só o código e as traduções que o desenho do componente lê
	public static class Sistema extends WFRSystem {
		private static final long serialVersionUID = 1L;
		/**
		 * Sets the system code VND, which the edit test expects in the client constructor line,
		 * and builds ApplicationResources with null as its second argument.
		 */
		public Sistema() throws Exception { code = "VND"; applicationResources = new ApplicationResources(this, null); }
		/**
		 * Each override below returns null or the empty string, or does nothing, so any drawing
		 * path that reaches menus, forms, reports, actions or data types gets no data.
		 */
		protected void createSystemProperties() { }
		protected List<WFRMenu> createSystemMenus(DBConnection db) { return null; }
		protected List<WFRForm> createFormList() { return null; }
		protected List<WebrunProperties> createSystemDataDictionary() { return null; }
		protected List<WebrunProperties> createSystemDataTypes() { return null; }
		public void reloadForm(String form, DBConnection db) { }
		public void reloadReport(String report) { }
		public WFRReport getReport(String report, DBConnection db) { return null; }
		protected WFRForm loadForm(DBConnection db, String form) { return null; }
		public List<WFRAction> getActions(String action) { return null; }
		public Map<String, List<WFRAction>> getAllActions() { return null; }
		public WFRForm getForm() { return null; }
		public String getProperty(ComponentProperty property) { return ""; }
		public void updateSubconection(Integer id, String name, WFREFile file, Boolean test) { }
	}

	/**
	 * Every element built by elemento writes here through an autoflushing PrintWriter, and the
	 * assertions read the accumulated text.
	 */
	private final StringWriter page = new StringWriter();

	/**
	 * Each call makes a fresh Sistema and a WFRCustomForm with code 42, then wraps the properties
	 * in a component of the given type. The factory chooses the element class from that type, and
	 * its other arguments are null.
	 */
	private HTMLElement elemento(char tipo, Map<ComponentProperty, String> props) throws Exception {
		WFRSystem sys = new Sistema();
		WFRComponent com = new WFRComponent(new WFRCustomForm(sys, 42), props, tipo);
		return HTMLElementFactory.getInstance(null, null, com, sys, null, new PrintWriter(page, true));
	}

	// as partes aparecem na linha nesta ordem
	private static void emOrdem(String linha, Object... partes) {
		// pos moves past each match, so every part must be found after the end of the previous
		// one. Parts are compared through toString, so 42 or 180 match their decimal text in the
		// line.
		int pos = 0;
		for (Object parte : partes) {
			int i = linha.indexOf(parte.toString(), pos);
			assertTrue(parte + " fora de ordem em " + linha, i >= 0);
			pos = i + parte.toString().length();
		}
	}

	@Test
	public void caixaDeTextoEscreveObjetoComPosicaoTamanhoEDescricaoETamanhoMaximo() throws Exception {
		Map<ComponentProperty, String> props = new HashMap<ComponentProperty, String>();
		props.put(ComponentProperty.DESCRICAO, "Cliente");
		props.put(ComponentProperty.POSICAO_X, "15");
		props.put(ComponentProperty.POSICAO_Y, "230");
		props.put(ComponentProperty.TAMANHO, "180");
		props.put(ComponentProperty.ALTURA, "24");
		props.put(ComponentProperty.TAMANHO_MAXIMO, "60");
		HTMLElement edit = elemento(HTMLElement.EDIT, props);
		assertEquals(HTMLEdit.class, edit.getClass());

		edit.designJsObject();
		// Splitting on LF with an optional CR handles lines ending in CRLF and lines ending in LF
		// alike.
		String[] linhas = page.toString().split("\r?\n");
		// The component code is read back rather than fixed by the test. It must appear twice in
		// the first line: before the class name and again as the component argument.
		String code = edit.getComponent().getCodeStr();
		// construtor do objeto no cliente: classe, sistema, formulário, componente, x, y, largura, altura, descrição
		emOrdem(linhas[0], code, "HTMLEdit", "VND", 42, code, 15, 230, 180, 24, "Cliente");
		// tamanho máximo da propriedade
		emOrdem(linhas[1], code, 60);
		// auto completar ligado quando a propriedade não diz nada
		emOrdem(linhas[linhas.length - 1], code, true);
	}

	@Test
	public void listaDuplaGravaChaveNumericaSemPerderDigitos() throws Exception {
		// The cast fails unless the factory returns an HTMLDualList for DUALLIST even with an
		// empty property map.
		HTMLDualList lista = (HTMLDualList) elemento(HTMLElement.DUALLIST, new HashMap<ComponentProperty, String>());
		Connection con = DriverManager.getConnection("jdbc:h2:mem:duallist");
		try {
			con.createStatement().execute("CREATE TABLE ITEM(ID NUMERIC(12))");
			PreparedStatement ps = con.prepareStatement("INSERT INTO ITEM VALUES (?)");
			// The key arrives as the text 123456789 with type NUMERIC. Reading it back as the long
			// 123456789 shows that no digit was dropped or rounded in the binding.
			lista.setStatementValue(ps, 1, "123456789", Types.NUMERIC);
			ps.executeUpdate();
			ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM ITEM");
			rs.next();
			assertEquals(123456789L, rs.getLong(1));
		} finally {
			con.close();
		}
	}

	@Test
	public void graficoSemSeriesNaoECriado() throws Exception {
		try {
			// With an empty map the chart has no series, so building the element must throw
			// WFRException. Reaching the next line fails the test.
			elemento(HTMLElement.CHART, new HashMap<ComponentProperty, String>());
			fail("gráfico sem séries foi criado");
		} catch (WFRException e) {
			// The test compares the label constant, not the message text, so the wording of the
			// message does not affect it.
			assertEquals(ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE, e.getLabelMessage());
		}
	}
}
