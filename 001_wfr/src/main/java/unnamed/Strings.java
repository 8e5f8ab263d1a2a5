package unnamed;

/**
 * Textos constantes da geração da grade.
 */
public class Strings {

	public static final String EMPTY = "";
	public static final String COMMA = ",";

	public static String decode(String s) {
		return s;
	}
}
