package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's MultiAreas: how the areas of several series stand together.
 */
public enum MultiAreas {
	NONE, STACKED, STACKED100
}
