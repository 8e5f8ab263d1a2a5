package wfr.sys.HTMLInterface;

import java.util.ArrayList;
import java.util.List;

import wfr.util.Functions;

/**
 * Listas que a grade passa aos seus eventos, escolhidas na propriedade "Parâmetros dos eventos"
 * (PARAMETROS_DOS_EVENTOS): um nome por item, separados por quebra de linha, vírgula ou ponto e vírgula.
 */
public enum GridEventParam {

	PRIMARY_KEY_LIST,

	QUERY_VALUES_LIST;

	/**
	 * Parâmetros nomeados no valor da propriedade, na ordem em que aparecem; nomes desconhecidos são ignorados.
	 */
	public static List<GridEventParam> asList(String property) {
		List<GridEventParam> params = new ArrayList<GridEventParam>();
		for (String name : property.split("[\\r\\n,;]+")) {
			for (GridEventParam param : values()) {
				if (param.name().equalsIgnoreCase(name.trim())) {
					params.add(param);
				}
			}
		}
		return params;
	}

	/**
	 * Vetor JavaScript com os nomes dos parâmetros.
	 */
	public static String asStringArray(List<GridEventParam> params) {
		StringBuilder array = new StringBuilder("[");
		for (GridEventParam param : params) {
			if (array.length() > 1) {
				array.append(',');
			}
			array.append('\'').append(Functions.stringToJs(param.name())).append('\'');
		}
		return array.append(']').toString();
	}

}
