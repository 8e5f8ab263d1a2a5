package unnamed;

/**
 * Decodificador dos textos literais.
 * Nada no projeto diz como um texto codificado se decodifica: devolve o texto recebido.
 */
public class Decoder {

	public static String decode(String s) {
		return s;
	}
}
