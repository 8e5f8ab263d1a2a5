/*
 * Radio group element that pairs keys from the VALORES property with translated labels from LISTA,
 * by position. It writes a script object with geometry, description, current value, the label and
 * key arrays and the font decoration, then a column count. getShowValue turns the current value
 * back into its label.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement {

	private static final long serialVersionUID = -3448526679425629566L;

	private List<String> values;

	private List<String> keys = new ArrayList<>();

	/**
	 * Compares the value with each key, parsing the key as a number when the value is numeric, so
	 * value 2 matches key "2". It returns the translated label at the same index, or an empty
	 * string when no key matches.
	 */
	public String getShowValue() {
		Object value = getObjectValue();
		boolean numeric = Functions.isNumeric(value);
		int x = 0;
		for (String l : keys) {
			if (Functions.objectEquals(value, numeric ? Functions.toNumber(l) : l)) {
				return Functions.translate(values.get(x), com.getForm(),
						sys.getApplicationResources());
			}
			x++;
		}
		return "";
	}

	public void innerHTML(WFRPrintWriter pout, String errorTreatShort) throws Exception {
		// Writes only for DB-aware components, sending the component code and its script value to
		// out.
		if (com.isDBAware()) {
			out.println(a.a("") + com.getCode() + a.a("") + getJsValue() + a.a(""));
		}
	}

	public HTMLRadioGroup(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter pout) throws Exception {
		super(htmli, data, sys, com, rs, pout);
		values = new ArrayList<>();
		// The loop runs once per LISTA token, so VALORES needs at least as many tokens or
		// nextToken throws; extra VALORES tokens are ignored. StringTokenizer skips empty lines,
		// so blank entries never become options.
		StringTokenizer Ioptions = new StringTokenizer(com.getProperty(ComponentProperty.VALORES).replaceAll(a.a(""), "\n"), "\n");
		StringTokenizer options = new StringTokenizer(com.getProperty(ComponentProperty.LISTA).replaceAll(a.a(""), "\n"), "\n");

		while (options.hasMoreTokens()) {
			String l = Ioptions.nextToken().trim();
			String v = Functions.translate(options.nextToken().trim(), com.getForm(), sys.getApplicationResources());
			keys.add(l);
			values.add(v);
		}
	}

	public void designJsObject() throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(a.a("")).append(com.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
		buf.append(com.getForm().getSystem().getCode()).append(a.a(""));
		buf.append(com.getForm().getCode()).append(a.a(""));
		buf.append(com.getCode()).append(a.a(""));
		buf.append(getX()).append(a.a(""));
		buf.append(getY()).append(a.a(""));
		buf.append(getWidth()).append(a.a(""));
		buf.append(getHeight()).append(a.a(""));
		buf.append(Functions.stringToJs(com.getDescription())).append(a.a(""));
		buf.append(getJsValue()).append(a.a(""));
		// Labels are written before keys; both arrays keep the order of the properties, so their
		// indexes line up.
		buf.append(toArray(values));
		buf.append(a.a(""));
		buf.append(toArray(keys));

		buf.append(a.a("") + getFontDecoration() + a.a(""));
		buf.append(a.a(""));
		out.println(buf);

		// An empty property gives 1 column, zero or negative counts are raised to 1, and text that
		// isn't a number makes parseInt throw.
		int columns = 1;
		String cols = com.getProperty(ComponentProperty.QTDE_COLUNAS);
		if (cols.length() > 0)
			columns = Integer.parseInt(cols);
		if (columns <= 0)
			columns = 1;

		out.println(a.a("") + com.getCode() + a.a("") + columns + a.a(""));
	}

	/**
	 * Quotes each entry through stringToJs and puts the separator only between entries; a null or
	 * empty list gives an empty string.
	 */
	public String toArray(List<String> l) {
		StringBuilder buf = new StringBuilder();
		if (l != null)
			for (String v : l) {
				if (buf.length() > 0)
					buf.append(a.a(""));
				buf.append(a.a("")).append(Functions.stringToJs(v)).append(a.a(""));
			}
		return buf.toString();
	}
}
