package com.steema.teechart.styles;

/**
 * Stand-in for Steema TeeChart's SeriesPointer: keeps the look of the points of a series.
 */
public class SeriesPointer {

	private PointerStyle style = PointerStyle.RECTANGLE;
	private boolean visible, dark3D, draw3D, inflateMargins;
	private int transparency;

	public void setStyle(PointerStyle style) {
		this.style = style;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDark3D(boolean dark3D) {
		this.dark3D = dark3D;
	}

	public void setDraw3D(boolean draw3D) {
		this.draw3D = draw3D;
	}

	public void setInflateMargins(boolean inflateMargins) {
		this.inflateMargins = inflateMargins;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
}
