package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Pie series: keeps whether it is circled and how far the biggest slice stands out.
 */
public class Pie extends Series {

	private boolean circled;
	private int explodeBiggest;

	public Pie(Chart chart) {
		super(chart);
	}

	public void setCircled(boolean circled) {
		this.circled = circled;
	}

	public void setExplodeBiggest(int explodeBiggest) {
		this.explodeBiggest = explodeBiggest;
	}
}
