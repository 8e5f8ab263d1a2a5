/*
 * Loads the option keys and descriptions from the component's SQL into two parallel lists, writes
 * them to the page as JavaScript, and maps the current value to its description. The rendering
 * methods reload the lists before writing them, while getShowValue loads them only when they have
 * not been loaded yet.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Lista (componente 'C'): caixa de seleção cujas opções vêm da SQL do componente; o campo chave dá o
 * valor gravado e o campo lista a descrição mostrada.
 */
public class HTMLComboBox extends HTMLElement {

	private static final long serialVersionUID = 6872310599184226135L;

	private static Logger logger = Logger.getLogger(HTMLComboBox.class);

	/**
	 * Parallel to values: values.get(i) is the description of keys.get(i); null until the first
	 * load.
	 */
	private List<Object> keys;

	private List<String> values;

	public HTMLComboBox(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, com, rs, out);
	}

	// carrega as chaves e descrições da SQL do componente
	private void loadOptions() {
		// Fresh lists on each call, so a reload replaces the options; if the query fails midway,
		// only the rows read so far remain.
		keys = new ArrayList<Object>();
		values = new ArrayList<String>();
		ResultSet list = null;
		try {
			// The SQL is parsed against the current record and request, so the options can change
			// from one record to the next.
			PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
			list = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
			String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
			String listField = component.getProperty(ComponentProperty.CAMPO_LISTA);
			while (list.next()) {
				keys.add(list.getObject(keyField));
				String value = list.getString(listField);
				values.add(value == null ? "" : value.trim());
			}
		} catch (Exception e) {
			errors.add(Functions.formatHTMLError(e, component, component.getForm()));
			logger.error(htmli.getUser(), sys.getCode(), e);
		} finally {
			DBConnection.close(list);
		}
	}

	private String toArray(List<?> list) {
		StringBuilder buf = new StringBuilder();
		for (Object v : list) {
			if (buf.length() > 0)
				buf.append(a.a(""));
			// A null element is written as empty text.
			buf.append(a.a("")).append(Functions.stringToJs(v == null ? "" : v.toString())).append(a.a(""));
		}
		return buf.toString();
	}

	private void designOptions() {
		out.println(a.a("") + component.getCode() + a.a("") + toArray(keys) + a.a("") + toArray(values) + a.a("")
				+ getJsValue() + a.a(""));
	}

	@Override
	public String getShowValue() {
		if (keys == null) {
			loadOptions();
		}
		Object value = getObjectValue();
		for (int i = 0; i < keys.size(); i++) {
			// The first equal key wins. For example, keys [1, 2] with values ["A", "B"] and value
			// 2 give "B"; with no match the result is "".
			if (Functions.objectEquals(value, keys.get(i))) {
				return values.get(i);
			}
		}
		return "";
	}

	@Override
	public void designJsObject() throws Exception {
		// The options are written after the JS object that the superclass emits.
		loadOptions();
		super.designJsObject();
		designOptions();
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String value) throws Exception {
		loadOptions();
		// Here the options are written before the element's own HTML.
		designOptions();
		super.innerHTML(writer, value);
	}

}
