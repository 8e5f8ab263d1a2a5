package wfr.sys.HTMLInterface;

import com.steema.teechart.DateTime;
import com.steema.teechart.Rectangle;
import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.DashStyle;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendItemCoordinates;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;
import com.steema.teechart.styles.Area;
import com.steema.teechart.styles.Bar;
import com.steema.teechart.styles.Bubble;
import com.steema.teechart.styles.CustomStack;
import com.steema.teechart.styles.FastLine;
import com.steema.teechart.styles.Gantt;
import com.steema.teechart.styles.HorizArea;
import com.steema.teechart.styles.HorizBar;
import com.steema.teechart.styles.HorizLine;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.MarksStyle;
import com.steema.teechart.styles.MultiAreas;
import com.steema.teechart.styles.MultiBars;
import com.steema.teechart.styles.Pie;
import com.steema.teechart.styles.PointerStyle;
import com.steema.teechart.styles.Series;
import com.steema.teechart.styles.SeriesPointer;
import com.steema.teechart.styles.ValueList;
import wfr.database.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

/**
 * Esta classe é responsável por toda a interação com o componente serie. A
 * partir desta classe faz-se a chamada para montar todo series do gráfico.
 *
 */
public class HTMLSerie extends HTMLElement {

	public static final int LABEL = 1;
	public static final int DOTS = 2;
	private static final String TASK_FIELD = "TaskField";
	public static final int SELFSTACK = 3;
	public static final int VALUE = 8;
	public static final int SIDE = 4;
	public static final int LABELPERCENT = 2;
	private static final String RADIUS_FIELD = "RadiusField";
	public static final int STACKED = 2;
	public static final int FLOW = 2;
	protected List<String> onPlotSerie;
	private static final Map<Integer, PointerStyle> BUBBLE_STACK_MAPPING;
	public static final int PEN = 1;
	private static final String NEXT_TASK_FIELD = "NextTaskField";
	public static final int LEGEND = 5;
	private static final String END_DATE_FIELD = "EndDateField";
	public static final int LABELPERCENTTOTAL = 3;
	private static final Map<Integer, MultiAreas> AREA_STACK_MAPPING;
	private static final Map<Integer, CustomStack> LINE_STACK_MAPPING;
	private static final String VALUE_FIELD = "ValueField";
	private static final String START_DATE_FIELD = "StartDateField";
	private static final String LABEL_FIELD = "LabelField";
	public static final int XY = 10;
	public static final int XVALUE = 9;
	private static final String Y_VALUE_FIELD = "YValueField";
	public static final int LABELVALUE = 4;
	public static final int PERCENT = 6;
	public static final int PERCENTTOTAL = 7;
	public static final int RESULTSET = 1;
	public HTMLChart htmlChart = null;
	public static final int SIDEALL = 1;

	private static final long serialVersionUID = 2748977133443478746L;
	private static final Map<Integer, MultiBars> BAR_STACK_MAPPING = new HashMap<Integer, MultiBars>(6);

	static {
		BAR_STACK_MAPPING.put(1, MultiBars.SIDE);
		BAR_STACK_MAPPING.put(2, MultiBars.STACKED);
		BAR_STACK_MAPPING.put(3, MultiBars.SELFSTACK);
		BAR_STACK_MAPPING.put(4, MultiBars.NONE);
		BAR_STACK_MAPPING.put(5, MultiBars.STACKED100);
		BAR_STACK_MAPPING.put(6, MultiBars.SIDEALL);

		LINE_STACK_MAPPING = new HashMap<Integer, CustomStack>(4);
		LINE_STACK_MAPPING.put(2, CustomStack.STACK);
		LINE_STACK_MAPPING.put(4, CustomStack.NONE);
		LINE_STACK_MAPPING.put(5, CustomStack.STACK100);
		LINE_STACK_MAPPING.put(7, CustomStack.OVERLAP);

		AREA_STACK_MAPPING = new HashMap<Integer, MultiAreas>(3);
		AREA_STACK_MAPPING.put(2, MultiAreas.STACKED);
		AREA_STACK_MAPPING.put(4, MultiAreas.NONE);
		AREA_STACK_MAPPING.put(5, MultiAreas.STACKED100);

		BUBBLE_STACK_MAPPING = new HashMap<Integer, PointerStyle>();
		BUBBLE_STACK_MAPPING.put(1, PointerStyle.RECTANGLE);
		BUBBLE_STACK_MAPPING.put(2, PointerStyle.CIRCLE);
		BUBBLE_STACK_MAPPING.put(3, PointerStyle.TRIANGLE);
		BUBBLE_STACK_MAPPING.put(4, PointerStyle.DOWNTRIANGLE);
		BUBBLE_STACK_MAPPING.put(5, PointerStyle.CROSS);
		BUBBLE_STACK_MAPPING.put(6, PointerStyle.DIAGCROSS);
		BUBBLE_STACK_MAPPING.put(7, PointerStyle.STAR);
		BUBBLE_STACK_MAPPING.put(8, PointerStyle.DIAMOND);
		BUBBLE_STACK_MAPPING.put(9, PointerStyle.SMALLDOT);
		BUBBLE_STACK_MAPPING.put(10, PointerStyle.NOTHING);
		BUBBLE_STACK_MAPPING.put(11, PointerStyle.LEFTTRIANGLE);
		BUBBLE_STACK_MAPPING.put(12, PointerStyle.RIGHTTRIANGLE);
		BUBBLE_STACK_MAPPING.put(12, PointerStyle.POLISHEDSPHERE);
	}

