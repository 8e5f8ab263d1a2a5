package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;

/**
 * Type of a rule value (see {@link Variant}), with the name the flows give it
 * and the Java class that holds it.
 */
public enum WFRRuleType {

	NULL("Nulo", Object.class),
	STRING("Letras", String.class),
	LONG("Inteiro", Long.class),
	DOUBLE("Fracionado", Double.class),
	DATE("Data", Date.class),
	BOOLEAN("Lógico", Boolean.class),
	RESULTSET("Tabela", ResultSet.class),
	OBJECT("Variante", Object.class);

	private final String flowName;
	private final Class<?> clazz;

	private WFRRuleType(String flowName, Class<?> clazz) {
		this.flowName = flowName;
		this.clazz = clazz;
	}

	public String getFlowName() {
		return flowName;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * Type with the given flow or Java name (case ignored); OBJECT when there is none.
	 */
	public static WFRRuleType get(String name) {
		for (WFRRuleType type : values()) {
			if (type.flowName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return OBJECT;
	}

}
