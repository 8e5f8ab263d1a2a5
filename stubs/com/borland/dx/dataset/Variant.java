package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Stand-in for Borland DataExpress's Variant: a holder of one value and the code of its type,
 * with the type constants and setters the project uses.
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

	private int type = STRING;
	private Object value;

	public Variant() {
	}

	public Variant(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Object getAsObject() {
		return value;
	}

	private void set(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public void setTimestamp(Timestamp v) {
		set(TIMESTAMP, v);
	}

	public void setTime(Time v) {
		set(TIME, v);
	}

	public void setDate(long v) {
		set(DATE, new java.sql.Date(v));
	}

	public void setDouble(double v) {
		set(DOUBLE, v);
	}

	public void setFloat(float v) {
		set(FLOAT, v);
	}

	public void setLong(long v) {
		set(LONG, v);
	}

	public void setInt(int v) {
		set(INT, v);
	}

	public void setBigDecimal(BigDecimal v) {
		set(BIGDECIMAL, v);
	}

	public void setBoolean(boolean v) {
		set(BOOLEAN, v);
	}

	public void setString(String v) {
		set(STRING, v);
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
