package com.steema.teechart.drawing;

/**
 * Stand-in for Steema TeeChart's DashStyle: the line styles the project uses.
 */
public enum DashStyle {
	DASHDOT
}
