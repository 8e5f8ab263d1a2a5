package wfr.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Expressao logica (condicao) escrita sobre nomes de campos, por exemplo
 * <code>VALOR &gt; 10 AND (SITUACAO = 'A' OR TIPO &lt;&gt; 2)</code>. Separa as
 * variaveis (nomes de campos) citadas na expressao, ignorando textos entre
 * aspas, numeros e as palavras reservadas da expressao.
 */
public class LogicalExpression {

	private static final String[] KEYWORDS = { "AND", "OR", "NOT", "TRUE", "FALSE", "NULL", "IS", "LIKE", "IN",
			"BETWEEN" };

	private String[] variables;

	public LogicalExpression(String expression) {
		this.variables = parseVariables(expression);
	}

	/**
	 * Nomes das variaveis da expressao, sem repeticao, na ordem em que aparecem.
	 */
	public String[] variableNames() {
		return variables;
	}

	private static String[] parseVariables(String expression) {
		List<String> names = new ArrayList<String>();
		int length = expression.length();
		int i = 0;
		while (i < length) {
			char c = expression.charAt(i);
			if (c == '\'' || c == '"') {
				// texto literal
				i++;
				while (i < length && expression.charAt(i) != c) {
					i++;
				}
				i++;
			} else if (Character.isDigit(c)) {
				while (i < length && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < length && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
					i++;
				}
				String name = expression.substring(start, i);
				if (!isKeyword(name) && !names.contains(name)) {
					names.add(name);
				}
			} else {
				i++;
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static boolean isKeyword(String name) {
		for (String keyword : KEYWORDS) {
			if (keyword.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
