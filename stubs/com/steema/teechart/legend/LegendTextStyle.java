package com.steema.teechart.legend;

/**
 * Stand-in for Steema TeeChart's LegendTextStyle: the text of each legend item.
 */
public enum LegendTextStyle {
	PLAIN, PERCENT, LEFTPERCENT, RIGHTPERCENT, LEFTVALUE, RIGHTVALUE, XVALUE, VALUE, XANDPERCENT, XANDVALUE
}
