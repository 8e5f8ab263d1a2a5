package com.steema.teechart.legend;

/**
 * Stand-in for Steema TeeChart's LegendItemCoordinates: the place of a legend item, handed to a LegendResolver.
 */
public class LegendItemCoordinates {
}
