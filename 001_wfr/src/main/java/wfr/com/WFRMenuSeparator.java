package wfr.com;

/**
 * Separador entre itens de menu.
 */
public class WFRMenuSeparator extends WFRMenu {

	public WFRMenuSeparator() {
		super();
	}

	public WFRMenuSeparator(WFRSystem system, String code) {
		super(system);
		this.code = code;
	}
}
