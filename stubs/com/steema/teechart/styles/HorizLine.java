package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizLine series (a line along the vertical axis): keeps its stacking.
 */
public class HorizLine extends Series {

	private CustomStack stacked = CustomStack.NONE;

	public HorizLine(Chart chart) {
		super(chart);
	}

	public void setStacked(CustomStack stacked) {
		this.stacked = stacked;
	}
}
