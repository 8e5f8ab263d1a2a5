/*
 * Panel element built entirely by HTMLElement's constructor. Its innerHTML and z-index overrides
 * return at once, so a panel writes no inner markup and no z-index script.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLPanel extends HTMLElement {

	private static final long serialVersionUID = 3609711386278830056L;

	public HTMLPanel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter pout)
			throws Exception {
		super(htmli, data, sys, com, rs, pout);
	}

	/**
	 * Returns without writing, whatever the writer or error-handling text passed in.
	 */
	public void innerHTML(WFRPrintWriter pout, String errorTreatShort) throws Exception {

		return;
	}

	protected void setZIndexJS() {
		return;
	}

}
