/*
 * Builds a chart image on the server for a form component and prints script lines that point the
 * page at that image. The constructor turns each series name in the SERIES property into an
 * HTMLSerie tied to this chart. generateChart then sets up the shared TChart from component
 * properties and lets each series draw itself into it. It applies an optional theme and exports a
 * JPEG named by a fresh GUID. designJsObject and innerHTML both call generateChart and print the
 * returned name next to the component code, plus an optional title or tip line.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.Dimension;
import com.steema.teechart.TChart;
import com.steema.teechart.axis.AxisLabels;
import com.steema.teechart.drawing.ChartFont;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;
import com.steema.teechart.themes.ThemesList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {
	
	public static final int LINE_CHART = 1;
	public static final int BAR_CHART = 2;
	public static final int PIE_CHART = 3;
	public static final int AREA_CHART = 4;
	public static final int HORIZONTAL_LINE = 5;
	public static final int HORIZONTAL_BAR = 6;
	public static final int HORIZONTAL_AREA = 7;
	public static final int GANTT_CHART = 8;
	public static final int BUBBLE_CHART = 9;
	public static final int FAST_LINE_CHART = 10;
	/**
	 * A single chart instance, configured in turn by setChartProperties, by each series'
	 * designSerie call and by the theme step before export; all settings pile up on this one
	 * object.
	 */
	protected TChart chart = new TChart();
	
	private static final long serialVersionUID = 2748977133443478746L;
	private ArrayList<HTMLSerie> series = new ArrayList<HTMLSerie>();
	/**
	 * Some codes share a value (AUTO and LEFT are both 1; BOTTOM and SERIES are both 4). They
	 * never clash, because each group is only compared against its own property in a separate
	 * switch in setChartProperties.
	 */
	public static final int AUTO = 1;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int TOP = 3;
	public static final int BOTTOM = 4;
	public static final int SERIES = 4;
	public static final int PALETTE = 3;
	public static final int LASTVALUES = 2;
	public static final int VALUES = 5;
	public static final int PLAIN = 4;
	public static final int PERCENT = 3;
	public static final int LEFTPERCENT = 1;
	public static final int RIGHTPERCENT = 5;
	public static final int LEFTVALUE = 2;
	public static final int RIGHTVALUE = 6;
	public static final int XVALUE = 10;
	public static final int VALUE = 7;
	public static final int XANDPERCENT = 8;
	public static final int XANDVALUE = 9;
	
	@Override
	public void designJsObject() throws Exception{
		super.designJsObject();
		// The chart is rebuilt and exported before printing, so each call writes a new image file
		// with a new GUID name.
		String imageURLPath = generateChart();
		out.println(a.a("")+component.getCode()+a.a("")+imageURLPath+a.a(""));
		// The title line is printed only for PERMISSION access and only when TITULO is not blank
		// after trimming.
		if(htmli.getAccess()==AccessType.PERMISSION && component.getProperty(ComponentProperty.TITULO).trim().length()>0)
			out.println(a.a("")+component.getCode()+a.a("")+Functions.stringToJs(component.getProperty(ComponentProperty.TITULO).trim())+a.a(""));
	}
	
	/**
	 * Copies a form font onto a chart font; a null font leaves the chart font unchanged. An empty
	 * SIZE keeps the current size, and an empty COLOR keeps the current color. SIZE has a fixed
	 * substring removed before Integer.parseInt, which throws if the remainder is not a whole
	 * number.
	 */
	private void setFont(ChartFont font, WFRAppearance.WFRFont chartFont){
		if(chartFont!=null){
			font.setName(chartFont.FONT);
			font.setBold(chartFont.BOLD);
			font.setItalic(chartFont.ITALIC);
			if(chartFont.SIZE.length() > 0)
				font.setSize(Integer.parseInt(chartFont.SIZE.replace(a.a(""),"")));
			font.setStrikeout(chartFont.STRIKEOUT);
			font.setUnderline(chartFont.UNDERLINE);
			if(chartFont.COLOR.length() > 0)
				font.setColor(Color.fromCode(chartFont.COLOR));
		}
	}

	public List<HTMLSerie> getSeries(){
		return this.series;
	}
	
	/**
	 * Renders the chart at TAMANHO by ALTURA pixels and saves it as a JPEG under the reports
	 * directory, named by a new GUID. Only IOException is caught; it is logged, and the name is
	 * still returned. A non-numeric size property throws NumberFormatException to the caller. The
	 * returned string is rebuilt from the GUID, not taken from the file's absolute path.
	 */
	public String exportImageChart(){
		String guid = RandomGUID.newGUID();
		// mkdirs creates any missing parent directories and does nothing when the directory
		// already exists.
		new File(WFRConfig.reportsGeneratedDir()).mkdirs();
		File file = new File(WFRConfig.reportsGeneratedDir()+File.separatorChar+guid+a.a(""));
		String absolutePath = file.getAbsolutePath();
		try {
			
			ImageExport exporter = chart.getExport().getImage();
			exporter.image(new Dimension(Integer.parseInt(component.getProperty(ComponentProperty.TAMANHO)), Integer.parseInt(component.getProperty(ComponentProperty.ALTURA))));
			exporter.getJPEG().save(absolutePath);
		} catch (IOException e) {
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
		absolutePath = a.a("")+guid+a.a("");
		return absolutePath;
	}

	/**
	 * Throws ERROR_UNDEFINED_CHART_SERIE when SERIES is blank. Otherwise each name from the split
	 * is looked up on the form, which is fetched again from the system by GUID. The factory builds
	 * the element, and the cast to HTMLSerie throws ClassCastException if the named component is
	 * another kind. Each series is then linked back to this chart and given the chart's
	 * permission.
	 */
	public HTMLChart(HTMLInterface htmlInterface, WFRData data, WFRSystem system, WFRComponent component, ResultSet rsSelf, PrintWriter out) throws Exception{
		super(htmlInterface, data, system, component, rsSelf, out);
		
		String strSeries = component.getProperty(ComponentProperty.SERIES).trim();
		if(strSeries.length() == 0)
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE);
		WFRForm form = system.getFormByGuid(component.getForm().getGuid());
		for(String sSerie : strSeries.split(a.a(""))){
			WFRComponent serieComponent = form.getComponentByName(sSerie);
			HTMLSerie serie = HTMLSerie.class.cast(HTMLElementFactory.getInstance(htmlInterface, data, serieComponent, system, rsSelf, out));
			serie.setHtmlChart(this);
			serie.setPermission(perm);
			series.add(serie);
		}
		series.trimToSize();
	}

	/**
	 * Must run after setChartProperties and before export: each series is handed the current
	 * request, then adds its data and styling to the shared chart.
	 */
	public void handleComponentsSeries() throws Exception {
		for(HTMLSerie serie : series){
			serie.setHttpServletRequest(request);
			serie.designSerie(this.chart);
		}
	}
	
	private void setChartThemes(int theIdx){
		ThemesList.applyTheme(this.chart.getChart(), theIdx);
	}
	
	public String generateChart() throws Exception{
		String imageURLPath = "";
		setChartProperties();
		handleComponentsSeries();
		// The theme is applied last, after the series have been designed. A blank TEMA_GRAFICO
		// skips this step, leaving the chart as the properties set it.
		if(component.getProperty(ComponentProperty.TEMA_GRAFICO).length()>0)
			setChartThemes(component.getPropertyAsInt(ComponentProperty.TEMA_GRAFICO));
		
		imageURLPath = exportImageChart();
		return imageURLPath;
	}
	
	/**
	 * Chooses date-time or numeric label formatting. If any character of a fixed pattern string
	 * occurs in format, format is used as a date-time format; otherwise it is used as a value
	 * format. A null or empty format changes nothing.
	 */
	private void setLabelFormat(AxisLabels labels, String format){
		String pattern = a.a("");
		boolean isDateTime = false;
		if(format!=null&&format.length()>0){
			for(int cc=0;cc<pattern.length();cc++)
				if(format.indexOf(pattern.charAt(cc))>-1){
					isDateTime = true;
					break;
				}
			if(isDateTime){
				labels.setDateTimeFormat(format);
			} else {
				labels.setValueFormat(format);
			}
		}
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String param) throws Exception {
		// Regenerates and re-exports the chart on every call, and prints through the element's own
		// out field rather than the writer passed in. The DICA tip is translated against the
		// form's application resources before it is escaped for JavaScript.
		String imageURLPath = generateChart();
		this.out.println(a.a("")+component.getCode()+a.a("")+imageURLPath+a.a(""));
		String title;
		if((title = component.getProperty(ComponentProperty.DICA))!=null&&title.length()>0){
			title = Functions.translate(title, component.getForm(), this.sys.getApplicationResources());
			this.out.println(a.a("")+component.getCode()+a.a("")+Functions.stringToJs(title)+a.a(""));
		}
	}
	
	/**
	 * Maps component properties onto the chart header, legend, background and 3D aspect. Unknown
	 * alignment codes fall back to RIGHT, unknown legend styles to AUTO and unknown text styles to
	 * PLAIN.
	 */
	public void setChartProperties() throws Exception{
		chart.getHeader().setVisible(true);
		chart.setText(component.getProperty(ComponentProperty.TITULO));
		chart.getLegend().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));
			
		switch(component.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA)){
			case LEFT:chart.getLegend().setAlignment(LegendAlignment.LEFT); break;
			case RIGHT:chart.getLegend().setAlignment(LegendAlignment.RIGHT); break;
			case TOP:chart.getLegend().setAlignment(LegendAlignment.TOP); break;
			case BOTTOM:chart.getLegend().setAlignment(LegendAlignment.BOTTOM); break;
			default: chart.getLegend().setAlignment(LegendAlignment.RIGHT); break;
		}
		switch(component.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA)){
			case AUTO: chart.getLegend().setLegendStyle(LegendStyle.AUTO); break;
			case SERIES: chart.getLegend().setLegendStyle(LegendStyle.SERIES); break;
			case PALETTE: chart.getLegend().setLegendStyle(LegendStyle.PALETTE); break;
			case LASTVALUES: chart.getLegend().setLegendStyle(LegendStyle.LASTVALUES); break;
			case VALUES: chart.getLegend().setLegendStyle(LegendStyle.VALUES); break;
			default: chart.getLegend().setLegendStyle(LegendStyle.AUTO); break;
		}
		switch(component.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA)){
			case PLAIN: chart.getLegend().setTextStyle(LegendTextStyle.PLAIN); break;
			case PERCENT: chart.getLegend().setTextStyle(LegendTextStyle.PERCENT); break;
			case LEFTPERCENT: chart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT);break;
			case RIGHTPERCENT: chart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT); break;
			case LEFTVALUE: chart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE); break;
			case RIGHTVALUE: chart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE); break;
			case XVALUE: chart.getLegend().setTextStyle(LegendTextStyle.XVALUE); break;
			case VALUE: chart.getLegend().setTextStyle(LegendTextStyle.VALUE); break;
			case XANDPERCENT: chart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT); break;
			case XANDVALUE: chart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE); break;
			default: chart.getLegend().setTextStyle(LegendTextStyle.PLAIN); break;
		}
		if(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA))!= null && WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA))!= "")
			chart.getLegend().setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA))));
			
		if(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))!= null && WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))!= "")
			chart.setBackColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));

		// MOSTRAR_3D is read with Boolean.parseBoolean, so only a case-insensitive "true" turns 3D
		// on, unlike the other flags read with getPropertyAsBool. Perspective is fixed at 0 and
		// rotation at 360. The orthogonal angle, 3D depth percent and elevation come from the
		// component.
		chart.getAspect().setView3D(Boolean.parseBoolean(component.getProperty(ComponentProperty.MOSTRAR_3D)));
		chart.getAspect().setPerspective(0);
		chart.getAspect().setOrthogonal(component.getPropertyAsBool(ComponentProperty.ORTOGONAL));
		chart.getAspect().setOrthoAngle(component.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
		chart.getAspect().setRotation(360);
		chart.getAspect().setChart3DPercent(component.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
		chart.getAspect().setElevation(component.getPropertyAsInt(ComponentProperty.ELEVACAO));
		chart.getAspect().setSmoothingMode(true);
		
		chart.getAxes().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));
	}
}
