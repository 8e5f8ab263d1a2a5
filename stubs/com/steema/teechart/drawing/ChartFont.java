package com.steema.teechart.drawing;

/**
 * Stand-in for Steema TeeChart's ChartFont: keeps the name, size, style and color of a font.
 */
public class ChartFont {

	private String name;
	private int size;
	private boolean bold, italic, strikeout, underline;
	private Color color;

	public void setName(String name) {
		this.name = name;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
