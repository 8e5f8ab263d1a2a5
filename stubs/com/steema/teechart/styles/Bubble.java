package com.steema.teechart.styles;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's Bubble series: points with a radius, and the pointer that draws them.
 */
public class Bubble extends Series {

	private final ValueList radiusValues = new ValueList();
	private final SeriesPointer pointer = new SeriesPointer();

	public Bubble(Chart chart) {
		super(chart);
	}

	public SeriesPointer getPointer() {
		return pointer;
	}

	public void add(double x, double y, double radius) {
		add(x, y, radius, "");
	}

	public void add(double x, double y, double radius, String label) {
		radiusValues.add(radius);
		addPoint(x, y, label);
	}
}
