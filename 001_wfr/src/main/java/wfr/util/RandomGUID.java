package wfr.util;

import java.util.UUID;

/**
 * Identificador unico aleatorio (GUID), no formato
 * XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX em maiusculas.
 */
public class RandomGUID {

	private final String value;

	public RandomGUID() {
		this.value = UUID.randomUUID().toString().toUpperCase();
	}

	public static String newGUID() {
		return new RandomGUID().toString();
	}

	@Override
	public String toString() {
		return value;
	}
}
