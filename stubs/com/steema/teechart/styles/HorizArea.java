package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizArea series (an area along the vertical axis): keeps its stacking.
 */
public class HorizArea extends Series {

	private MultiAreas multiArea = MultiAreas.NONE;

	public HorizArea(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}
}
