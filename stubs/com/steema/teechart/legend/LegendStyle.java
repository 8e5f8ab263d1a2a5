package com.steema.teechart.legend;

/**
 * Stand-in for Steema TeeChart's LegendStyle: what the legend lists.
 */
public enum LegendStyle {
	AUTO, SERIES, PALETTE, LASTVALUES, VALUES
}
