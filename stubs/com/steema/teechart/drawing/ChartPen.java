package com.steema.teechart.drawing;

/**
 * Stand-in for Steema TeeChart's ChartPen: keeps the width, style, color and visibility of a line.
 */
public class ChartPen {

	private int width = 1;
	private DashStyle style;
	private Color color;
	private boolean visible = true;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setStyle(DashStyle style) {
		this.style = style;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setUsesVisible(boolean usesVisible) {
	}

	/** Takes the width, style, color and visibility of another pen. */
	public void assign(ChartPen pen) {
		width = pen.width;
		style = pen.style;
		color = pen.color;
		visible = pen.visible;
	}
}
