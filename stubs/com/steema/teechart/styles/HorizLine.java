package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizLine series (a line along the vertical axis): its stacking is taken and not kept.
 */
public class HorizLine extends Series {

	public HorizLine(Chart chart) {
		super(chart);
	}

	public void setStacked(CustomStack stacked) {
	}
}
