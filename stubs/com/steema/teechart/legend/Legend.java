package com.steema.teechart.legend;

import com.steema.teechart.drawing.Color;

/**
 * Stand-in for Steema TeeChart's Legend: keeps the text style of a chart's legend; the rest of its look is
 * taken and not kept.
 */
public class Legend {

	private LegendTextStyle textStyle = LegendTextStyle.PLAIN;

	public void setVisible(boolean visible) {
	}

	public void setAlignment(LegendAlignment alignment) {
	}

	public void setLegendStyle(LegendStyle legendStyle) {
	}

	public LegendTextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(LegendTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public void setColor(Color color) {
	}
}
