/*
 * Renders a form-bound data grid as JavaScript calls written to a PrintWriter, and serves the
 * grid's row actions: fetch, edit, include, save, delete, filter and refresh. searchResults builds
 * the parameter Criteria from the component's parameters, any caller criteria and the master
 * grid's current row. It then creates a fresh HTMLForm over the bound form's result set and calls
 * navigateResults, which hands paging to an HTMLNavigation built in the constructor with this grid
 * as its display target. showResultsTop must run before showResult, which must run before
 * showResultsDown, because they share the per-render buffers gridValues, showFormColumns,
 * scriptPrimayKeys and scriptQueryValues. After refreshes, saves and deletes, detail grids that
 * name this grid as their master are rebuilt.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import unnamed.Strings;
import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow {

	/**
	 * Component type codes that may appear as grid columns; also passed to every HTMLForm this
	 * class builds. It is one mutable static list shared by all instances, and editable grids
	 * further exclude 'Z' through editableGridElem.
	 */
	public static List<Character> ALLOWED_COMPONENTS = new ArrayList<Character>();

	static {

		ALLOWED_COMPONENTS.add('E');
		ALLOWED_COMPONENTS.add('C');
		ALLOWED_COMPONENTS.add('H');
		ALLOWED_COMPONENTS.add('K');
		ALLOWED_COMPONENTS.add('M');
		ALLOWED_COMPONENTS.add('Z');
		ALLOWED_COMPONENTS.add('I');
		ALLOWED_COMPONENTS.add('B');

	}

	/**
	 * Written to the client as the scroll bar flag in showResultsDown; it changes only when the
	 * form's scroll bar property is non-empty.
	 */
	private boolean resizable;
	private boolean editable;

	/**
	 * Rows per page handed to HTMLNavigation, taken from the PAGINACAO property when set,
	 * otherwise from configuration.
	 */
	private int pagingSize;
	private HTMLNavigation nav;
	/**
	 * Running count of rows passed to showResult. It serves as the expected length of each
	 * gridValues list, and rows - 1 is the zero-based index of the row being drawn.
	 */
	private int rows;
	private WFRComponent masterGridComponent;
	private boolean filteredByMaster;
	/**
	 * Filter text assembled in the constructor from the second column of each GRID_PAI line,
	 * joined with Strings.AMPERSAN; searchResults reads it against the master result set.
	 */
	private String masterGridFilter = "";
	/**
	 * Column name to one Variant per rendered row, in row order. LinkedHashMap keeps keys in
	 * formElements order, which the paint methods walk when they build per-row maps.
	 */
	private Map<String, List<Variant>> gridValues;
	private List<HTMLElement> gridElements;
	private List<HTMLElement> formElements;
	private WFRForm form;
	private HTMLForm htmlForm;
	private boolean notFocusGrid = true;
	private boolean selected;
	/**
	 * Names of the shown columns in display order; a name's index is the column position used in
	 * conditional colour column lists.
	 */
	private List<String> showFormColumns;
	private int columns;
	/**
	 * Non-editable grids hold the COLUNAS property split into lines; editable grids hold an empty
	 * list. An empty list lets nonEditableGridElem accept every allowed element. It stays null
	 * until selectColumns runs.
	 */
	private List<String> showColumns;
	private StringBuilder cellColors = new StringBuilder();
	private ConditionalColor ccolor;
	/**
	 * Number of rows already printed by showResult; used so that a separator precedes every row
	 * array except the first.
	 */
	private int ci;
	/**
	 * When true, searchResults uses the master's current cursor row as-is instead of rewinding the
	 * master to the first row of its page.
	 */
	private boolean masterOnCurrent;
	private int lastGridRowNo;
	/**
	 * When true, searchResults skips master-grid filtering; filter sets it and nothing here clears
	 * it.
	 */
	private boolean forFilter;
	private boolean hasData;
	private boolean execOnChangeOnNavigate;
	/**
	 * JavaScript array literal that showResult extends with one key array per row and
	 * showResultsDown closes and prints.
	 */
	protected StringBuilder scriptPrimayKeys = new StringBuilder();
	protected StringBuilder scriptQueryValues = new StringBuilder();
	/**
	 * True when either advanced script-disabling property is set; row values are then HTML-escaped
	 * before output.
	 */
	private boolean scriptDisabled;
	List<String> onFocus2 = new ArrayList<>();
	List<String> onBlur2 = new ArrayList<>();
	private List<GridEventParam> eventParams;
	/**
	 * When true, navigateResults also refreshes dependent grids. searchResults, innerHTML and
	 * refreshPage clear it so partial redraws do not cascade twice.
	 */
	private boolean forNavigation=true;
	/**
	 * Partial-redraw mode. It suppresses the full grid setup script in navigateResults and
	 * designJsInit, and makes showResultsDown emit the focus flag and navigation state.
	 */
	private boolean forInner;
	/**
	 * Codes of the shown columns, each followed by Strings.NEWCOLUMN, rebuilt in showResultsTop.
	 */
	private String row = "";
	/**
	 * Size estimates accumulated in showResultsTop and reset to 366 and 75 at the end of
	 * showResultsDown.
	 */
	private int tw;
	private int th;
	/**
	 * True only when the PARAMETROS property is non-empty; gates parameter-change detection,
	 * insert-time caching and innerHTML.
	 */
	private boolean hasParams = true;

	private static final long serialVersionUID = 3798227923424193635L;

	@Override
	protected void setZIndexJS() {
	}

	/**
	 * Same test as isAllowed, but additionally excludes type 'Z'; used for editable grids.
	 */
	private boolean editableGridElem(HTMLElement element) {
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && element.getComponent().getType() != 'Z';
	}

	/**
	 * The key, value and type lists are ignored; the search runs with no extra criteria.
	 */
	@Override
	public boolean searchResults(List<String> keys, List<String> values, List<String> types, boolean resetNavigationPage, boolean reloadParent) throws Exception {
		return searchResults(null, resetNavigationPage, reloadParent);

	}

	/**
	 * Builds a JavaScript array of the current result set row's shown values, in gridElements
	 * order. It relies on selectColumns having filled gridElements, as getRow and postUpdates do
	 * first.
	 */
	public String getRowArray() throws Exception {

		StringBuffer rs = new StringBuffer();
		rs.append(Strings.OPEN_VETOR);
		// Becomes true once an element has been written, so a separator goes before every element
		// except the first.
		boolean first = false;

		String value;

		int i = -1;

		for (HTMLElement element : gridElements) {

			if (showElement(element)) {
				i++;

				if (first)
					rs.append(Strings.VETOR_COMMA);
				first = true;
				// Password components always send a blank, whatever is stored.
				if (element.getComponent().isPassword())
					value = Strings.EMPTY;
				else {
					// ResultSet.getRow is 1-based, so x - 1 is the zero-based row index passed
					// with the shown-column index i.
					int x = htmlForm.getResultSet().getRow();
					value = element.getGridShowValue(this, x - 1, i);
					if (scriptDisabled)
						value = Functions.stringToHTMLString(value);
				}

				// Null, blank or Strings.E_COMERCIAL values are sent as Strings.EMPTY.
				if (value == null || value.trim().length() == 0 || value.trim().equals(Strings.E_COMERCIAL))
					value = Strings.EMPTY;

				rs.append(value);
			}

		}

		rs.append(Strings.CLOSE_VETOR);

		return rs.toString();

	}

	@Override
	public void error() throws Exception {
		this.getCreationForm();
		htmlForm.error();
	}

	/**
	 * Emits the closing scripts of a render. It closes and prints the key and query value arrays
	 * filled by showResult, sends the end-of-data, row and state flags, and paints conditional
	 * colours from the values collected during the render.
	 */
	@Override
	public void showResultsDown() throws Exception {

		out.println();
		out.println(Strings.DEFINENAVIGATE);

		scriptPrimayKeys.append(Strings.CLOSE_VETOR);
		out.println(scriptPrimayKeys);
		out.println(Strings.INITPRIMARYKEYS + com.getCode() + Strings.SETKEYVETOR + form.getPrimaryKeys().size() + Strings.CALL);

		scriptQueryValues.append(Strings.CLOSE_VETOR);
		out.println(scriptQueryValues);
		out.println(Strings.INITQUERYVALUES + com.getCode() + Strings.SETVALUEVETOR + form.getAllFields().size() + Strings.CALL);

		if (htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
			resizable = htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase(Strings.EMPTY);

		// With a master grid, the end flag comes from the master's result set: it is true when
		// that set has data and is not caching. The result sets must be CachedResultSet instances,
		// otherwise the cast throws ClassCastException.
		if (masterGridComponent != null) {
			ResultSet rsM = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			out.println(Strings.EOFPARENT + com.getCode() + Strings.SETEOFPARENT + (data.hasData(rsM) && !((CachedResultSet) rsM).doCache()) + Strings.CALL);
		}

		else
			out.println(Strings.EOFDOWN + com.getCode() + Strings.SETEOFDOWN + ((data.hasData(rs) && !((CachedResultSet) rs).doCache() || !com.hasDBAwareParamsDependence())) + Strings.CALL);
		
		out.println(Strings.HASDATAFLAG + com.getCode() + Strings.SETEOFPARENT + hasData + Strings.CALL);

		out.println(Strings.INITLASTROWNO + com.getCode() + Strings.SETROWDOWN + lastGridRowNo + Strings.CALL);
		out.println(Strings.INITVISIBILITY + com.getCode() + Strings.SETVISIBILITY + com.getCode() + Strings.CALL);
		out.println(Strings.INITENABLED + com.getCode() + Strings.SETENABLED + com.getCode() + Strings.SETSELECTED + com.getCode() + Strings.SETDISABLED + com.getCode() + Strings.CALL);
		out.println(Strings.INITDOCACHE + com.getCode() + Strings.SETDOCACHE + htmlForm.getResultSet().doCache() + Strings.CALL);

		out.println(Strings.INITSCROLLBAR + com.getCode() + Strings.SRSCROLLBAR + resizable + Strings.CALL);
		out.println(Strings.INITRELOADDETAIL + com.getCode() + Strings.SETRELOADDETAIL + execOnChangeOnNavigate + Strings.CALL);

		String s;

		// A non-blank component property overrides the system advanced property for the
		// double-click-only setting.
		if (com.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR).trim().length() > 0)
			s = com.getProperty(ComponentProperty.EXECUTAR_APENAS_DUPLO_CLICAR);
		else
			s = sys.getAdvancedProperty(AdvancedProperty.EXECUTAR_APENAS_DUPLO_CLICAR, Strings.EMPTY);

		boolean b = Functions.stringToBoolean(s);

		out.println(Strings.INITEVENTDBLCLICK + com.getCode() + Strings.INITEVENTDBLCLICKFLAG + b + Strings.CALL);

		// A master-filtered grid that is not following the master's current row clears its rows on
		// the client.
		if (filteredByMaster && !masterOnCurrent)
			out.println(Strings.CLEARALLROWS + com.getCode() + Strings.CALL);
		out.println(Strings.INITCONDITIONALCOLOR + com.getCode() + Strings.CALL);
		Iterator<String> it = ccolor.map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Keys starting with Strings.RUL name a rule: the part before Strings.PIPE loses its
			// first 13 characters and its last one, so a 20-character part yields characters 13 to
			// 18 as the rule name. Other keys split on Strings.AQUESTACT into an expression and a
			// colour.
			if (key.startsWith(Strings.RUL)) {
				String[] split = key.split(Strings.PIPE);
				String rulename = split[0].substring(13, split[0].length() - 1);
				paintLineUsingRules(rulename, WFRAppearance.getColor(split[1]), ccolor.map.get(key));
			} else {
				String[] split = key.split(Strings.AQUESTACT);
				paintLineUsingExpression(split[0], WFRAppearance.getColor(split[1]), ccolor.map.get(key));
			}
		}

		// i counts only the shown grid columns, in formElements order, so the alignment call
		// targets the client column index. Numeric elements and content type 1 are aligned.
		int i = -1;
		for (HTMLElement element : formElements) {
			if (gridElements.contains(element) && showElement(element)) {
				i++;

				if (element.isNumeric() || element.getContentType() == 1)
					out.println(Strings.SETALIGNELEMENT + com.getCode() + Strings.POS + i + Strings.CALL);

			}
		}

		if (forInner) {
			out.println(cellColors.toString());
			out.println(Strings.SETFLAGINITCOLOR + com.getCode() + Strings.SETINITCOLOR + notFocusGrid + Strings.CALL);
			checkNavigation();
		} else
			out.println(cellColors.toString());

		
		// showResultsTop adds to tw and th, so they return to their base values before the next
		// render.
		this.th=75;
		this.tw=366;

	}

	/**
	 * Reads the paging size, creates the navigation helper and the conditional colour map, and
	 * resolves the master grid from GRID_PAI. Every setting is read once here.
	 */
	public HTMLGrid(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {

		super(htmli, data, sys, com, rs, out);
		hasParams = com.getProperty(ComponentProperty.PARAMETROS).length()>0;
		
		// Integer.parseInt throws NumberFormatException when PAGINACAO is set but not numeric.
		if (com.getProperty(ComponentProperty.PAGINACAO).length() > 0 && !com.getProperty(ComponentProperty.PAGINACAO).equals(Strings.EMPTY))
			pagingSize = Integer.parseInt(com.getProperty(ComponentProperty.PAGINACAO));
		else
			pagingSize = WFRConfig.config().getInt(a.a(""), a.a(""));
		nav = new HTMLNavigation(htmli, this, pagingSize, data, sys, com, rs, Strings.GRID, out);

		nav.setNavigationType(3);

		ccolor = new ConditionalColor();
		editable = com.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase(Strings.EMPTY) == 0;

		if (com.getProperty(ComponentProperty.GRID_PAI).length() > 0 && !forFilter) {

			String pai = Strings.EMPTY;
			masterGridFilter = Strings.EMPTY;

			// Each line is "master name<TAB>filter": the first non-blank name wins and every
			// filter part is appended. For example, lines "M<TAB>x" and "<TAB>y" give master M and
			// filter x + AMPERSAN + y.
			String[] rows = com.getProperty(ComponentProperty.GRID_PAI).split(Strings.LINEFEED);
			// String.split drops trailing empty strings, so a value made only of separators gives
			// zero rows; the raw property is then treated as a single row.
			if (rows.length == 0)
				rows = new String[] { com.getProperty(ComponentProperty.GRID_PAI) };
			String[] columns;

			for (int i = 0; i < rows.length; i++) {
				columns = rows[i].split(Strings.TAB);
				if (columns.length > 0) {
					if (pai.length() == 0)
						pai = columns[0].trim();
					if (columns.length > 1) {
						if (masterGridFilter.length() > 0)
							masterGridFilter += Strings.AMPERSAN;
						masterGridFilter += columns[1].trim();
					}
				}
			}
			// Looked up by name on the same screen form; it stays null when no component has that
			// name, which turns master filtering off.
			masterGridComponent = com.getForm().getComponentByName(pai);
		}
		scriptDisabled = Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.DESABILITAR_SCRIPT_JS)) || Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.DESABILITAR_SCRIPT_JS_GRADE));

		eventParams = GridEventParam.asList(com.getProperty(ComponentProperty.PARAMETROS_DOS_EVENTOS));

		// Either the system advanced property or the component property turns on running the
		// change event when moving between rows.
		execOnChangeOnNavigate = Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.EXECUTAR_EVENTO_AO_MUDAR_DE_LINHA)) || Functions.stringToBoolean(com.getProperty(ComponentProperty.GRADE_EXECUTAR_AO_MODIFICAR_AO_PAGINAR));

	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		return getCreationForm().getResultSet();
	}

	/**
	 * Switches the form to include mode and draws the editing row with rowNo -1 and edit false, so
	 * no previous row is saved in the session.
	 */
	public void getIncludeRow() throws Exception {
		getCreationForm();
		htmlForm.include();
		gridEdit(-1, false);
	}

	private void absolute(HTMLForm htmlFormInner, int rowNo) throws Exception {
		htmlFormInner.absolute(rowNo);
	}

	public WFRComponent getMasterGridComponent() {
		return masterGridComponent;
	}

	/**
	 * Returns a JavaScript array of the current row's primary key values, with strings trimmed.
	 * When PRIMARY_KEY_LIST is not in eventParams the array stays empty, with brackets only.
	 */
	public String getPrimaryKeysArray() throws Exception {

		List<WFRMetaData> fks = form.getPrimaryKeys();

		StringBuilder rs = new StringBuilder();
		rs.append(Strings.OPEN_VETOR);

		Object value;

		if (eventParams.contains(GridEventParam.PRIMARY_KEY_LIST)) {
			for (int i = 0; i < fks.size(); i++) {
				WFRMetaData md = fks.get(i);
				if (i != 0)
					rs.append(Strings.VETOR_COMMA);

				value = htmlForm.getResultSet().getObject(md.getField());

				if (value instanceof String)
					value = value.toString().trim();

				rs.append(VariantPool.get(value).toJS());
			}
		}

		rs.append(Strings.CLOSE_VETOR);

		return rs.toString();
	}

	/**
	 * Paints rows by a rule. An empty column list colours the whole row; otherwise only those
	 * listed columns that are shown are coloured, and nothing happens if none of them is shown. A
	 * client-side JS rule gets per-row variable maps and colour calls emitted; otherwise the rule
	 * runs on the server once per row.
	 */
	private void paintLineUsingRules(String ruleName, String color, Collection<String> columns2) throws Exception {

		String rn = RulesFunctions.reduceVariable(ruleName);
		// Needs gridValues to hold at least one column, or colums[0] throws. The row count comes
		// from the first list, and showResult appends to every list once per row, so all lists
		// have equal length.
		String[] colums = gridValues.keySet().toArray(new String[0]);
		Integer rowCount = gridValues.get(colums[0]).size();

		String showColumns = Strings.EMPTY;
		// Example: with shown columns [A, B, C] and columns2 {C, A}, showColumns becomes
		// CONDCOLORCOLUMNS+"0"+CONDCOLORCOLUMNS+"2".
		for (int i = 0; i < showFormColumns.size(); i++)
			if (columns2.contains(showFormColumns.get(i)))
				showColumns += Strings.CONDCOLORCOLUMNS + i;

		if ((columns2.size() == 0) || (showColumns.length() > 0)) {
			// The client path applies when the system is reloadable and the rule is a JS rule, or
			// when it is not reloadable and no rule class exists.
			if ((sys.isReloadable() && sys.getJSManager().isJSRule(ruleName)) || (!sys.isReloadable() && sys.getRuleManager().getRuleClass(ruleName) == null)) {
				for (int v = 0; v < rowCount; v++) {
					out.println(Strings.INITROWMAP + com.getCode() + Strings.POS + v + Strings.CALL);
					for (String col : colums)
						out.println(Strings.INSERTVARIABLEMAP + com.getCode() + Strings.PDVIRG + v + Strings.PSVIRG + col + Strings.PSDOT + gridValues.get(col).get(v).toJS() + Strings.CALL);
					String key = Strings.GRIDID + sys.getCode() + Strings.ND + v;
					out.println(Strings.ADDCONDITIONALCOLOR + key + Strings.CONDCOLORCOLORSEP + rn + Strings.PSVIRG + sys.getCode() + Strings.VIRG + form.getCodeStr() + Strings.PDVIRG + com.getCode() + Strings.PDVIRG + v + Strings.PDVIRG + v + Strings.CALL);
					out.println(Strings.INITCONDITIONALCOLOR + key + Strings.CALL);
					out.println(Strings.INSERTCONDITIONALCOLOR + com.getCode() + Strings.POSVIRG + v + Strings.VIRG + key + showColumns + Strings.CALL);

					out.println(Strings.INITCONDITIONALCOLOR + key + Strings.CALL);
					out.println(Strings.INSERTCONDITIONALCOLOR + com.getCode() + Strings.POSVIRG + v + Strings.VIRG + color + Strings.VIRG + showColumns + Strings.CALL);
					out.println(Strings.CLEARALLROWMAP);
				}
			} else {
				WFRFormData pr = new WFRFormData((WFRResultSet) data.getFormResultSet(form.getCodeStr(), request), request, form, data, out);
				WFRRuleClient client = new WFRRuleClient(sys, data, new WFRPrintWriter(out), request);
				WFRRuleManager rb = sys.getRuleManager();
				WFRRule r = rb.getRuleClass(ruleName, client, data.connection(), pr, htmli.isDevelopmentMode());

				boolean blue;
				String parm;
				Variant retorno;
				// Each row's rule call receives two arguments: a map from column name to that
				// row's value, and the zero-based row number.
				for (int v = 0; v < rowCount; v++) {
					Map<Object, Variant> map = new HashMap<>();
					for (String col : colums)
						map.put(col, gridValues.get(col).get(v));
					Variant iconto = VariantPool.get(map);
					Variant nlinha = VariantPool.get(v);
					Variant[] temp = new Variant[2];
					temp[0] = iconto;
					temp[1] = nlinha;
					// Each row's rule runs in a transaction that is committed before the next row.
					data.connection().startTransactionIfNecessary();
					retorno = r.execute(temp);
					data.connection().commitTransaction();

					// A boolean result colours the row only when true; a string result is sent as
					// the colour argument itself; any other type leaves the row unpainted.
					if (retorno.getType() == WFRRuleType.BOOLEAN)
						blue = retorno.getBoolean();
					else if (retorno.getType() == WFRRuleType.STRING)
						blue = false;
					else
						continue;

					if (retorno.getType() == WFRRuleType.BOOLEAN) {
						if (blue) {
							out.println(Strings.INSERTCONDITIONALCOLOR + com.getCode() + Strings.POSVIRG + v + Strings.VIRG + color + Strings.VIRG + showColumns + Strings.CALL);
						}
					} else {
						parm = retorno.toJS();
						out.println(Strings.INSERTCONDITIONALCOLOR + com.getCode() + Strings.POSVIRG + v + Strings.VIRG + parm + showColumns + Strings.CALL);
					}
				}

			}
		}

	}

	/**
	 * Paints rows by a client-evaluated expression. For each row the expression is normalized
	 * afresh and every quoted column reference is replaced by that row's value. The result is then
	 * printed with an insert-colour call for the same row.
	 */
	private void paintLineUsingExpression(String expression, String color, Collection<String> columns2) {
		String[] colums = gridValues.keySet().toArray(new String[0]);
		Integer rowCount = gridValues.get(colums[0]).size();

		String showColumns = Strings.EMPTY;
		for (int i = 0; i < showFormColumns.size(); i++)
			if (columns2.contains(showFormColumns.get(i)))
				showColumns += Strings.CONDCOLORCOLUMNS + i;
		if ((columns2.size() == 0) || (showColumns.length() > 0)) {
			for (int v = 0; v < rowCount; v++) {
				String rn = Functions.normalizeExpression(expression);
				for (String col : colums) {
					String old = Strings.AQUP.concat(col).concat(Strings.AQUP);
					// A column is replaced only when the raw expression mentions its name and the
					// normalized text contains it wrapped in Strings.AQUP.
					if (expression.contains(col) && rn.contains(old)) {
						rn = rn.replace(
								old,
								Strings.EXPQUOTE.concat(gridValues.get(col).get(v).toJS()).concat(Strings.EXPQUOTE));
					}
				}
				out.println(Strings.PARERNSQUOTE.concat(rn).concat(Strings.PARERNSQUOTE));
				out.println(Strings.INSERTCONDITIONALCOLOR + com.getCode() + Strings.POSVIRG + v + Strings.EXPQUOTE.concat(color).concat(Strings.EXPQUOTE).concat(showColumns).concat(Strings.CALL));
				out.println(Strings.CLEARALLROWMAP);
			}
		}

	}

	/**
	 * Parses COR_CONDICIONAL: each line's first tab token is the key (the rule or expression plus
	 * colour), and the optional second token lists comma-separated column names. Blank names are
	 * dropped, and a repeated key merges its column lists.
	 */
	private class ConditionalColor {

		private Map<String, Collection<String>> map;

		public ConditionalColor() {

			// When the static-scroll property is on, LinkedHashMap keeps the declared order of the
			// colour entries; HashMap gives no defined order.
			if (Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.MANTER_ROLAGEM_ESTATICA)))
				map = new LinkedHashMap<String, Collection<String>>();
			else
				map = new HashMap<String, Collection<String>>();

			StringTokenizer st = new StringTokenizer(com.getProperty(ComponentProperty.COR_CONDICIONAL), "\n");
			while (st.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer(st.nextToken(), Strings.TAB);
				if (st2.hasMoreTokens()) {
					String color = new String(st2.nextToken());

					Collection<String> colums = new ArrayList<>();
					int tabs = 0;
					if (st2.hasMoreTokens()) {
						StringTokenizer st3 = new StringTokenizer(st2.nextToken(), Strings.COMMA);
						while (st3.hasMoreTokens()) {
							String val = st3.nextToken().trim();
							if (val.length() > 0)
								colums.add(val);
							tabs++;
						}
					}
					if (map.containsKey(color))
						map.get(color).addAll(colums);
					else
						map.put(color, colums);
				}
			}
		}
	}

	public void setForFilter(boolean forFilter) {
		this.forFilter = forFilter;
	}

	@Override
	public boolean setValue(String value) throws Exception {
		return false;
	}

	/**
	 * Filters with extra criteria in partial-redraw mode, bypassing the master filter.
	 * searchResults only returns true or throws, so dependents are always refreshed.
	 */
	public boolean filter(Criteria criteria) throws Exception {
		forInner = true;
		forFilter = true;
		boolean result = searchResults(criteria, false, true);
		if (result)
			refreshDependentsGrid(false);
		return result;
	}

	/**
	 * Moves to rowNo and sends that row's values, keys and query values to the client.
	 */
	public void getRow(int rowNo) throws Exception {

		getCreationForm();
		absolute(htmlForm, rowNo);

		selectColumns();

		out.println(Strings.GETROW + com.getCode() + Strings.GETORWVALUES + getRowArray() + Strings.CALL);
		out.println(Strings.INITPRIMARYKEYS + com.getCode() + Strings.SETKEYVALUES + getPrimaryKeysArray() + Strings.CALL);
		out.println(Strings.INITQUERYVALUES + com.getCode() + Strings.SETQUERYVALUES + getQueryValuesArray() + Strings.CALL);
	}

	/**
	 * Rebuilds every grid on the same form whose master resolves to this component, found by
	 * identity. It recurses so that chains of detail grids update. With fromEdit, details follow
	 * the master's current row instead of its page start.
	 */
	public void refreshDependentsGrid(boolean fromEdit) throws Exception {
		List<WFRComponent> coms = com.getForm().getAllComponents();

		for (WFRComponent component : coms) {
			// 'G' marks a grid component
			if (component.getType() == 'G' && component.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
				HTMLGrid grid = new HTMLGrid(htmli, data, sys, component, rs, out);
				grid.setHttpServletRequest(request);
				grid.setHttpServletResponse(response);
				if (fromEdit)
					grid.setMasterOnCurrent(true);
				if (grid.getMasterGridComponent() == com) {
					grid.innerHTML(null, null);
					grid.refreshDependentsGrid(fromEdit);
				}
			}
		}

	}

	/**
	 * Closes the cached form result set and drops htmlForm, so getCreationForm builds a new one
	 * before the redraw.
	 */
	@Override
	public void refresh() throws Exception {

		data.closeFormResultSet(com.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;

		innerHTML(null, null);
		refreshDependentsGrid(false);
	}

	/**
	 * Only a full render emits the setup call; partial redraws skip it.
	 */
	@Override
	public void designJsInit(String varName) throws Exception {
		if (!forInner) {

			if (htmli.getAccess() == AccessType.PERMISSION)
				out.println(Strings.SETFORMD + com.getCode() + Strings.SPV + form.getDescription() + Strings.SPVCLOSS);

			boolean h;
			if (com.getProperty(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO).trim().length() > 0)
				h = com.getPropertyAsBool(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO);
			else
				h = Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO));
			// Default and anonymous users can never customise the grid, whatever the properties
			// say.
			h = h || data.getUser() == WFRAccessUser.DEFAULT_USER || data.getUser() == WFRAccessUser.ANONYMOUS_USER;
			out.println(Strings.SETGRIDHDES + com.getCode() + Strings.SETGRIDHDESH + h + Strings.CALL);

			out.println(Strings.SRSTARTINGGRID + com.getCode() + Strings.DEFINEOJF + varName + Strings.COMMA + Strings.LINE + tabable + Strings.CALL);

			if (!isReport())
				checkNavigation();
		}
	}

	/**
	 * Returns true only when the field is one of the grid's parameters and its value in rs differs
	 * after super.setValue. A null old value counts as empty, and a null new value always counts
	 * as a change.
	 */
	@Override
	public boolean setValue(String field, String value) throws Exception {

		boolean reload = false;

		if (hasParams && rs != null && data.hasData(rs))
			if (new Criteria(com.getProperty(ComponentProperty.PARAMETROS)).hasValue(field)) {
				String s = rs.getString(field);
				if (s == null)
					s = Strings.EMPTY;
				super.setValue(field, value);
				reload = !s.equals(rs.getString(field));
			}

		return reload;

	}

	public HTMLNavigation getNavigation() {
		return nav;
	}

	/**
	 * Same shape as getPrimaryKeysArray but over all form fields, gated by QUERY_VALUES_LIST.
	 */
	public String getQueryValuesArray() throws Exception {

		List<WFRMetaData> fks = form.getAllFields();
		StringBuilder rs = new StringBuilder();
		rs.append(Strings.OPEN_VETOR);
		boolean first = true;

		Object value;
		Variant vari;

		if (eventParams.contains(GridEventParam.QUERY_VALUES_LIST)) {
			for (WFRMetaData md : fks) {
				if (first)
					first = false;
				else
					rs.append(Strings.VETOR_COMMA);

				value = htmlForm.getResultSet().getObject(md.getField());

				if (value instanceof String)
					value = value.toString().trim();

				vari = VariantPool.get(value);
				rs.append(vari.toJS());
			}
		}

		rs.append(Strings.CLOSE_VETOR);

		return rs.toString();
	}

	public void cancelUpdates() throws Exception {

		getCreationForm();

		htmlForm.startModify();
		htmlForm.cancelUpdates();

	}

	/**
	 * Unlike editableGridElem, this accepts type 'Z'.
	 */
	public static boolean isAllowed(HTMLElement element) {
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType());
	}

	private WFRAccessPermission getFormPermission() throws Exception {

		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());

	}

	/**
	 * Saves the edited or included row, sends it back to the client, and repaints when colour
	 * rules may depend on server data. Dependents are then refreshed from the master's current
	 * row. On failure an error script is emitted before the exception is rethrown.
	 */
	public void postUpdates() throws Exception {
		try {

			this.getCreationForm();

			// Read before posting, because posting and end leave include mode.
			boolean include = htmlForm.isInIncludeMode();
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			htmlForm.startModify();
			htmlForm.postUpdates(false, false, -1, null, true, true);
			htmlForm.end();
			selectColumns();
			out.println(Strings.SHOWALLRESULTS + com.getCode() + Strings.SAVEROW + getRowArray() + Strings.SVIRG + getPrimaryKeysArray() + Strings.SVIRG + getQueryValuesArray() + Strings.CALL);

			if (include)
				out.println(Strings.CLEARALLROWS + com.getCode() + Strings.CALL);

			
			boolean useServerSideRules = true;
			
			// When this request flag is true and the code parameter names an 'H' component of the
			// form, the server-side repaint follows that component's DB-aware setting.
			if(Boolean.valueOf(request.getParameter(a.a("")))) {
				String code = request.getParameter(a.a(""));
				if(code!=null && code.length()>0) {
					for(HTMLElement el:htmlForm.getElements())
						if (el.getComponent().getType() == 'H' && el.getComponent().getCodeStr().equals(code)) {
							useServerSideRules = el.getComponent().isDBAware();
							break;
						}
				}
			}
				
			
			// A full page refresh re-runs the colour rules. The row number is taken first and
			// restored afterwards because refreshPage moves the cursor; row 0 means no current row
			// and is not restored.
			if (useServerSideRules && !htmlForm.getResultSet().isCached() && com.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0) {
				int row = htmlForm.getResultSet().getRow();
				refreshPage();
				if (row > 0)
					htmlForm.getResultSet().absolute(row);
			}
			refreshDependentsGrid(true);

		} catch (Exception ex) {
			out.println(Strings.ERRORADiton + Functions.stringToJs(ex.getMessage()) + Strings.CALLTHROW);
			throw ex;
		}

	}

	public boolean isForFilter() {
		return forFilter;
	}

	/**
	 * Keeps the navigation helper writing to the same stream as the grid.
	 */
	@Override
	public void setPrintWriter(PrintWriter out) {
		super.setPrintWriter(out);
		nav.setPrintWriter(out);
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String rowData) throws Exception {
		// && binds tighter than ||, so the redraw runs when rowData is null or empty, when
		// hasParams holds with non-empty rowData, or when a master is set. The out argument is not
		// used; output goes through an InnerPrintWriter wrapping this.out.
		if (hasParams&& rowData != null && !rowData.equals(Strings.EMPTY) || rowData == null || rowData.length()==0 || rowData.equals(Strings.EMPTY) || com.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
			forNavigation = false;
			forInner = true;
			notFocusGrid = true;
			setPrintWriter(new InnerPrintWriter(this.out));
			designJs(false);
			checkNavigation();

			// Partial mode ends before the end-of-grid call so later output is treated as a full
			// render.
			forInner = false;
			this.out.println(Strings.ENDGRID + com.getCode() + Strings.CALL);
		}
	}

	public void setMasterOnCurrent(boolean masterOnCurrent) {
		this.masterOnCurrent = masterOnCurrent;
	}

	/**
	 * Lazily loads the bound form and builds an HTMLForm on first use. searchResults and refresh
	 * replace or clear it.
	 */
	public HTMLForm getCreationForm() throws Exception {
		if (htmlForm == null) {
			form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			htmlForm = new HTMLForm(htmli, sys, com.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true,
					request);

			htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}

		return htmlForm;
	}

	/**
	 * Decides once per instance, guarded by selected, which form elements become grid columns. It
	 * stores them in the session and, outside development mode, passes them through the user's
	 * saved grid settings.
	 */
	private void selectColumns() throws Exception {

		if (selected)
			return;

		htmlForm.createElements();
		List<HTMLElement> elms = htmlForm.getElements();
		List<HTMLElement> gridFields2 = new ArrayList<HTMLElement>(elms.size());
		String nome = Strings.EMPTY;
		if (!editable) {
			showColumns = Functions.stringToList(com.getProperty(ComponentProperty.COLUNAS), "\n");
			HTMLElement oElement;
			String[] fields;
			for (int i = 0; i < elms.size(); i++) {
				oElement = elms.get(i);
				// Fields of a multi-field component are joined with CONDCOLORCOLUMNS into one
				// name. The tab index is that name's line position in COLUNAS, or -1 when it is
				// not listed.
				if (nonEditableGridElem(oElement)) {
					fields = oElement.getComponent().getFields();
					nome = Strings.EMPTY;
					for (String field : fields)
						if (nome.length() > 0)
							nome = nome.concat(Strings.CONDCOLORCOLUMNS).concat(field);
						else
							nome = field;
					gridFields2.add(oElement);
					oElement.setTabIndex(showColumns.indexOf(nome));
				}
			}
		} else {

			Collections.sort(elms);

			showColumns = Collections.emptyList();

			HTMLElement oElement;
			for (int i = 0; i < elms.size(); i++) {
				oElement = elms.get(i);

				if (editableGridElem(oElement))
					gridFields2.add(oElement);

			}
		}

		Collections.sort(gridFields2);

		// Stored under the form GUID, Strings.PD and the component name; a second attribute under
		// GUID + PD is reset to Strings.EMPTY.
		request.getSession().setAttribute(form.getGuid() + Strings.PD + com.getName(), gridFields2);
		request.getSession().setAttribute(form.getGuid() + Strings.PD, Strings.EMPTY);

		if (htmli.isDevelopmentMode()) {
			gridElements = gridFields2;
			formElements = elms;

		} else {
			gridElements = htmli.getUserInfo().getGridFields(form.getGuid() + Strings.ARROBA + getGridField(), gridFields2);
			formElements = htmli.getUserInfo().getGridFields(form.getGuid() + Strings.ARROBA + getGridField(), elms);
		}
		selected = true;
	}

	private void designGridEvent(String ruleEvent, String eliminateMethod) throws Exception {
		htmlForm.designExecuteRule(eliminateMethod, Strings.SPEVENTRULEGDIN + com.getCode() + Strings.CLPFUNC + ruleEvent + Strings.AVIRG, Strings.AVIRG);
	}

	/**
	 * Cancels any pending include or edit, then re-navigates in partial mode and sends navigation
	 * state.
	 */
	public void refreshPage() throws Exception {

		getCreationForm();

		forInner = true;
		forNavigation = false;
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode())
			htmlForm.cancelUpdates();

		navigateResults(Strings.EMPTY, false, true);

		checkNavigation();

		forInner = false;
	}

	public boolean isMasterOnCurrent() {
		return masterOnCurrent;
	}

	/**
	 * Prints one row's array of shown values, appends its key and query values to the script
	 * buffers, and records the value of every form element in gridValues for the colour pass.
	 */
	@Override
	public void showResult(ResultSet rs) throws Exception {
		lastGridRowNo = rs.getRow();
		rows++;

		// No separator is added when the buffer's last character is '[', so the first entry
		// follows the opening bracket directly.
		if (scriptPrimayKeys.charAt(scriptPrimayKeys.length() - 1) != '[')
			scriptPrimayKeys.append(Strings.VETOR_COMMA);
		scriptPrimayKeys.append(getPrimaryKeysArray());

		if (scriptQueryValues.charAt(scriptQueryValues.length() - 1) != '[')
			scriptQueryValues.append(Strings.VETOR_COMMA);
		scriptQueryValues.append(getQueryValuesArray());

		if (ci > 0)
			out.println(Strings.VETOR_COMMA);
		out.print(Strings.OPEN_VETOR);

		boolean first = false;

		String value;

		int i = -1;

		Object v;

		for (HTMLElement element : formElements) {

			String name = Strings.EMPTY;
			for (String conname : element.getComponent().getFields())
				if (name.length() > 0)
					name = name.concat(Strings.CONDCOLORCOLUMNS).concat(conname);
				else
					name = conname;
			
			if (name == null || name.trim().length() == 0)
				name = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			
			// Hidden elements are recorded too, so colour rules can read fields that are not
			// shown. The size check adds at most one value per column for each row.
			if (name != null && name.trim().length() > 0) {
				v = element.getObjectValue();
				if (gridValues.get(name).size() < rows) {
					if (v != null && v.getClass() == String.class)
						gridValues.get(name).add(VariantPool.get(v.toString().trim()));
					else
						gridValues.get(name).add(VariantPool.get(v));
				}
			}

			if (gridElements.contains(element) && showElement(element)) {
				i++;
				if (first)
					out.print(Strings.VETOR_COMMA);
				first = true;
				if (element.getComponent().isPassword())
					value = Strings.EMPTY;
				else {
					value = element.getGridShowValue(this, rows - 1, i);
					if (scriptDisabled)
						value = Functions.stringToHTMLString(value);
				}

				if (value == null || value.trim().length() == 0 || value.trim().equals(Strings.E_COMERCIAL))
					value = Strings.EMPTY;

				out.print(value);

				hasData = true;
			}

		}

		ci++;
		out.print(Strings.VETOR_EX);

	}

	/**
	 * Runs the initial search and render, then sends the sort, tooltip, event-parameter, focus and
	 * numeric-column options.
	 */
	@Override
	public void designJsObject() throws Exception {
		searchResults(null, null, null, false, false);

		boolean val = Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.ORDENAR));
		out.println(Strings.GRIDPERMITORD + com.getCode() + Strings.SETGRIDPERMITORD + val + Strings.CALL);

		if (htmli.getAccess() == AccessType.PERMISSION)
			out.println(Strings.GRIDSETTOOLTIP + com.getCode() + Strings.POS + Functions.stringToJs(com.getDescription()) + Strings.CALL);

		out.println(Strings.GRIDEVENTPARAM + com.getCode() + Strings.PGRID + GridEventParam.asStringArray(eventParams) + Strings.CALL);

		boolean gfocus = Functions.stringToBoolean(sys.getAdvancedProperty(AdvancedProperty.NAO_STILIZAR_GRID));
		out.println(Strings.GRIDFOCUS + com.getCode() + Strings.PERMITGRIDFOCUS + gfocus + Strings.CALL);

		String total;
		// The numeric column is omitted when disabled. Otherwise the component's width is used
		// when set, falling back to the JS-escaped advanced property.
		if (!com.getPropertyAsBool(ComponentProperty.GRADE_HABILITAR_COLUNA_NUMERICA, true))
			total = Strings.EMPTY;
		else if (com.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA).trim().length() > 0)
			total = com.getProperty(ComponentProperty.GRADE_LARGURA_COLUNA_NUMERICA);
		else
			total = Functions.stringToJs(sys.getAdvancedProperty(AdvancedProperty.GRADE_LARGURA_COLUNA_NUMERICA));
		if (total != null && total.length() > 0)
			out.println(Strings.GRIDTOTALS + com.getCode() + Strings.POS + total + Strings.CLOSS + Strings.CALL);
	}

	/**
	 * Throws when the component has no form. It merges parameters, rebuilds htmlForm and rewinds
	 * the form result set before navigating, and returns true whenever it completes.
	 */
	public boolean searchResults(Criteria criteria, boolean resetNavigationPage, boolean reloadParent) throws Exception {

		forNavigation = false;

		if (!com.hasFormReference())
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);

		request.getSession().removeAttribute(Strings.ERROR_REQUEST_ATTRIBUTES + com.getCode());

		form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());

		ResultSet formRs = null;

		// Parameters are evaluated against the parent result set rs, then retyped from the form's
		// field metadata.
		Criteria parametros = new Criteria(com.getProperty(ComponentProperty.PARAMETROS), rs, data, request);

		parametros.updateFieldsType(form);

		Iterator<String> keys;
		String key;
		if (criteria != null) {
			for (keys = criteria.getKeys(); keys.hasNext();) {
				key = keys.next();
				parametros.addItem(key, criteria.getItem(key).value, criteria.getItem(key).type);
			}
		}

		if (masterGridComponent != null && !forFilter) {
			ResultSet masterRs = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request);
			if (masterRs != null) {
				HTMLGrid masterGrid = new HTMLGrid(htmli, data, sys, masterGridComponent, rs, out);
				boolean eof = false;
				// Unless following the current row, the master goes to the first row of its page
				// and next() reads it; no row means the detail shows empty data.
				if (!masterOnCurrent) {
					masterGrid.getNavigation().gotoFirstFromPage(masterRs);
					eof = !masterRs.next();
				}

				else
					eof = !data.hasData(masterRs);
				if (eof)
					parametros.setEmptyData(true);
				else {
					// The master cursor is saved before the filter values are read and restored
					// afterwards, so the master grid's position is unchanged.
					int row = masterRs.getRow();

					Criteria gridFilter = new Criteria(masterGridFilter, masterRs);
					for (keys = gridFilter.getKeys(); keys.hasNext();) {
						key = keys.next();
						parametros.addItem(key, gridFilter.getItem(key).value);
					}
					masterRs.absolute(row);
				}
				filteredByMaster = true;
			}
		}

		// When the form's enter-as-search property matches Strings.EMPTY, a full render starts
		// with empty data; partial redraws keep their data.
		if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase(Strings.EMPTY))
			if (!forInner)
				parametros.setEmptyData(true);

		htmlForm = new HTMLForm(htmli, sys, com.getProperty(ComponentProperty.CODIGO_FORM), data, out, parametros, false, true, !data.isInInsert(rs), request);
		htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);

		formRs = data.getFormResultSet(form.getCodeStr(), request);
		
		// While the parent is inserting, a parameterised grid caches its changes instead of
		// writing them.
		if(data.isInInsert(rs) && hasParams)
			((CachedResultSet)formRs).setDoCache(true);
			
		formRs.beforeFirst();

		navigateResults(Strings.EMPTY, resetNavigationPage, reloadParent);

		return true;
	}

	/**
	 * Each enabled flag sent is the negation of the matching navigation query.
	 */
	private void checkNavigation() {
		out.println(Strings.NAVBEGINENABLED + com.getCode() + Strings.NAVENABLED + !nav.first() + Strings.NAVPVOENABLED + !nav.previous() + Strings.NAVNENABLED + !nav.next() + Strings.NAVLENABLED + !nav.last()
				+ Strings.NAVENDENABLED + Strings.CALL);
	}

	/**
	 * Deletes rowNo, then redraws the page, restores the cursor row and refreshes dependents
	 * before removing the row on the client.
	 */
	public void delete(int rowNo) throws Exception {

		getCreationForm();

		absolute(htmlForm, rowNo);

		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();

		int row = htmlForm.getResultSet().getRow();
		refreshPage();
		if (row > 0)
			htmlForm.getResultSet().absolute(row);
		refreshDependentsGrid(true);
		out.println(Strings.REMOVEROWGRID + com.getCode() + Strings.CALL);

	}

	/**
	 * Reads showColumns, so selectColumns must have run first; an empty list accepts every allowed
	 * element.
	 */
	private boolean nonEditableGridElem(HTMLElement element) {
		String name = Strings.EMPTY;
		for (String conname : element.getComponent().getFields())
			if (name.length() > 0)
				name = name.concat(Strings.CONDCOLORCOLUMNS).concat(conname);
			else
				name = conname;

		return (ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && (showColumns.size() == 0 || showColumns.contains(name)));
	}

	/**
	 * Registers the scroll, resize, click, row-down and page events as rule calls, then the focus
	 * and blur handlers.
	 */
	private void designGridEvents() throws Exception {
		designGridEvent(Strings.EVENTSCROLLRULEGDIN, Strings.EMPTY);
		designGridEvent(Strings.EVENTRESIZEEFRIGDIN, Strings.EMPTY);
		designGridEvent(Strings.EVENTCLICKRULEGDIN, Strings.EMPTY);

		designGridEvent(Strings.EVENTSROWDOWNRULEGDIN, Strings.EMPTY);
		designGridEvent(Strings.EVENTPAGEUPRULEGDIN, Strings.EMPTY);
		designGridEvent(Strings.EVENTPAGEDOWNRULEGDIN, Strings.EMPTY);
		processEvents(Strings.ONFOCUSJS, onFocus2);
		processEvents(Strings.ONBLURJS, onBlur2);
		doJsEvent(Strings.FOCUSRULEEVENTGDIN, onFocus2);
		doJsEvent(Strings.BLURRULEEVENTGDIN, onBlur2);
	}

	/**
	 * Allowed components other than buttons and images.
	 */
	public static boolean isCommandAllowed(HTMLElement element) {
		return isAllowed(element) &&
			!(element instanceof HTMLButton) &&
			!(element instanceof HTMLImage);
	}

	public void gridEdit(int rowNo) throws Exception {
		gridEdit(rowNo, true);
	}

	/**
	 * Starts a render: it resets the per-render buffers and emits the header arrays for titles,
	 * widths and component codes. It also grows tw and th from the shown elements.
	 */
	@Override
	public void showResultsTop() throws Exception {
		selectColumns();
		boolean first = false;

		gridValues = new LinkedHashMap<String, List<Variant>>();
		showFormColumns = new ArrayList<>();

		scriptPrimayKeys = new StringBuilder();
		scriptPrimayKeys.append(Strings.SCRIPTINITPRIMARYKEYS).append(com.getCode()).append(Strings.CALL);

		scriptQueryValues = new StringBuilder();
		scriptQueryValues.append(Strings.SCRIPTINITQUERYVALUES).append(com.getCode()).append(Strings.CALL);

		StringBuilder rs = new StringBuilder();
		rs.append(Strings.SHOWGRIDRESULTS1).append(com.getCode()).append(Strings.SHOWGRIDRESULTSROWS1);

		StringBuilder tamanho = new StringBuilder();
		tamanho.append(Strings.SHOWGRIDRESULTS2).append(com.getCode()).append(Strings.SHOWGRIDRESULTSROWS2);

		StringBuilder NCABU = new StringBuilder();
		NCABU.append(Strings.SHOWGRIDRESULTS3).append(com.getCode()).append(Strings.SHOWGRIDRESULTSROWS3);
		row = Strings.EMPTY;

		String value;
		String name;
		for (HTMLElement element : formElements) {
			name = Strings.EMPTY;
			for (String conname : element.getComponent().getFields())
				if (name.length() > 0)
					name = name.concat(Strings.CONDCOLORCOLUMNS).concat(conname);
				else
					name = conname;

			if (name == null || name.trim().length() == 0)
				name = element.getComponent().getProperty(ComponentProperty.DESCRICAO);

			if (name != null && name.trim().length() > 0)
				gridValues.put(name, new LinkedList<Variant>());

			if (gridElements.contains(element)) {
				if (showElement(element)) {
					// A wider element sets tw to its grid width plus 52; for example, a grid width
					// of 248 gives 300. Each shown element adds its height plus 15 to th, so two
					// shown elements of heights 20 and 30 take th from 75 to 155.
					if (element.getWidth() > tw)
						tw = element.getGridWidth() + 22 + 15 + 15;
					th += element.getHeight() + 15;
				}
				if (showElement(element)) {
					name = Strings.EMPTY;
					for (String conname : element.getComponent().getFields())
						if (name.length() > 0)
							name = name.concat(Strings.CONDCOLORCOLUMNS).concat(conname);
						else
							name = conname;

					if (name == null || name.trim().length() == 0)
						name = element.getComponent().getProperty(ComponentProperty.DESCRICAO);

					showFormColumns.add(name);

					columns++;

					if (first) {
						rs.append(Strings.NEWCOLUMN);
						tamanho.append(Strings.NEWCOLUMN);
						NCABU.append(Strings.NEWCOLUMN);
						row += Strings.NEWCOLUMN;
					}
					first = true;
					value = Functions.stringToJs(Functions.translate(element.getComponent().getProperty(ComponentProperty.DESCRICAO), com.getForm(), form.getSystem().getApplicationResources()), true);
					rs.append(Strings.VETOR_SY).append(value).append(Strings.VETOR_EX);
					tamanho.append(element.getGridWidth());
					NCABU.append(element.getComponent().getCodeStr());
					row += element.getComponent().getCode() + Strings.NEWCOLUMN;

				}
			}
		}
		rs.append(Strings.END_1);
		tamanho.append(Strings.END_2);
		NCABU.append(Strings.END_3);
		
		row+=Strings.END_4;

		this.out.println(rs);
		out.println(tamanho);
		out.println(NCABU);

		out.println(Strings.SETGRIDHIDDENKEY + com.getCode() + Strings.POS + htmlForm.getResultSet().getRow() + Strings.CALL);
		out.println(Strings.WFRSETONLOAD + com.getCode() + Strings.CALL);

	}

	/**
	 * rowNo -1 means no specific row. The first edit of a session saves the current row so
	 * navigateResults can return to it. Shown columns get editors and the rest get hidden inputs,
	 * and every element's code goes into the set-values call.
	 */
	public void gridEdit(int rowNo, boolean edit) throws Exception {

		getCreationForm();
		if (rowNo != -1 && request.getSession().getAttribute(Strings.GRIDPREVROW + com.getCode()) == null)
			request.getSession().setAttribute(Strings.GRIDPREVROW + com.getCode(), htmlForm.getResultSet().getRow());

		if (edit)
			htmlForm.edit();

		absolute(htmlForm, rowNo);

		StringBuffer sb = new StringBuffer();

		selectColumns();

		HTMLElement element;
		sb.append(Strings.GRIDSETVALUES + com.getCode() + Strings.SRVALUESSEPARATOR);
		boolean first = true;

		for (Iterator<HTMLElement> it = htmlForm.getElements().iterator(); it.hasNext();) {
			element = it.next();

			if (gridElements.contains(element) && showElement(element)) {

				element.designJs(false);
				element.handleComponentDependence();
			} else
				element.getHiddenElement().designJs(false);

			if (!first)
				sb.append(Strings.SRSEPARATOR);

			sb.append(Strings.SETSRVALUE).append(element.getComponent().getCodeStr());
			first = false;

		}
		sb.append(Strings.CALL);

		out.println(sb.toString());
	}

	/**
	 * Cached, unapplied changes are discarded and the form result set is closed so it reloads next
	 * time.
	 */
	@Override
	public void end() throws Exception {
		this.getCreationForm();

		boolean mu = false;

		CachedResultSet rs = htmlForm.getResultSet();
		if (rs != null && rs.isCached()) {
			rs.cleanCachedUpdates();
			mu = true;
		}

		htmlForm.end();

		if (mu)
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);

	}

	public List<HTMLElement> getSelectedElements() throws Exception {
		selectColumns();
		List<HTMLElement> elements2 = new ArrayList<>(gridElements.size());

		for (HTMLElement element : gridElements) {
			if (showElement(element))
				elements2.add((element));
		}

		return elements2;
	}

	/**
	 * reloadParent forces partial mode writing through an InnerPrintWriter. Only a full render
	 * emits the grid setup, button and event scripts. Any previous row saved by gridEdit is
	 * restored and cleared before paging.
	 */
	@Override
	public void navigateResults(String filter, boolean resetNavigationPage, boolean reloadParent) throws Exception {
		if (reloadParent) {
			forInner = true;
			setPrintWriter(new InnerPrintWriter(this.out));
		}

		getCreationForm();
 
		if (!forInner) {
			StringBuilder s = new StringBuilder();

			htmlForm.addFormLoadInformations();
			
			s.append(Strings.WRITEOUTENTER).append(com.getCode()).append(Strings.COMMA).append(getClass().getSimpleName()).append(Strings.COMMA);
			s.append(sys.getCode()).append(Strings.COMMA);
			s.append(com.getForm().getCode()).append(Strings.COMMA);
			s.append(com.getCode()).append(Strings.COMMA);
			s.append(getX()).append(Strings.COMMA);
			s.append(getY()).append(Strings.COMMA);
			s.append(getWidth()).append(Strings.COMMA);
			s.append(getHeight()).append(Strings.COMMA);
			s.append(form.getCode());
			s.append(Strings.WTFC);

			out.println(s);
			out.println(Strings.INITGRID + com.getCode() + Strings.POS + pagingSize + Strings.CALL);
			out.println(Strings.GRIDFORMGUID + com.getCode() + Strings.POS + form.getGuid() + Strings.CALL);
			out.println(Strings.INITGRIDFCONTEUDO + com.getCode() + Strings.POS + form.getWidth() + Strings.CALL);
			out.println(Strings.INITGRIDFCONTEUDOALTURA + com.getCode() + Strings.POS + form.getHeight() + Strings.CALL);
			out.println(Strings.GRIDEDITABLE + com.getCode() + Strings.POS + (com.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase(Strings.EMPTY) == 0) + Strings.CALL);
			out.println(Strings.GRIDUSEPLUGIN + com.getCode() + Strings.POS + (com.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase(Strings.EMPTY) == 0) + Strings.CALL);

			if (isReadOnly())
				out.println(Strings.GRIDREADONLY + com.getCode() + Strings.CALL);

			if (!isEnabled())
				out.println(Strings.GRIDDISABLE + com.getCode() + Strings.CALL);

			if (com.getProperty(ComponentProperty.PERMITE_ORDENACAO).equalsIgnoreCase(Strings.EMPTY))
				out.println(Strings.GRIDORD2 + com.getCode() + Strings.CALL);

			if (com.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0 && Functions.isNumeric(com.getProperty(ComponentProperty.ALTURA_LINHA)))
				out.println(Strings.GRIDALTURALINHA + com.getCode() + Strings.POS + com.getProperty(ComponentProperty.ALTURA_LINHA) + Strings.CALL);

			if (com.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0 && Functions.isNumeric(com.getProperty(ComponentProperty.LARGURA_CABECALHO)))
				out.println(Strings.GRIDLARGURACABACALHO + com.getCode() + Strings.POS + com.getProperty(ComponentProperty.LARGURA_CABECALHO) + Strings.CALL);

			if (com.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase(Strings.E))
				out.println(Strings.GRIDAUTOWIDTH + com.getCode() + Strings.CALL);

			if (masterGridComponent != null) {

				out.println(Strings.GRIDMASTER + com.getCode() + Strings.POS + masterGridComponent.getName() + Strings.CALL);
				out.println(Strings.GRIDFILTER + com.getCode() + Strings.POS + masterGridFilter + Strings.CALL);

			}

			out.print(Strings.SETGRIDHBUTTONS + com.getCode() + Strings.POS);
			// Each button flag is 1 when the user's form permission and the form's image setting
			// allow it, or always 1 under PERMISSION access; otherwise it is -1.
			out.print(getFormPermission().getInclude() && form.getIMGInclude() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(Strings.COMMA);

			out.print(!getFormPermission().getReadOnly() && form.getIMGAlter() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(Strings.COMMA);

			out.print(getFormPermission().getDelete() && form.getIMGDelete() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1);
			out.print(Strings.COMMA);

			out.print(form.getIMGUpdate() ? 1 : -1);
			out.println(Strings.CLOSS + Strings.CALL);

			out.print(Strings.SETGRIDHBUTTONSISEDITING + com.getCode() + Strings.POS);
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(Strings.COMMA);
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(Strings.CLOSS + Strings.CALL);

			out.print(Strings.SETGRIDHBUTTONSISNOTEDITING + com.getCode() + Strings.POS);
			out.print(form.getIMGSave() ? 1 : -1);
			out.print(Strings.COMMA);
			out.print(form.getIMGCancel() ? 1 : -1);
			out.println(Strings.CLOSS + Strings.CALL);

			designGridEvents();

		}

		if (request.getSession().getAttribute(Strings.GRIDPREVROW + com.getCode()) != null) {
			htmlForm.absolute((Integer) request.getSession().getAttribute(Strings.GRIDPREVROW + com.getCode()));
			request.getSession().removeAttribute(Strings.GRIDPREVROW + com.getCode());
		}

		nav.navigateResults(com.getProperty(ComponentProperty.CODIGO_FORM), filter, 1, request);

		// Errors from the form and the grid columns are gathered into this element's error list.
		this.errors.addAll(form.getErrors());

		for (HTMLElement eleme : gridElements)
			this.errors.addAll(eleme.getErrors());

		if (forNavigation)
			refreshDependentsGrid(false);
	}

	/**
	 * An element is shown when it is grid-visible and visible, and it passes the column test for
	 * the grid's editable mode.
	 */
	private boolean showElement(HTMLElement element) {
		boolean retorno = element.getGridShow() && element.isVisible();

		if (this.editable)
			return retorno && editableGridElem(element);
		else
			return retorno && nonEditableGridElem(element);
	}

	public boolean isEditable() {
		return this.editable;
	}
	
	/**
	 * Leaves include mode and writes cached changes through the data connection. commit, refresh,
	 * rowNo and parentForm do not affect it.
	 */
	@Override
	public void post(boolean commit, boolean refresh, int rowNo, WFRForm parentForm) throws Exception {
		this.includeMode = false;
		this.getCreationForm();
		
		CachedResultSet rs = htmlForm.getResultSet();
		if (rs != null && rs.isCached()) 
			rs.applyCachedUpdates(data.connection(), out);
	}

}
