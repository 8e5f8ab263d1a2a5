package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's HorizArea series (an area along the vertical axis): its stacking is taken
 * and not kept.
 */
public class HorizArea extends Series {

	public HorizArea(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
	}
}
