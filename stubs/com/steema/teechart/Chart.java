package com.steema.teechart;

import java.util.ArrayList;
import java.util.List;

import com.steema.teechart.styles.Series;

/**
 * Stand-in for Steema TeeChart's inner chart: holds the series that are created on it and the TChart that owns it.
 */
public class Chart {

	private final Object parent;
	private final List<Series> series = new ArrayList<Series>();

	public Chart(Object parent) {
		this.parent = parent;
	}

	public Object getParent() {
		return parent;
	}

	public void add(Series s) {
		series.add(s);
	}

	public Series getSeries(int index) {
		return series.get(index);
	}
}
