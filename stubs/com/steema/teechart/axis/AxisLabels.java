package com.steema.teechart.axis;

/**
 * Stand-in for Steema TeeChart's AxisLabels: the formats of an axis' labels (taken and not kept: nothing is drawn).
 */
public class AxisLabels {

	public void setDateTimeFormat(String format) {
	}

	public void setValueFormat(String format) {
	}
}
