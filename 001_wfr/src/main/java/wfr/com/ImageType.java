package wfr.com;

/**
 * Modo de exibição da imagem de fundo de um formulário, com a posição CSS usada
 * quando a imagem não é esticada.
 */
public enum ImageType {

	STRETCH(""),
	CENTER("center"),
	TILE("left top");

	private final String cssKey;

	private ImageType(String cssKey) {
		this.cssKey = cssKey;
	}

	public String getCssKey() {
		return cssKey;
	}

	public static ImageType getByDescription(String description) {
		for (ImageType type : values()) {
			if (type.name().equalsIgnoreCase(description)) {
				return type;
			}
		}
		return null;
	}

}
