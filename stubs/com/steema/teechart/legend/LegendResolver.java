package com.steema.teechart.legend;

import com.steema.teechart.Rectangle;

/**
 * Stand-in for Steema TeeChart's LegendResolver: lets the caller change the bounds, item places and item texts of a legend.
 */
public interface LegendResolver {

	LegendItemCoordinates getItemCoordinates(Legend legend, LegendItemCoordinates currentCoords);

	String getItemText(Legend legend, LegendStyle style, int index, String currentText);

	Rectangle getBounds(Legend legend, Rectangle currentBounds);
}
