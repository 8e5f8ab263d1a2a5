package com.steema.teechart.themes;

import com.steema.teechart.Chart;

/**
 * Stand-in for Steema TeeChart's ThemesList: a theme only changes how the chart is drawn, and the
 * stand-in draws nothing, so applying one leaves the chart as it is.
 */
public class ThemesList {

	public static void applyTheme(Chart chart, int theme) {
	}
}
