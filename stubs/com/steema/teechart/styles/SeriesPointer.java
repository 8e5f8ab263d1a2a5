package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's SeriesPointer: the look of the points of a series (taken and not kept:
 * nothing is drawn).
 */
public class SeriesPointer {

	public void setStyle(PointerStyle style) {
	}

	public void setVisible(boolean visible) {
	}

	public void setDark3D(boolean dark3D) {
	}

	public void setDraw3D(boolean draw3D) {
	}

	public void setInflateMargins(boolean inflateMargins) {
	}

	public void setTransparency(int transparency) {
	}
}
