package com.steema.teechart.axis;

/**
 * Stand-in for Steema TeeChart's AxisLabels: keeps the date/time and number formats of an axis' labels.
 */
public class AxisLabels {

	private String dateTimeFormat = "";
	private String valueFormat = "";

	public void setDateTimeFormat(String format) {
		dateTimeFormat = format;
	}

	public void setValueFormat(String format) {
		valueFormat = format;
	}
}
