package unnamed;

/**
 * Decodificador dos textos literais.
 * Nada no projeto diz como um texto codificado se decodifica: devolve o texto recebido.
 */
public class Texts {

	public static String get(String s) {
		return s;
	}
}
