package com.steema.teechart.drawing;

/**
 * Stand-in for Steema TeeChart's Color: a color, read from a code (not kept: nothing is drawn).
 */
public class Color {

	public static final Color BLACK = new Color(0x000000);

	public Color(int rgb) {
	}

	/** Color from a hexadecimal RRGGBB code, with or without a leading '#'; null for a blank code. */
	public static Color fromCode(String code) {
		code = code == null ? "" : code.trim();
		if (code.startsWith("#"))
			code = code.substring(1);
		return code.length() == 0 ? null : new Color(Integer.parseInt(code, 16));
	}
}
