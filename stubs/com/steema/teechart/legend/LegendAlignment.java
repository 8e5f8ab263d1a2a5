package com.steema.teechart.legend;

/**
 * Stand-in for Steema TeeChart's LegendAlignment: where the legend stands.
 */
public enum LegendAlignment {
	LEFT, RIGHT, TOP, BOTTOM
}
