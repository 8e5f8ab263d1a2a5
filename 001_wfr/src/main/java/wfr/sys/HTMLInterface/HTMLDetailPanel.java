package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

/**
 * Subformulário (componente 'D'): mostra, na posição do componente, os componentes do formulário
 * indicado (CODIGO_FORM), filtrado pelos parâmetros do componente. Enquanto esses componentes são
 * desenhados, a posição do painel fica disponível para os que calculam a própria posição
 * (HTMLMakerFlowComponent).
 */
public class HTMLDetailPanel extends HTMLElement {

	private static final long serialVersionUID = 2291480915706473915L;

	// posição (topo, esquerda) do painel cujos componentes a thread está desenhando
	private static final ThreadLocal<int[]> detailPanelPosition = new ThreadLocal<int[]>();

	/**
	 * Set in the constructor and rebuilt by innerHTML. It is null when the component names no
	 * form.
	 */
	private HTMLForm htmlForm;

	public HTMLDetailPanel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, data, sys, com, rs, out);
		// Uses the request bound to the current thread when the panel is constructed.
		htmlForm = createForm(HTMLInterface.CURRENT_REQUEST.get());
	}

	// formulário do subformulário, filtrado pelos parâmetros; nulo quando o componente não indica formulário
	private HTMLForm createForm(HttpServletRequest request) throws Exception {
		if (!component.hasFormReference()) {
			return null;
		}
		// The filter is built from the parameters evaluated against the current row of rs.
		Criteria parametros = new Criteria(component.getProperty(ComponentProperty.PARAMETROS), rs, data, request);
		return new HTMLForm(htmli, sys, component.getProperty(ComponentProperty.CODIGO_FORM), data, out, parametros, false,
				true, !data.isInInsert(rs), request);
	}

	/**
	 * True only while designJsInit is drawing this panel's components on the current thread.
	 */
	public static boolean getisDetailPanel() {
		return detailPanelPosition.get() != null;
	}

	/**
	 * Top of the panel being drawn, or 0 outside a panel.
	 */
	public static int getTopDetailPanel() {
		int[] position = detailPanelPosition.get();
		return position == null ? 0 : position[0];
	}

	/**
	 * Left of the panel being drawn, or 0 outside a panel.
	 */
	public static int getLetDetailPanel() {
		int[] position = detailPanelPosition.get();
		return position == null ? 0 : position[1];
	}

	public HTMLForm getCreationForm() {
		return htmlForm;
	}

	/**
	 * The request is also passed to the subform so its components read the same request.
	 */
	@Override
	public void setHttpServletRequest(HttpServletRequest request) {
		super.setHttpServletRequest(request);
		if (htmlForm != null) {
			htmlForm.setHttpServletRequest(request);
		}
	}

	@Override
	public void setHttpServletResponse(HttpServletResponse response) {
		super.setHttpServletResponse(response);
		if (htmlForm != null) {
			htmlForm.setHttpServletResponse(response);
		}
	}

	/**
	 * The offsets are set before the components are drawn, so they are positioned relative to the
	 * panel.
	 */
	@Override
	public void designJsInit(String name) throws Exception {
		super.designJsInit(name);
		if (htmlForm != null) {
			htmlForm.setOffSetTop(getY());
			htmlForm.setOffSetLeft(getX());
			// Order is {top, left}, which matches getTopDetailPanel and getLetDetailPanel.
			detailPanelPosition.set(new int[] { getY(), getX() });
			try {
				htmlForm.designJsComponents();
			} finally {
				// Cleared in finally so that neither a later request on the same thread nor an
				// exception leaves the position set.
				detailPanelPosition.remove();
			}
		}
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String value) throws Exception {
		// The form is rebuilt with the current request instead of reusing the one made in the
		// constructor.
		htmlForm = createForm(request);
		if (htmlForm != null) {
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			htmlForm.setOffSetTop(getY());
			htmlForm.setOffSetLeft(getX());
			htmlForm.createElements();
			// Every subform element receives the same value argument.
			for (HTMLElement element : htmlForm.getElements()) {
				element.innerHTML(writer, value);
			}
		}
	}

}
