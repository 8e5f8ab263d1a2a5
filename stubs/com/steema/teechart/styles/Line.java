package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.drawing.ChartPen;

/**
 * Stand-in for Steema TeeChart's Line series: keeps its pens, pointer and stacking.
 */
public class Line extends Series {

	private final ChartPen linePen = new ChartPen();
	private final ChartPen outLine = new ChartPen();
	private final SeriesPointer pointer = new SeriesPointer();
	private CustomStack stacked = CustomStack.NONE;

	public Line(Chart chart) {
		super(chart);
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getOutLine() {
		return outLine;
	}

	public SeriesPointer getPointer() {
		return pointer;
	}

	public void setStacked(CustomStack stacked) {
		this.stacked = stacked;
	}
}
