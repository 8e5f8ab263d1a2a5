package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizBar series (horizontal bars): how its bars stand with other series is
 * taken and not kept.
 */
public class HorizBar extends Series {

	public HorizBar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
	}
}
