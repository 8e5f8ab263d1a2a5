package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Stand-in for Borland DataExpress's Variant: a holder of one value, with the type constants and
 * setters the project uses (the type a value is set with is not kept).
 */
public class Variant {

	public static final int BYTE = 2;
	public static final int SHORT = 3;
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIGDECIMAL = 10;
	public static final int BOOLEAN = 11;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;

	private Object value;

	public Variant() {
	}

	/**
	 * The type argument is ignored here, so getAsObject only ever reflects the value. The real
	 * Variant keeps the type it is given.
	 */
	public Variant(int type, Object value) {
		this.value = value;
	}

	public Object getAsObject() {
		return value;
	}

	public void setTimestamp(Timestamp v) {
		value = v;
	}

	public void setTime(Time v) {
		value = v;
	}

	public void setDate(long v) {
		value = new java.sql.Date(v);
	}

	public void setDouble(double v) {
		value = v;
	}

	public void setFloat(float v) {
		value = v;
	}

	public void setLong(long v) {
		value = v;
	}

	public void setInt(int v) {
		value = v;
	}

	public void setBigDecimal(BigDecimal v) {
		value = v;
	}

	public void setBoolean(boolean v) {
		value = v;
	}

	public void setString(String v) {
		value = v;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
