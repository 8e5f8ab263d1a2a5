package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Area series: its stacking and stairs are taken and not kept.
 */
public class Area extends Series {

	public Area(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
	}

	public void setStairs(boolean stairs) {
	}
}
