package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's MultiBars: how the bars of several series stand together.
 */
public enum MultiBars {
	NONE, SIDE, STACKED, SELFSTACK, STACKED100, SIDEALL
}
