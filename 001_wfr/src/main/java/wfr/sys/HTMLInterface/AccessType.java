package wfr.sys.HTMLInterface;

/**
 * Access mode of a session: normal use, permission editing or development.
 */
public enum AccessType {

	NORMAL,
	PERMISSION,
	DEVELOPMENT;

	/**
	 * Access mode with the given name (case ignored); NORMAL when there is none.
	 */
	public static AccessType get(String name) {
		for (AccessType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return NORMAL;
	}

}
