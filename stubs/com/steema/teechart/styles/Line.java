package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.drawing.ChartPen;

/**
 * Stand-in for Steema TeeChart's Line series: its pens and pointer; its stacking is taken and not kept.
 */
public class Line extends Series {

	private final ChartPen linePen = new ChartPen();
	private final ChartPen outLine = new ChartPen();
	private final SeriesPointer pointer = new SeriesPointer();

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
	}
}
