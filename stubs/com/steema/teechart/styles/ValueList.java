package com.steema.teechart.styles;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Steema TeeChart's ValueList: the list of one kind of value of a series' points.
 */
public class ValueList {

	private final List<Double> values = new ArrayList<Double>();

	void add(double value) {
		values.add(value);
	}

	double getValue(int index) {
		return values.get(index);
	}

	public void setValue(int index, double value) {
		values.set(index, value);
	}
}
