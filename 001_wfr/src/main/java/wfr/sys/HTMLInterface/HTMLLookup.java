package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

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
 * Lista dinâmica (componente 'K'): guarda a chave (campo chave da SQL do componente) e mostra a
 * descrição correspondente (campo lista), buscada na SQL apenas para a chave pedida.
 */
public class HTMLLookup extends HTMLElement {

	private static final long serialVersionUID = -3506412180916437760L;

	private static Logger logger = Logger.getLogger(HTMLLookup.class);

	public HTMLLookup(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, com, rs, out);
	}

	/**
	 * Converte a chave recebida como texto para o tipo do campo do componente.
	 */
	public Object convertKey(String key) throws Exception {
		return component.getDataField().getDataType().getUpdateObjectValue(key);
	}

	/**
	 * Descrição (campo lista) da linha da SQL cujo campo chave é igual a key; vazia quando não há.
	 */
	public String getShowValue(Object key) {
		// Runs the whole SQL and scans it on every call. Nothing is cached between calls.
		ResultSet list = null;
		try {
			PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
			list = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
			String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
			while (list.next()) {
				// The first row whose key matches wins. The comparison uses
				// Functions.objectEquals, so key must already have the field's type.
				if (Functions.objectEquals(key, list.getObject(keyField))) {
					String value = list.getString(component.getProperty(ComponentProperty.CAMPO_LISTA));
					return value == null ? "" : value.trim();
				}
			}
		} catch (Exception e) {
			// Errors are recorded and logged, and the method then returns "".
			errors.add(Functions.formatHTMLError(e, component, component.getForm()));
			logger.error(htmli.getUser(), sys.getCode(), e);
		} finally {
			// Also runs on the early return from inside the loop.
			DBConnection.close(list);
		}
		return "";
	}

	@Override
	public String getShowValue() {
		return getShowValue(getObjectValue());
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
		// Printed after super so the object written by super already exists.
		out.println(a.a("") + component.getCode() + a.a("") + getJsValue() + a.a(""));
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String value) throws Exception {
		// Printed only for components bound to a field, and before super writes the element.
		if (component.isDBAware()) {
			out.println(a.a("") + component.getCode() + a.a("") + getJsValue() + a.a(""));
		}
		super.innerHTML(writer, value);
	}

}
