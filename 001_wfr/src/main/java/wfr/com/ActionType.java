package wfr.com;

/**
 * Tipo de ação associada a um evento de componente, com o código gravado no banco
 * (o mesmo que <code>HTMLAction</code> trata) e a descrição usada no XML.
 */
public enum ActionType {

	UNKNOW(0),
	OPEN_WINDOW(1),
	EXECUTE_PROCEDURE(2),
	ENABLE_COMPONENT(3),
	DISABLE_COMPONENT(4),
	FOCUS_COMPONENT(5),
	CHANGE_VALUE(6),
	CHANGE_COLOR(7),
	OPEN_REPORT(8),
	DIGITAL_CAPTURE(11),
	EXECUTE_RULE(12);

	private final int code;

	private ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return name();
	}

	public static ActionType getByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOW;
	}

	public static ActionType getByDescription(String description) {
		for (ActionType type : values()) {
			if (type.getDescription().equalsIgnoreCase(description)) {
				return type;
			}
		}
		return UNKNOW;
	}

}
