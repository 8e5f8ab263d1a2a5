package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Area series: keeps its stacking and stairs.
 */
public class Area extends Series {

	private MultiAreas multiArea = MultiAreas.NONE;
	private boolean stairs;

	public Area(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}

	public void setStairs(boolean stairs) {
		this.stairs = stairs;
	}
}