	/**
	 * Cria o gráfico se o ChartType for bar.
	 * @param bar
	 * @throws Exception
	 */
	public void fillChart (Bar bar) throws Exception {
		setSeriesProperties(bar);
		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))))
			plotChartLegacy(bar);
		else
			plotChart(bar);
	}

	/**
	 * Cria o gráfico se o ChartType for bubble.
	 * @param bubble
	 * @throws Exception
	 */
	public void fillChart (Bubble bubble) throws Exception {
		setSeriesProperties(bubble);
		plotChart(bubble);
	}

	/**
	 *
	 * @param pie
	 * @throws Exception
	 */
	public void plotChart (Pie pie) throws Exception {
		ResultSet rs = null;
		try {
			// Busca o resultado
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
			// De um ResultSet
			case RESULTSET:
				rs = getSeriesResultSet();
				break;

			// De cada regra definida
			case FLOW:
				rs = getBarAndPieResultSet(RESULTSET, null);
				break;

			default:
				break;
			}

			// format label
			setMarks(pie);

			String labelField, valueField;
			boolean useLabel = (labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA)).length() > 0;
			valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);

			// para cada registro
			while (rs.next()) {
				// Se cliente definiu o label usa, senão omite
				if (useLabel) {
					String label;
					boolean useLabelValue = (label = rs.getString(labelField)) != null && label.length() > 0;

					// Se o usuário definiu um label
					if (useLabelValue)
						pie.add(rs.getDouble(valueField), label);
					// Se o cliente não definiu o label
					else
						pie.add(rs.getDouble(valueField));
				}
				// Se não definiu coluna que conterá o label
				else
					pie.add(rs.getDouble(valueField));
			}// for
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Cria o gráfico se o ChartType for area.
	 * @param area
	 */
	public void fillChart (Area area) throws Exception {
		setSeriesProperties(area);
		plotChart(area);
	}

	/**
	 * Verifica se o campo existe e é do tipo string
	 *
	 * @param rs
	 * @param fieldName
	 *            String
	 * @throws SQLException
	 * @return boolean
	 */
	private boolean isString (ResultSet rs, String fieldName) throws SQLException {
		if (rs != null && fieldName != null && fieldName.length() > 0) {
			switch (rs.getMetaData().getColumnType(rs.findColumn(fieldName))) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return true;
			}
		}
		return false;
	}

	/**
	 * Seta as propriedades de série para um Area.
	 *
	 * @param line
	 */
	public void setSeriesProperties (Area line) {
		line.setStairs(component.getPropertyAsBool(ComponentProperty.DEGRAU));
		this.setSeriesProperties((Series) line);
	}

	/**
	 * Retorna a precisão de casas decimais de uma série
	 *
	 * @return int
	 */
	public int getSeriesPrecision () {
		if (component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) > 0)
			return component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
		else if (sys.getAdvancedProperty(a.a("")).length() > 0)
			return Integer.parseInt(sys.getAdvancedProperty(a.a("")));
		else
			return 2;
	}

	/**
	 * Seta as propriedades de série para uma Bubble.
	 *
	 * @param bubble
	 */
	public void setSeriesProperties (Bubble bubble) {
		bubble.getPointer().setStyle(BUBBLE_STACK_MAPPING.get(component.getPropertyAsInt(ComponentProperty.ESTILO_BOLHA)));
		bubble.getPointer().setDark3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_ESCURO_BOLHA));
		bubble.getPointer().setDraw3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_BOLHA));
		bubble.getPointer().setInflateMargins(component.getPropertyAsBool(ComponentProperty.INFLAR_MARGENS));
		bubble.getPointer().setTransparency(component.getPropertyAsInt(ComponentProperty.TRANSPARENCIA));
		this.setSeriesProperties((Series) bubble);
	}

	public void designJsObject() throws Exception {
		super.designJsObject();
	}

	/**
	 * Busca o resultset baseada em execução de regra de forma genérica, ou através de uma ligação
	 * direta em um resultset
	 *
	 * @return
	 * @throws Exception
	 * @throws SQLException
	 */
	private ResultSet getBarAndPieResultSet (int valueMapping, Criteria criteria) throws Exception, SQLException {
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);

		// pega o resultado da execução da regra
		Object ret = this.executeGetDataListRule(valueMapping, criteria);

		// caso ret seja Map ou List vai tentar utilizar o result
		if (ret instanceof Map<?, ?> || ret instanceof List<?>) {
			// verifica se é um map, e converte para list antes de passar adiante
			if (ret instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> list = Map.class.cast(ret);

				// converte ele para list
				List<List<Object>> newList = list.size() == 0 ? Collections.<List<Object>> emptyList()
						: new ArrayList<List<Object>>(list.size());
				Iterator<Object> iterator = list.keySet().iterator();
				for (; iterator.hasNext();) {
					Object key = iterator.next();
					List<Object> row = new ArrayList<Object>(2);
					row.add(key);
					row.add(list.get(key));

					newList.add(row);
				}// for
				list.clear();
				ret = newList;
			}

			if (ret instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<List<Object>> list = List.class.cast(ret);
				if (list.size() > 0) {
					List<String> columnNames = new ArrayList<String>(2);
					columnNames.add(LABEL_FIELD);
					columnNames.add(VALUE_FIELD);

					List<Integer> columnTypes = new ArrayList<Integer>(2);
					columnTypes.add(Types.VARCHAR);
					columnTypes.add(Types.DOUBLE);

					result = new CachedRowSetImpl2();
					CachedRowSetImpl2.class.cast(result).populateList(columnNames, columnTypes, list);

					result.beforeFirst();
				} else
					result = getSeriesResultSet();
			}
		} else
			result = getSeriesResultSet();
		return result;
	}

	/**
	 * Retorna o objeto de retorno da regra
	 *
	 * @param valueMapping
	 *            int
	 * @param criteria
	 *            Criteria
	 * @throws Exception
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	private Object executeGetDataListRule (int valueMapping, Criteria criteria) throws Exception {
		String ruleName = component.getProperty(ComponentProperty.NOME_FLUXO);
		Object retorno = null;
		if (ruleName != null && ruleName.length() > 0) {
			if (sys.getJSManager().isJSRule(ruleName))
				throw new Exception(a.a(""));

			Variant[] vIn = new Variant[3];
			vIn[0] = VariantPool.get(valueMapping);

			// Se houver algum critério no chart, o primeiro será usado como parâmetro
			if (criteria == null || criteria.size() == 0)
				vIn[1] = vIn[2] = Variant.VARIANT_NULL;
			else {
				String key = criteria.getKeys().next();
				Criteria.CriteriaItem item = criteria.getItem(key);
				vIn[1] = VariantPool.get(item.value);
				vIn[2] = VariantPool.get(item.type);
			}
			DBConnection dbPool = data.connection();
			try {
				WFRRuleClient wfrRuleClient = new WFRRuleClient(sys, data, null, request);

				WFRFormData wfr = new WFRFormData((WFRResultSet) rs, request, component.getForm(), data, out);
				wfr.fill((WFRResultSet) rs);
				WFRRule rule = sys.getRuleManager().getRuleClass(ruleName, wfrRuleClient, dbPool, wfr,
						htmli.isDevelopmentMode());
				dbPool.startTransactionIfNecessary();

				retorno = rule.execute(vIn).getObject();

				dbPool.commitTransaction();
			} catch (Exception e) {
				logger.error("SYSTEM", sys.getCode(),
						a.a("") + ruleName + a.a(""), e);
				try {
					if (dbPool != null)
						dbPool.rollbackTransaction();
				} catch (Exception ee) {
					logger.error("SYSTEM", sys.getCode(),
							a.a("") + ruleName + a.a(""), ee);
				}
				throw e;
			}
		}
		return retorno;
	}

	/**
	 * Seta as propriedades de série.
	 *
	 * @param series
	 */
	public void setSeriesProperties (Series series) {
		series.getMarks().setVisible(Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
		series.setShowInLegend(component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));
		if (component.getProperty(ComponentProperty.COR) != null && component.getProperty(ComponentProperty.COR) != "") {
			series.setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		}
		series.setTitle(component.getProperty(ComponentProperty.TITULO));
		series.setColorEach(Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));

		// Determina número de casas decimais
		int precision = 0;
		if (component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) > 0)
			precision = component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
		else if (sys.getAdvancedProperty(a.a("")).length() > 0)
			precision = Integer.parseInt(sys.getAdvancedProperty(a.a("")));

		if (precision > 0) {
			String format = a.a("");
			format += Functions.stringRepeat("0", precision);
			series.setValueFormat(format);
		} else
			series.setValueFormat(a.a(""));

		if (Series.class.cast(series).getChart().getParent() instanceof TChart) {

			// Tratamento para percentual na legenda
			TChart.class.cast(Series.class.cast(series).getChart().getParent()).setLegendResolver(new LegendResolver() {

				public LegendItemCoordinates getItemCoordinates (Legend legend, LegendItemCoordinates currentCoords) {
					return currentCoords;
				}

				public String getItemText (Legend legend, LegendStyle style, int index, String currentText) {
					if (legend.getTextStyle() == LegendTextStyle.PERCENT) {
						// O último item recebe o restante para que a soma feche em 100%
						if (index == htmlChart.chart.getSeries(0).getCount() - 1) {
							double percent = 0;
							for (int i = 0; i < htmlChart.chart.getSeries(0).getCount() - 1; i++) {
								String actualPercent = htmlChart.chart.getSeries(0).getMarks().percentString(i, false);
								actualPercent = actualPercent.substring(0, actualPercent.length() - 1).trim();
								actualPercent = actualPercent.replace(a.a(""), a.a(""));
								percent += Double.parseDouble(actualPercent);
							}
							String newPercent = String.valueOf(100 - percent);
							newPercent = new DecimalFormat(a.a("") + Functions.stringRepeat("#", getSeriesPrecision()))
									.format(Double.parseDouble(newPercent));
							return newPercent += a.a("").replace(a.a(""), a.a(""));
						}
					}
					return currentText;
				}

				public Rectangle getBounds (Legend legend, Rectangle currentBounds) {
					return currentBounds;
				}
			});

			// Tratamento para percentual nas séries
			Series.class.cast(series).setMarkTextResolver(new Series.MarkTextResolver() {

				public String getMarkText (int index, String currentText) {
					if (index == htmlChart.chart.getSeries(0).getCount() - 1) {
						if (htmlChart.chart.getSeries(0).getMarks().getStyle() == MarksStyle.PERCENT) {

							double percent = 0;
							for (int i = 0; i < htmlChart.chart.getSeries(0).getCount() - 1; i++) {
								String actualPercent = htmlChart.chart.getSeries(0).getMarks().percentString(i, false);
								actualPercent = actualPercent.substring(0, actualPercent.length() - 1).trim();
								actualPercent = actualPercent.replace(a.a(""), a.a(""));
								percent += Double.parseDouble(actualPercent);
							}

							currentText = String.valueOf(100 - percent);
							currentText = new DecimalFormat(a.a("") + Functions.stringRepeat("#", getSeriesPrecision()))
									.format(Double.parseDouble(currentText));
							currentText += a.a("");
						}
					}
					return currentText.replace(a.a(""), a.a(""));
				}
			});
		}
	}

	/**
	 * Seta as propriedades de série para FastLine.
	 *
	 * @param line
	 */
	public void setSeriesProperties (FastLine line) {
		line.setDrawAllPoints(false);
		this.setSeriesProperties((Series) line);
	}

	/**
	 * Cria o gráfico se o ChartType for undefined.
	 *
	 * @param series
	 * @throws Exception
	 */
	public void fillChart (Series series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	/**
	 * Cria o gráfico se o ChartType for FastLine.
	 *
	 * @param line
	 */
	public void fillChart (FastLine line) throws Exception {
		setSeriesProperties(line);
		plotChart(line);
	}

	/**
	 *
	 * @param gantt
	 * @throws Exception
	 */
	public void plotChart (Gantt gantt) throws Exception {
		ResultSet rs = null;
		// Busca o resultset proveniente da regra
		switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
		// De um ResultSet
		case RESULTSET:
			rs = getSeriesResultSet();
			break;

		// De cada regra definida
		case FLOW:
			rs = getGanttResultSet(RESULTSET, null);
			break;

		default:
			break;
		}

		// format label
		setMarks(gantt);

		// Verificamos em qual coluna do rs está os dados
		String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
		String taskField = component.getProperty(ComponentProperty.CAMPO_TAREFA);
		String startDateField = component.getProperty(ComponentProperty.CAMPO_DATA_INICIO);
		String endDateField = component.getProperty(ComponentProperty.CAMPO_DATA_FIM);
		String nextTaskField;
		// Tarefa da próxima pode ou não ser passada
		boolean useNextTask = (nextTaskField = component.getProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA)).length() > 0;

		int taskNumber = 0;
		List<Integer> nextTasksList = new ArrayList<Integer>();
		Map<Integer, Integer> nextTasksIndexes = new HashMap<Integer, Integer>();
		try {
			while (rs.next()) {
				String taskLabel = rs.getString(labelField);
				int task = rs.getInt(taskField);
				Date date = rs.getDate(startDateField);
				DateTime startDate = new DateTime(date.getTime());
				date = rs.getDate(endDateField);
				DateTime endDate = new DateTime(date.getTime());

				// Adiciona a série
				gantt.add(startDate, endDate, taskNumber, taskLabel);
				nextTasksIndexes.put(task, taskNumber);
				if (useNextTask) {
					if (rs.getObject(nextTaskField) != null) {
						int nextTask = rs.getInt(nextTaskField);
						nextTasksList.add(nextTask);
					} else
						nextTasksList.add(null);
				} else
					nextTasksList.add(null);
				taskNumber++;
			}// while
		} finally {
			DBConnection.close(rs);
		}

		ValueList valueList = gantt.getNextTasks();
		Integer nextTaskNumber = 0;
		for (int i = 0; i < nextTasksList.size(); i++) {
			if ((nextTaskNumber = nextTasksIndexes.get(nextTasksList.get(i))) != null)
				valueList.setValue(i, nextTaskNumber);
			else
				valueList.setValue(i, -1);
		}

		gantt.getConnectingPen().setVisible(true);
		gantt.getConnectingPen().assign(gantt.getLinePen());
		gantt.getConnectingPen().setUsesVisible(true);
	}

	/**
	 * Determina ou ajusta a disposição dos gráficos.
	 *
	 * @param series
	 */
	private void setDisposition (Series series) {
		int disposition = 0;
		if ((disposition = component.getPropertyAsInt(ComponentProperty.DISPOSICAO)) > 0) {
			if (series instanceof Bar) {
				if (BAR_STACK_MAPPING.containsKey(disposition))
					Bar.class.cast(series).setMultiBar(BAR_STACK_MAPPING.get(disposition));
			} else if (series instanceof HorizBar) {
				if (BAR_STACK_MAPPING.containsKey(disposition))
					HorizBar.class.cast(series).setMultiBar(BAR_STACK_MAPPING.get(disposition));
			} else if (series instanceof Area) {
				if (AREA_STACK_MAPPING.containsKey(disposition))
					Area.class.cast(series).setMultiArea(AREA_STACK_MAPPING.get(disposition));
			} else if (series instanceof HorizArea) {
				if (AREA_STACK_MAPPING.containsKey(disposition))
					HorizArea.class.cast(series).setMultiArea(AREA_STACK_MAPPING.get(disposition));
			} else if (series instanceof Line) {
				if (LINE_STACK_MAPPING.containsKey(disposition))
					Line.class.cast(series).setStacked(LINE_STACK_MAPPING.get(disposition));
			} else if (series instanceof HorizLine) {
				if (LINE_STACK_MAPPING.containsKey(disposition))
					HorizLine.class.cast(series).setStacked(LINE_STACK_MAPPING.get(disposition));
			}
		}// if
	}

	public void setHtmlChart (HTMLChart htmlChart) {
		this.htmlChart = htmlChart;
	}

	/**
	 * Seta as propriedades de série para um pie.
	 *
	 * @param pie
	 */
	public void setSeriesProperties (Pie pie) {
		pie.setCircled(component.getPropertyAsBool(ComponentProperty.CIRCULAR));
		this.setSeriesProperties((Series) pie);
	}

	public void innerHTML (WFRPrintWriter out, String pageProperties) throws Exception {

	}

	public void setPermission (WFRAccessPermission perm) {
		this.perm = perm;
	}

	/**
	 * Constrói um HTMLSerie.
	 * @param htmli
	 * @param data
	 * @param sys
	 * @param hc
	 * @param rs
	 * @param out
	 * @throws Exception
	 */
	public HTMLSerie(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent hc, ResultSet rs, PrintWriter out)
			throws Exception {

		super(htmli, data, sys, hc, rs, out);
		onPlotSerie = new ArrayList<String>();
	}

	/**
	 * Retorna um resultset baseado no resultado de uma execução da regra.
	 *
	 * @return
	 * @throws Exception
	 * @throws SQLException
	 */
	private ResultSet getGanttResultSet (int valueMapping, Criteria criteria) throws Exception, SQLException {
		// Variáveis para controle do resultados
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_TAREFA, TASK_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_INICIO, START_DATE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_FIM, END_DATE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA, NEXT_TASK_FIELD);

		// Executa a regra e retorna o resultado
		Object ret = this.executeGetDataListRule(valueMapping, criteria);

		if (ret instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<List<Object>> data = List.class.cast(ret);
			if (data.size() > 0) {
				List<String> columnNames = new ArrayList<String>(2);
				columnNames.add(LABEL_FIELD);
				columnNames.add(TASK_FIELD);
				columnNames.add(START_DATE_FIELD);
				columnNames.add(END_DATE_FIELD);
				columnNames.add(NEXT_TASK_FIELD);

				List<Integer> columnTypes = new ArrayList<Integer>(4);
				columnTypes.add(Types.VARCHAR);
				columnTypes.add(Types.INTEGER);
				columnTypes.add(Types.DATE);
				columnTypes.add(Types.DATE);
				columnTypes.add(Types.INTEGER);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnNames, columnTypes, data);

				result.beforeFirst();
			} else
				result = getSeriesResultSet();
		} else
			result = getSeriesResultSet();

		return result;
	}

	/**
	 * Retorna um resultset se o objeto retornado pela regra é um MAP.
	 *
	 * @param ret
	 * @param id
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected ResultSet getResultSetFromMap (Object ret, int id) throws SQLException {
		ResultSet rs = null;
		if (ret instanceof Map) {
			Map<Object, Object> list = Map.class.cast(ret);

			// converte ele para list
			List<List<Object>> result = list.size() == 0 ? Collections.<List<Object>> emptyList()
					: new ArrayList<List<Object>>(list.size());
			Iterator<Object> iterator = list.keySet().iterator();
			for (; iterator.hasNext();) {
				Object key = iterator.next();
				List<Object> row = new ArrayList<Object>(2);
				row.add(key);
				row.add(list.get(key));
				result.add(row);
			}// for
			list.clear();

			rs = new CachedRowSetImpl2();
			// criamos um cachedrowset e populamos ele com o list gerado a partir do map
			((CachedRowSetImpl2) rs).populate2(result, component.getProperty(ComponentProperty.CAMPO_CHAVE),
					component.getProperty(ComponentProperty.CAMPO_LISTA));
			if (id == RESULTSET)
				rs.first();
		}// if
		return rs;
	}

	/**
	 *
	 * @param bubble
	 * @throws Exception
	 */
	public void plotChart (Bubble bubble) throws Exception {
		ResultSet rs = null;
		try {
			// Busca o resultado
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
			// De um ResultSet
			case RESULTSET:
				rs = getSeriesResultSet();
				break;

			// De cada regra definida
			case FLOW:
				rs = getBubbleResultSet(RESULTSET, null);
				break;

			default:
				break;
			}

			// format label
			setMarks(bubble);

			String labelField, xyValue, yValue, radiusValue;
			boolean useLabel = (labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA)).length() > 0;
			xyValue = component.getProperty(ComponentProperty.CAMPO_VALOR);
			yValue = component.getProperty(ComponentProperty.CAMPO_VALOR_Y);
			radiusValue = component.getProperty(ComponentProperty.CAMPO_VALOR_RAIO);

			// para cada registro
			while (rs.next()) {
				// Se cliente definiu o label usa, senão omite
				if (useLabel) {
					String label;
					boolean useLabelValue = (label = rs.getString(labelField)) != null && label.length() > 0;

					// Se o usuário definiu um label
					if (useLabelValue)
						bubble.add(rs.getDouble(xyValue), rs.getDouble(yValue), rs.getDouble(radiusValue), label);
					// Se o cliente não definiu o label
					else
						bubble.add(rs.getDouble(xyValue), rs.getDouble(yValue), rs.getDouble(radiusValue));
				}
				// Se não definiu coluna que conterá o label
				else
					bubble.add(rs.getDouble(xyValue), rs.getDouble(yValue), rs.getDouble(radiusValue));
			}// while
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Retorna um datetime baseado nos dados encontrados no result set utlizando a coluna definida
	 *
	 * @param rs
	 * @param column
	 * @throws SQLException
	 */
	private DateTime getDateTime (ResultSet rs, String column) throws SQLException {
		DateTime result = null;
		if (rs != null && column != null && column.length() > 0) {
			switch (rs.getMetaData().getColumnType(rs.findColumn(column))) {
			case Types.DATE:
				result = new DateTime(rs.getDate(column).getTime());
				break;
			case Types.TIME:
				result = new DateTime(rs.getTime(column).getTime());
				break;
			case Types.TIMESTAMP:
				result = new DateTime(rs.getTimestamp(column).getTime());
				break;
			default:
				Date date = Functions.toDate(rs.getString(column));
				result = new DateTime(date.getTime());
			}
		}
		return result;
	}

	/**
	 * Retorna o resultset para bubble
	 *
	 * @return
	 * @throws Exception
	 * @throws SQLException
	 */
	private ResultSet getBubbleResultSet (int valueMapping, Criteria criteria) throws Exception, SQLException {
		// Variáveis para controle do resultados
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_RAIO, RADIUS_FIELD);

		// Executa a regra e retorna o resultado
		Object ret = this.executeGetDataListRule(valueMapping, criteria);

		if (ret instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<List<Object>> data = List.class.cast(ret);
			if (data.size() > 0) {
				List<String> columnNames = new ArrayList<String>(2);
				columnNames.add(LABEL_FIELD);
				columnNames.add(VALUE_FIELD);
				columnNames.add(Y_VALUE_FIELD);
				columnNames.add(RADIUS_FIELD);

				List<Integer> columnTypes = new ArrayList<Integer>(4);
				columnTypes.add(Types.VARCHAR);
				columnTypes.add(Types.DOUBLE);
				columnTypes.add(Types.DOUBLE);
				columnTypes.add(Types.DOUBLE);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnNames, columnTypes, data);

				result.beforeFirst();
			} else
				result = getSeriesResultSet();
		} else
			result = getSeriesResultSet();

		return result;
	}

	/**
	 * Define a visibilidade e o estilo das marcas da série.
	 *
	 * @param series
	 */
	public void setMarks (Series series) {
		series.getMarks().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));

		switch (component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS)) {
		case LABEL:
			series.getMarks().setStyle(MarksStyle.LABEL);
			break;
		case LABELPERCENT:
			series.getMarks().setStyle(MarksStyle.LABELPERCENT);
			break;
		case LABELPERCENTTOTAL:
			series.getMarks().setStyle(MarksStyle.LABELPERCENTTOTAL);
			break;
		case LABELVALUE:
			series.getMarks().setStyle(MarksStyle.LABELVALUE);
			break;
		case LEGEND:
			series.getMarks().setStyle(MarksStyle.LEGEND);
			break;
		case PERCENT:
			series.getMarks().setStyle(MarksStyle.PERCENT);
			break;
		case PERCENTTOTAL:
			series.getMarks().setStyle(MarksStyle.PERCENTTOTAL);
			break;
		case VALUE:
			series.getMarks().setStyle(MarksStyle.VALUE);
			break;
		case XVALUE:
			series.getMarks().setStyle(MarksStyle.XVALUE);
			break;
		case XY:
			series.getMarks().setStyle(MarksStyle.XY);
			break;

		default:
			series.getMarks().setStyle(MarksStyle.VALUE);
			break;
		}
	}

	/**
	 * Cria o gráfico se o ChartType for pie.
	 *
	 * @param pie
	 * @throws Exception
	 */
	public void fillChart (Pie pie) throws Exception {
		setSeriesProperties(pie);
		plotChart(pie);
		pie.setExplodeBiggest(component.getPropertyAsInt(ComponentProperty.DISTANCIA_MAIOR_FATIA));
	}

	/**
	 * Processa os eventos onPlotSerie e seta as propriedades referentes ao evento.
	 *
	 * @throws Exception
	 */
	public void processEvents () throws Exception {
		super.processEvents();

		// Pega o resultado
		processEvents(a.a(""), onPlotSerie);
		doJsEvent(a.a(""), onPlotSerie);
	}

	/**
	 * Monta a série.
	 *
	 * @param series
	 * @throws Exception
	 */
	public void plotChart (Series series) throws Exception {
		ResultSet rs = null;
		try {
			// Busca o resultado
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
			// De um ResultSet
			case RESULTSET:
				rs = getSeriesResultSet();
				break;

			// De cada regra definida
			case FLOW:
				rs = getSeriesResultSet(RESULTSET, null);
				break;

			default:
				break;
			}

			// format label
			setMarks(series);

			String labelField, xyField, yField;
			boolean useLabelField = (labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim()).length() > 0;
			boolean useXyField = (xyField = component.getProperty(ComponentProperty.CAMPO_VALOR).trim()).length() > 0;
			yField = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();

			// to each row
			while (rs.next()) {

				boolean isXDate = isDate(rs, xyField);
				boolean isXNumeric = isNumeric(rs, xyField);
				boolean isYDate = isDate(rs, yField);
				boolean isYNumeric = isNumeric(rs, yField);

				String chartName = "";
				if ((chartName = htmlChart.getDescription()) == null || chartName.trim().length() == 0) {
					chartName = htmlChart.getName();
				}

				String xyLabel = null;
				if (useLabelField) {
					xyLabel = rs.getString(labelField);
				}
				boolean hasLabel = xyLabel != null && xyLabel.length() > 0;

				// Verifica se a coluna de X possui valor
				boolean valueFieldHasValue = false;
				if (useXyField) {
					valueFieldHasValue = rs.getObject(xyField) != null;
				}

				if (!valueFieldHasValue) {
					if (hasLabel) {
						series.add(rs.getDouble(yField), xyLabel);
					} else
						series.add(rs.getDouble(yField));
				}
				// x is a date
				else if (isXDate) {
					if (isYDate) {
						series.add(getDateTime(rs, xyField), getDateTime(rs, yField));
					}// Y is numeric
					else if (isYNumeric) {
						if (hasLabel) {
							series.add(getDateTime(rs, xyField), rs.getDouble(yField), xyLabel);
						} else {
							series.add(getDateTime(rs, xyField), rs.getDouble(yField), "");
						}
					} else {
						String dateYMustBe = getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
						throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(),
								chartName, dateYMustBe);
					}
				}// x is numeric
				else if (isXNumeric) {
					if (isYNumeric) {
						if (hasLabel) {
							series.add(rs.getDouble(xyField), rs.getDouble(yField), xyLabel);
						} else {
							series.add(rs.getDouble(xyField), rs.getDouble(yField));
						}
					} else {
						String dateYMustBe = getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
						throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(),
								chartName, dateYMustBe);
					}
				} else {
					String xMustBeNumeric = getResources()
							.getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
					throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(),
							chartName, xMustBeNumeric);
				}

			}// while
		} finally {
			DBConnection.close(rs);
		}
	}

	public HTMLChart getHtmlChart () {
		return htmlChart;
	}

	/**
	 * Retorna o resultSet baseado em uma consulta SQL.
	 *
	 * @throws Exception
	 * @return ResultSet
	 */
	public ResultSet getSeriesResultSet () throws Exception {
		PreparedSQL ps = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		ResultSet rs = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(ps);
		return rs;
	}

	/**
	 * Cria o gráfico se o ChartType for gantt.
	 *
	 * @param gantt
	 */
	public void fillChart (Gantt gantt) throws Exception {
		setSeriesProperties(gantt);
		plotChart(gantt);
	}

	/**
	 * Verifica se o campo existe e é do tipo numérico.
	 *
	 * @param rs
	 * @param fieldName
	 *            String
	 * @throws SQLException
	 * @return boolean
	 */
	private boolean isNumeric (ResultSet rs, String fieldName) throws SQLException {
		if (rs != null && fieldName != null && fieldName.length() > 0) {
			switch (rs.getMetaData().getColumnType(rs.findColumn(fieldName))) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return true;
			}
		}
		return false;
	}

	/**
	 * Cria o gráfico se o ChartType for line.
	 *
	 * @param line
	 * @throws Exception
	 */
	public void fillChart (Line line) throws Exception {
		setSeriesProperties(line);
		plotChart(line);
	}

	/**
	 * Verifica se o campo existe e é do tipo data ou datetime.
	 *
	 * @param rs
	 * @param fieldName
	 *            String
	 * @throws SQLException
	 * @return boolean
	 */
	private boolean isDate (ResultSet rs, String fieldName) throws SQLException {
		if (rs != null && fieldName != null && fieldName.length() > 0) {
			switch (rs.getMetaData().getColumnType(rs.findColumn(fieldName))) {
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return true;
			}
		}
		return false;
	}

	/**
	 * Retorna a série para o chart.
	 *
	 * @param tChart
	 */
	public void designSerie (TChart tChart) throws Exception {
		// Tipo de série definido no componente
		switch (Integer.parseInt(component.getProperty(ComponentProperty.TIPO_GRAFICO))) {
		case 1:
			Line line = new Line(tChart.getChart());
			setDisposition((Series) line);
			fillChart(line);
			break;
		case 2:
			Bar bar = new Bar(tChart.getChart());
			setDisposition((Series) bar);
			fillChart(bar);
			break;
		case 3:
			Pie pie = new Pie(tChart.getChart());
			fillChart(pie);
			break;
		case 4:
			Area area = new Area(tChart.getChart());
			setDisposition((Series) area);
			fillChart(area);
			break;
		case 5:
			HorizLine horizLine = new HorizLine(tChart.getChart());
			setDisposition((Series) horizLine);
			fillChart(horizLine);
			break;
		case 6:
			HorizBar horizBar = new HorizBar(tChart.getChart());
			setDisposition((Series) horizBar);
			fillChart(horizBar);
			break;
		case 7:
			HorizArea horizArea = new HorizArea(tChart.getChart());
			setDisposition((Series) horizArea);
			fillChart(horizArea);
			break;
		case 8:
			Gantt gantt = new Gantt(tChart.getChart());
			fillChart(gantt);
			break;
		case 9:
			Bubble bubble = new Bubble(tChart.getChart());
			fillChart(bubble);
			break;
		case 10:
			FastLine fastLine = new FastLine(tChart.getChart());
			fillChart(fastLine);
			break;
		default:
			break;
		}
	}

	/**
	 * Monta a série de barras pelo modo legado.
	 * @param bar
	 * @throws Exception
	 */
	public void plotChartLegacy (Bar bar) throws Exception {
		ResultSet rs = null;
		try {
			// Busca o resultado
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
			// De um ResultSet
			case RESULTSET:
				rs = getSeriesResultSet();
				break;

			// De cada regra definida
			case FLOW:
				rs = getBarAndPieResultSet(RESULTSET, null);
				break;

			default:
				break;
			}

			// format label
			setMarks(bar);

			String labelField, valueField;
			boolean useLabelField = (labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA)).length() > 0;
			valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);

			while (rs.next()) {
				// Se cliente definiu o label usa, senão omite
				if (useLabelField) {
					String xyLabel;
					boolean hasLabel = (xyLabel = rs.getString(labelField)) != null && xyLabel.length() > 0;

					// String x Numero ou Numero x Numero
					if (hasLabel)
						bar.add(rs.getDouble(valueField), xyLabel);
					else
						bar.add(rs.getDouble(valueField));
				}// if label field
				else
					bar.add(rs.getDouble(valueField));
			}// while
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Retorna um resultset para qualquer chartType qualquer baseado no resultado de uma execução da
	 * regra.
	 *
	 * @return
	 * @throws Exception
	 */
	protected ResultSet getSeriesResultSet (int valueMapping, Criteria criteria) throws Exception {
		// Variáveis para controle do resultados
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);

		// Executa a regra e retorna o resultado
		Object ret = this.executeGetDataListRule(valueMapping, criteria);

		if (ret instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<List<Object>> data = List.class.cast(ret);
			if (data.size() > 0) {
				List<String> columnNames = new ArrayList<String>(2);
				columnNames.add(LABEL_FIELD);
				columnNames.add(VALUE_FIELD);
				columnNames.add(Y_VALUE_FIELD);

				List<Integer> columnTypes = new ArrayList<Integer>(2);
				columnTypes.add(Types.VARCHAR);
				columnTypes.add(Types.DOUBLE);
				columnTypes.add(Types.DOUBLE);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnNames, columnTypes, data);

				result.beforeFirst();
			} else
				result = getSeriesResultSet();
		} else
			result = getSeriesResultSet();

		return result;

	}

	/**
	 * Seta as propriedades de série para um Line.
	 *
	 * @param line
	 */
	public void setSeriesProperties (Line line) {
		if (component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == PEN) {
			ChartPen linePen = line.getLinePen();
			linePen.setWidth(component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
			linePen.setStyle(DashStyle.DASHDOT);
			linePen = line.getOutLine();
			linePen.setWidth(1);
			linePen.setColor(Color.BLACK);
			linePen.setVisible(true);
		} else {
			SeriesPointer seriesPointer = line.getPointer();
			seriesPointer.setInflateMargins(true);
			seriesPointer.setStyle(PointerStyle.RECTANGLE);
			seriesPointer.setVisible(true);
			seriesPointer.setInflateMargins(true);
		}
		setSeriesProperties((Series) line);
	}
}
