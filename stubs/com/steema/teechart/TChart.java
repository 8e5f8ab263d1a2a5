package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.Exports;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.styles.Series;

/**
 * Stand-in for Steema TeeChart's TChart: a chart renderer is not rebuilt; this holds the legend, aspect,
 * axes and series and exports a blank image of the asked size. Settings of the look are taken and not kept.
 */
public class TChart {

	/** The chart's title. */
	public static class Title {
		public void setVisible(boolean visible) {
		}
	}

	/** The 3D look of the chart. */
	public static class Aspect {
		public void setView3D(boolean v) {
		}

		public void setPerspective(int v) {
		}

		public void setOrthogonal(boolean v) {
		}

		public void setOrthoAngle(int v) {
		}

		public void setRotation(int v) {
		}

		public void setChart3DPercent(int v) {
		}

		public void setElevation(int v) {
		}

		public void setSmoothingMode(boolean v) {
		}
	}

	/** The axes of the chart. */
	public static class Axes {
		public void setVisible(boolean visible) {
		}
	}

	private final Chart chart = new Chart(this);
	private final Title header = new Title();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private final Axes axes = new Axes();
	private final Exports export = new Exports();

	public Chart getChart() {
		return chart;
	}

	public Title getHeader() {
		return header;
	}

	public void setText(String text) {
	}

	public Legend getLegend() {
		return legend;
	}

	public void setBackColor(Color color) {
	}

	public Aspect getAspect() {
		return aspect;
	}

	public Axes getAxes() {
		return axes;
	}

	public void setLegendResolver(LegendResolver resolver) {
	}

	public Series getSeries(int index) {
		return chart.getSeries(index);
	}

	public Exports getExport() {
		return export;
	}
}
