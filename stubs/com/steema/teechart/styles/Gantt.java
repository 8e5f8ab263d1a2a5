package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.ChartPen;

/**
 * Stand-in for Steema TeeChart's Gantt series: tasks with a start (x), an end and a row (y), the index of
 * the next task of each (-1: none) and the pens of bars and connecting lines.
 */
public class Gantt extends Series {

	private final ValueList endValues = new ValueList();
	private final ValueList nextTasks = new ValueList();
	private final ChartPen linePen = new ChartPen();
	private final ChartPen connectingPen = new ChartPen();

	public Gantt(Chart chart) {
		super(chart);
	}

	public void add(DateTime start, DateTime end, int y, String label) {
		endValues.add(end.getTime());
		nextTasks.add(-1);
		addPoint(start.getTime(), y, label);
	}

	public ValueList getNextTasks() {
		return nextTasks;
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getConnectingPen() {
		return connectingPen;
	}
}
