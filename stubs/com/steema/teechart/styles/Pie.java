package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Pie series: whether it is circled and how far the biggest slice stands out
 * are taken and not kept.
 */
public class Pie extends Series {

	public Pie(Chart chart) {
		super(chart);
	}

	public void setCircled(boolean circled) {
	}

	public void setExplodeBiggest(int explodeBiggest) {
	}
}
