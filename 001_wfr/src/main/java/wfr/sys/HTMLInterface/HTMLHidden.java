package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Texto oculto (componente 'Z'): guarda o valor do campo no formulário sem mostrá-lo. Também é a cópia
 * oculta de um componente qualquer que a grade desenha antes de executar uma ação
 * ({@link HTMLElement#getHiddenElement()}).
 */
public class HTMLHidden extends HTMLElement {

	private static final long serialVersionUID = 4157200839462071349L;

	public HTMLHidden(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, com, rs, out);
		tabable = false;
	}

}
