package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;

/**
 * Campo do dicionario de dados: tabela, coluna, descricao, valor padrao e tipo.
 * O valor padrao pode ser um literal, a chamada de uma regra ou um SQL.
 */
public class WFRField implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	// Valor padrao obtido pela execucao de uma regra (grupo 1: nome da regra)
	private static final Pattern RULE_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

	// Valor padrao obtido por um SQL (grupo 1: comando SQL)
	private static final Pattern SQL_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	protected WFRSystem sys;
	protected String description;
	protected String table;
	protected String field;
	protected String defaultValue;
	protected WFRDataType dataType;

	public WFRField(WFRSystem sys, String description, String table, String field, String defaultValue, WFRDataType dataType) {
		this.sys = sys;
		this.description = description;
		this.table = table;
		this.field = field;
		this.defaultValue = defaultValue;
		this.dataType = dataType;
	}

	public String getDescription() {
		return description;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public WFRDataType getDataType() {
		return dataType;
	}

	public void setDataType(WFRDataType dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultValueAsNull() {
		this.defaultValue = null;
	}

	public boolean hasDefaultValue() {
		return defaultValue != null && defaultValue.trim().length() > 0;
	}

	/**
	 * Calcula o valor padrao: executa a regra ou o SQL (na fonte de dados informada)
	 * ou converte o literal para o tipo do campo.
	 */
	public Object getDefaultValue(HTMLInterface htmli, String connection, HttpServletRequest request) throws Exception {
		if (!hasDefaultValue()) {
			return null;
		}
		String value = defaultValue.trim();
		Matcher m = RULE_PATTERN.matcher(value);
		if (m.matches()) {
			WFRSystem system = htmli.getSystem();
			WFRData data = htmli.getData();
			WFRRuleClient client = new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()), request);
			WFRRule rule = system.getRuleManager().getRuleClass(m.group(1), client, data.connection(), new WFRFormData(), htmli.isDevelopmentMode());
			Variant[] params = new Variant[rule.getMetaData().size()];
			for (int i = 0; i < params.length; i++) {
				params[i] = Variant.VARIANT_NULL;
			}
			Variant result = rule.execute(params);
			return result == null ? null : result.getObject();
		}
		m = SQL_PATTERN.matcher(value);
		if (m.matches()) {
			WFRData data = htmli.getData();
			ResultSet rs = null;
			try {
				rs = data.connection().getDBConnection(connection).getResultSet(data.parseSystemParams(m.group(1)));
				return rs.next() ? rs.getObject(1) : null;
			} finally {
				DBConnection.close(rs);
			}
		}
		if (dataType != null) {
			return dataType.getUpdateObjectValue(value);
		}
		return value;
	}

	public WFRField cloneObj() throws CloneNotSupportedException {
		WFRField clone = (WFRField) clone();
		if (dataType != null) {
			clone.dataType = dataType.cloneObj();
		}
		return clone;
	}
}
