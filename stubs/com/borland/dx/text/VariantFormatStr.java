/*
 * Both format and parse pick their path from the type given to the constructor. Date and number
 * types build a new SimpleDateFormat or DecimalFormat from the mask on each call, STRING walks the
 * part of the mask before the first ';', and any other type passes the text through unchanged.
 * When parsing a number, the result is read as a BigDecimal and then narrowed to the requested
 * type, so "300" parsed as BYTE gives 44. A second mask part of "1" returns the parsed text as it
 * was typed.
 */
package com.borland.dx.text;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.borland.dx.dataset.Variant;

/**
 * Stand-in for Borland DataExpress's VariantFormatStr: formats a Variant through an edit mask and parses
 * text back. Dates and times go through SimpleDateFormat, numbers through DecimalFormat (mask and locale
 * as given); strings through a character mask ("mask;keepLiterals;blank", '\' quotes a literal,
 * 0 9 # L l A a C c &amp; ? take one character of the value; a mask without them leaves the text as it is).
 */
public class VariantFormatStr {

	private static final String PLACEHOLDERS = "09#LlAaCc&?";

	private final String mask;
	private final int type;
	private final Locale locale;

	public VariantFormatStr(String mask, int type, Locale locale) {
		this.mask = mask;
		this.type = type;
		this.locale = locale != null ? locale : Locale.getDefault();
	}

	private boolean isDate() {
		return type == Variant.DATE || type == Variant.TIME || type == Variant.TIMESTAMP;
	}

	private boolean isNumber() {
		return type == Variant.BYTE || type == Variant.SHORT || type == Variant.INT || type == Variant.LONG
				|| type == Variant.FLOAT || type == Variant.DOUBLE || type == Variant.BIGDECIMAL;
	}

	private DecimalFormat numberFormat() {
		return new DecimalFormat(mask, new DecimalFormatSymbols(locale));
	}

	public String format(Variant v) {
		Object value = v == null ? null : v.getAsObject();
		if (value == null)
			return "";
		if (isDate() && value instanceof Date)
			return new SimpleDateFormat(mask, locale).format((Date) value);
		if (isNumber() && value instanceof Number)
			return numberFormat().format(value);
		if (type == Variant.STRING && hasPlaceholder())
			return formatString(value.toString());
		return value.toString();
	}

	public Object parse(String text) throws ParseException {
		if (isDate()) {
			long time = new SimpleDateFormat(mask, locale).parse(text).getTime();
			if (type == Variant.DATE)
				return new Variant(type, new java.sql.Date(time));
			if (type == Variant.TIME)
				return new Variant(type, new java.sql.Time(time));
			return new Variant(type, new java.sql.Timestamp(time));
		}
		if (isNumber()) {
			DecimalFormat f = numberFormat();
			f.setParseBigDecimal(true);
			BigDecimal n = (BigDecimal) f.parse(text);
			switch (type) {
			case Variant.BYTE:
				return new Variant(type, n.byteValue());
			case Variant.SHORT:
				return new Variant(type, n.shortValue());
			case Variant.INT:
				return new Variant(type, n.intValue());
			case Variant.LONG:
				return new Variant(type, n.longValue());
			case Variant.FLOAT:
				return new Variant(type, n.floatValue());
			case Variant.DOUBLE:
				return new Variant(type, n.doubleValue());
			default:
				return new Variant(type, n);
			}
		}
		if (type == Variant.STRING && hasPlaceholder())
			return new Variant(type, parseString(text));
		return new Variant(type, text);
	}

	private String[] maskParts() {
		return mask.split(";", -1);
	}

	private boolean hasPlaceholder() {
		String m = maskParts()[0];
		for (int p = 0; p < m.length(); p++)
			if (PLACEHOLDERS.indexOf(m.charAt(p)) != -1)
				return true;
		return false;
	}

	private String formatString(String value) {
		String[] parts = maskParts();
		String m = parts[0];
		char blank = parts.length > 2 && parts[2].length() > 0 ? parts[2].charAt(0) : ' ';
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (int p = 0; p < m.length(); p++) {
			char c = m.charAt(p);
			if (c == '\\' && p + 1 < m.length())
				out.append(m.charAt(++p));
			else if (PLACEHOLDERS.indexOf(c) != -1)
				out.append(i < value.length() ? value.charAt(i++) : blank);
			else
				out.append(c);
		}
		return out.toString();
	}

	private String parseString(String text) {
		String[] parts = maskParts();
		if (parts.length > 1 && parts[1].equals("1"))
			return text;
		String m = parts[0];
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (int p = 0; p < m.length() && i < text.length(); p++) {
			char c = m.charAt(p);
			if (c == '\\' && p + 1 < m.length()) {
				p++;
				i++;
			} else if (PLACEHOLDERS.indexOf(c) != -1)
				out.append(text.charAt(i++));
			else
				i++;
		}
		return out.toString();
	}
}
