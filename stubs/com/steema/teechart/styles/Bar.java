package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Bar series: keeps how its bars stand with other series.
 */
public class Bar extends Series {

	private MultiBars multiBar = MultiBars.SIDE;

	public Bar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
