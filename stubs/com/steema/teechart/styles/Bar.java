package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Bar series: how its bars stand with other series is taken and not kept.
 */
public class Bar extends Series {

	public Bar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
	}
}
