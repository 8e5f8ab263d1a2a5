package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Metadados de uma coluna do SQL de um formulario ou componente: nome no
 * resultado, expressao real no SQL, tabela, descricao, campo do dicionario de
 * dados e configuracao da coluna na grade de pesquisa.
 */
public class WFRMetaData implements Cloneable, Serializable, WFRGridShowInterface {

	private static final long serialVersionUID = 1L;

	protected String field;
	protected String realField;
	protected String description;
	protected String table;
	protected String connectionKey;
	protected String gridField;
	protected int gridWidth;
	protected boolean gridShow = true;
	protected WFRField dataField;

	/**
	 * @param field nome da coluna no resultado
	 * @param description descricao da coluna
	 * @param size tamanho de exibicao (largura inicial na grade)
	 * @param sql SQL de origem da coluna
	 * @param rs resultado (metadados) do SQL
	 * @param connectionKey fonte de dados do SQL
	 */
	public WFRMetaData(String field, String description, int size, String sql, ResultSet rs, String connectionKey) throws Exception {
		this.field = field;
		this.description = description;
		this.gridWidth = size;
		this.connectionKey = connectionKey == null ? "" : connectionKey;
		this.realField = findRealField(sql, field);
		this.table = rs.getMetaData().getTableName(rs.findColumn(field));
		if (this.table == null || this.table.length() == 0) {
			this.table = findTable(sql, this.realField);
		}
	}

	/**
	 * Expressao da coluna na lista do SELECT ("expressao AS campo", "expressao campo"
	 * ou "tabela.campo"); o proprio nome quando nao encontrada.
	 */
	protected static String findRealField(String sql, String field) {
		if (sql == null) {
			return field;
		}
		String upper = sql.toUpperCase();
		int start = upper.indexOf("SELECT");
		int end = indexOfTopLevel(upper, "FROM", start);
		if (start == -1 || end == -1) {
			return field;
		}
		String list = sql.substring(start + 6, end).trim();
		if (list.toUpperCase().startsWith("DISTINCT ")) {
			list = list.substring(9);
		}
		for (String item : splitTopLevel(list)) {
			item = item.trim();
			Matcher m = Pattern.compile("^(.+?)\\s+(?:AS\\s+)?[\"\\[]?" + Pattern.quote(field) + "[\"\\]]?$",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(item);
			if (m.matches()) {
				return m.group(1).trim();
			}
			if (item.equalsIgnoreCase(field) || item.toUpperCase().endsWith("." + field.toUpperCase())) {
				return item;
			}
		}
		return field;
	}

	/**
	 * Tabela do prefixo da expressao ("apelido.coluna"), resolvendo o apelido
	 * declarado apos o FROM.
	 */
	protected static String findTable(String sql, String realField) {
		Matcher column = Pattern.compile("^([\\w$#]+)\\.[\\w$#]+$").matcher(realField);
		if (sql == null || !column.matches()) {
			return "";
		}
		String prefix = column.group(1);
		int from = indexOfTopLevel(sql.toUpperCase(), "FROM", 0);
		if (from != -1) {
			Matcher m = Pattern.compile("([\\w$#.]+)\\s+(?:AS\\s+)?" + Pattern.quote(prefix) + "\\b(?!\\.)",
					Pattern.CASE_INSENSITIVE).matcher(sql.substring(from + 4));
			if (m.find()) {
				return m.group(1);
			}
		}
		return prefix;
	}

	// Posicao da palavra fora de parenteses e aspas
	private static int indexOfTopLevel(String text, String word, int start) {
		if (start < 0) {
			return -1;
		}
		int depth = 0;
		boolean quoted = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && text.startsWith(word, i)
					&& (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))
					&& (i + word.length() == text.length() || !Character.isJavaIdentifierPart(text.charAt(i + word.length())))) {
				return i;
			}
		}
		return -1;
	}

	// Separa os itens da lista por virgulas fora de parenteses e aspas
	private static List<String> splitTopLevel(String list) {
		List<String> items = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int begin = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				items.add(list.substring(begin, i));
				begin = i + 1;
			}
		}
		items.add(list.substring(begin));
		return items;
	}

	/**
	 * Define o campo do dicionario de dados (ou um novo campo) com o tipo da coluna no resultado.
	 */
	public void setDataType(WFRSystem sys, ResultSet rs) throws Exception {
		int column = rs.findColumn(field);
		WFRField f = sys.getField(rs.getMetaData().getSchemaName(column), getConnectionKeyAndTable(), field);
		if (f == null) {
			f = new WFRField(sys, description, table, field, "", new WFRDataType(rs.getMetaData().getColumnType(column), sys));
		} else {
			f = f.cloneObj();
			if (f.getDataType() == null) {
				f.setDataType(new WFRDataType(rs.getMetaData().getColumnType(column), sys));
			}
		}
		f.getDataType().setSQLType(column, rs, sys);
		this.dataField = f;
	}

	public WFRField getDataField() {
		return dataField;
	}

	public String getDataTypeAsString() {
		if (dataField == null || dataField.getDataType() == null) {
			return "";
		}
		return dataField.getDataType().getTypeName();
	}

	public boolean isInteger() {
		return dataField.getDataType().isInteger();
	}

	public boolean isDouble() {
		return dataField.getDataType().isDouble();
	}

	public boolean isNumeric() {
		return dataField.getDataType().isNumeric();
	}

	public boolean isDate() {
		return dataField.getDataType().isDate();
	}

	public boolean isTime() {
		return dataField.getDataType().isTime();
	}

	public boolean isBooolean() {
		return dataField.getDataType().isBoolean();
	}

	public String getField() {
		return field;
	}

	public String getRealField() {
		return realField;
	}

	public String getTable() {
		return table;
	}

	public String getConnectionKeyAndTable() {
		if (connectionKey.length() > 0) {
			return connectionKey + "" + table;
		}
		return table;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGridField(String gridField) {
		this.gridField = gridField;
	}

	public String getGridField() {
		return gridField == null ? field : gridField;
	}

	public boolean getGridShow() {
		return gridShow;
	}

	public void setGridShow(boolean show) {
		this.gridShow = show;
	}

	public int getGridWidth() {
		return gridWidth;
	}

	public void setGridWidth(int width) {
		this.gridWidth = width;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return field;
	}
}
