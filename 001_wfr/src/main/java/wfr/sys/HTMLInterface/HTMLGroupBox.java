package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

/**
 * Moldura (componente 'V'): agrupa visualmente outros componentes do formulário; não tem valor nem
 * recebe foco.
 */
public class HTMLGroupBox extends HTMLElement {

	private static final long serialVersionUID = -1385277620184950622L;

	public HTMLGroupBox(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, com, rs, out);
		tabable = false;
	}

	public void innerHTML(WFRPrintWriter pout, String value) throws Exception {
		return;
	}

}
