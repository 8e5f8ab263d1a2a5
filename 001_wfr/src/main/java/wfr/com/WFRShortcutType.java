package wfr.com;

/**
 * O que um atalho abre: o sistema, um formulário ou um relatório.
 */
public enum WFRShortcutType {

	SISTEMA,
	FORM,
	RELATORIO

}
