package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's PointerStyle: the shapes of a series' points.
 */
public enum PointerStyle {
	RECTANGLE, CIRCLE, TRIANGLE, DOWNTRIANGLE, CROSS, DIAGCROSS, STAR, DIAMOND, SMALLDOT, NOTHING, LEFTTRIANGLE,
	RIGHTTRIANGLE, POLISHEDSPHERE
}
