package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizBar series (horizontal bars): keeps how its bars stand with other series.
 */
public class HorizBar extends Series {

	private MultiBars multiBar = MultiBars.SIDE;

	public HorizBar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
