package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.Exports;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.styles.Series;

/**
 * Stand-in for Steema TeeChart's TChart: a chart renderer is not rebuilt; this keeps what the
 * caller sets (header, legend, aspect, axes, series) and exports a blank image of the asked size.
 */
public class TChart {

	/** The chart's title. */
	public static class Title {
		private boolean visible;
		private String text;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	/** The 3D look of the chart. */
	public static class Aspect {
		private boolean view3D, orthogonal, smoothingMode;
		private int perspective, orthoAngle, rotation, chart3DPercent, elevation;

		public void setView3D(boolean v) {
			view3D = v;
		}

		public void setPerspective(int v) {
			perspective = v;
		}

		public void setOrthogonal(boolean v) {
			orthogonal = v;
		}

		public void setOrthoAngle(int v) {
			orthoAngle = v;
		}

		public void setRotation(int v) {
			rotation = v;
		}

		public void setChart3DPercent(int v) {
			chart3DPercent = v;
		}

		public void setElevation(int v) {
			elevation = v;
		}

		public void setSmoothingMode(boolean v) {
			smoothingMode = v;
		}
	}

	/** The axes of the chart. */
	public static class Axes {
		private boolean visible = true;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	private final Chart chart = new Chart(this);
	private final Title header = new Title();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private final Axes axes = new Axes();
	private final Exports export = new Exports();
	private Color backColor;
	private LegendResolver legendResolver;

	public Chart getChart() {
		return chart;
	}

	public Title getHeader() {
		return header;
	}

	public void setText(String text) {
		header.text = text;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setBackColor(Color color) {
		backColor = color;
	}

	public Aspect getAspect() {
		return aspect;
	}

	public Axes getAxes() {
		return axes;
	}

	public void setLegendResolver(LegendResolver resolver) {
		legendResolver = resolver;
	}

	public Series getSeries(int index) {
		return chart.getSeries(index);
	}

	public Exports getExport() {
		return export;
	}
}
