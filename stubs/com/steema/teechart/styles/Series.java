package com.steema.teechart.styles;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.Color;

/**
 * Stand-in for Steema TeeChart's Series: nothing is drawn; a series joins the chart it is created on, keeps
 * its points (x, y, label), title and marks style; the rest of its look is taken and not kept.
 */
public class Series {

	/** Lets the caller change the text of each mark. */
	public interface MarkTextResolver {
		String getMarkText(int index, String currentText);
	}

	/** The marks (value labels) of the series. */
	public class Marks {
		private MarksStyle style = MarksStyle.VALUE;

		public void setVisible(boolean visible) {
		}

		public MarksStyle getStyle() {
			return style;
		}

		public void setStyle(MarksStyle style) {
			this.style = style;
		}

		/** Share of the y value of point index in the sum of all y values, as "12.34 %" (addTotal is not used). */
		public String percentString(int index, boolean addTotal) {
			double total = 0;
			for (int i = 0; i < getCount(); i++)
				total += yValues.getValue(i);
			double percent = total == 0 ? 0 : yValues.getValue(index) * 100 / total;
			return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(percent) + " %";
		}
	}

	private final Chart chart;
	private final Marks marks = new Marks();
	protected final ValueList xValues = new ValueList();
	protected final ValueList yValues = new ValueList();
	private final List<String> labels = new ArrayList<String>();
	private String title = "";

	public Series(Chart chart) {
		this.chart = chart;
		chart.add(this);
	}

	public Chart getChart() {
		return chart;
	}

	public Marks getMarks() {
		return marks;
	}

	public int getCount() {
		return labels.size();
	}

	protected void addPoint(double x, double y, String label) {
		xValues.add(x);
		yValues.add(y);
		labels.add(label);
	}

	public void add(double y) {
		addPoint(getCount(), y, "");
	}

	public void add(double y, String label) {
		addPoint(getCount(), y, label);
	}

	public void add(double x, double y) {
		addPoint(x, y, "");
	}

	public void add(double x, double y, String label) {
		addPoint(x, y, label);
	}

	public void add(DateTime x, DateTime y) {
		addPoint(x.getTime(), y.getTime(), "");
	}

	public void add(DateTime x, double y, String label) {
		addPoint(x.getTime(), y, label);
	}

	public void setShowInLegend(boolean showInLegend) {
	}

	public void setColor(Color color) {
	}

	public void setColorEach(boolean colorEach) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The series' title. */
	public String getDescription() {
		return title;
	}

	public void setValueFormat(String valueFormat) {
	}

	public void setMarkTextResolver(MarkTextResolver markTextResolver) {
	}
}
