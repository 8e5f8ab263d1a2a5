package unnamed;

/**
 * Decodificador dos textos literais.
 * Nada no projeto diz como um texto codificado se decodifica: devolve o texto recebido.
 */
public class a {

	public static String a(String s) {
		return s;
	}
}
