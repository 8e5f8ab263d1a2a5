/*
 * Constant keys for advanced system properties. The private constructor stops instantiation, so
 * the class serves only to group these strings.
 */
package wfr.sys.HTMLInterface;

/**
 * Nomes das propriedades avançadas do sistema lidas pela grade (WFRSystem.getAdvancedProperty).
 */
public final class AdvancedProperty {

	/**
	 * Each value is spelled exactly like its constant's name, so a lookup key matches its
	 * identifier.
	 */
	public static final String DESABILITAR_SCRIPT_JS = "DESABILITAR_SCRIPT_JS";

	public static final String DESABILITAR_SCRIPT_JS_GRADE = "DESABILITAR_SCRIPT_JS_GRADE";

	public static final String EXECUTAR_APENAS_DUPLO_CLICAR = "EXECUTAR_APENAS_DUPLO_CLICAR";

	public static final String EXECUTAR_EVENTO_AO_MUDAR_DE_LINHA = "EXECUTAR_EVENTO_AO_MUDAR_DE_LINHA";

	public static final String GRADE_DESABILITAR_CUSTOMIZAR_USUARIO = "GRADE_DESABILITAR_CUSTOMIZAR_USUARIO";

	public static final String GRADE_LARGURA_COLUNA_NUMERICA = "GRADE_LARGURA_COLUNA_NUMERICA";

	public static final String MANTER_ROLAGEM_ESTATICA = "MANTER_ROLAGEM_ESTATICA";

	public static final String NAO_STILIZAR_GRID = "NAO_STILIZAR_GRID";

	public static final String ORDENAR = "ORDENAR";

	private AdvancedProperty() {
	}

}
