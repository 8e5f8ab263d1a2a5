package com.steema.teechart.drawing;

/**
 * Stand-in for Steema TeeChart's ChartFont: a font (taken and not kept: nothing is drawn).
 */
public class ChartFont {

	public void setName(String name) {
	}

	public void setBold(boolean bold) {
	}

	public void setItalic(boolean italic) {
	}

	public void setSize(int size) {
	}

	public void setStrikeout(boolean strikeout) {
	}

	public void setUnderline(boolean underline) {
	}

	public void setColor(Color color) {
	}
}
