package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's CustomStack: how the lines of several series stand together.
 */
public enum CustomStack {
	NONE, OVERLAP, STACK, STACK100
}
