package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's MarksStyle: what the marks of a series show.
 */
public enum MarksStyle {
	LABEL, LABELPERCENT, LABELPERCENTTOTAL, LABELVALUE, LEGEND, PERCENT, PERCENTTOTAL, VALUE, XVALUE, XY
}
