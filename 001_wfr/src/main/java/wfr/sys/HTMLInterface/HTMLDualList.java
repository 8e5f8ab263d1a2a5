/*
 * Renders a two-list selection component and writes back what the user moved between the lists.
 * getMap runs the principal and selected SQL into ordered key-to-text maps. The construction code
 * drops from the principal map every key the selected map holds, then writes both through
 * getValue. On post, setFieldsAndValues fills the shared fieldsList, valuesList and typesList from
 * the selected-side parameters, and delete and include then bind those lists ahead of each
 * submitted key. setFieldsAndValues must run before delete or include in the same request, or they
 * bind stale or empty lists.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import oracle.sql.DATE;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Adds to the HTMLElement base the two-sided list data, per-side fonts, add/remove event lists and
 * the database writes for moved items.
 */
public class HTMLDualList extends HTMLElement
{
	private static final long serialVersionUID = -8580739982870645581L;

	private static Logger logger = Logger.getLogger(HTMLDualList.class);
	
	// eventos
	protected List<String> onBeforeAddItem;
	/**
	 * Each event list starts empty in the constructor, is filled by processEvents(String, List)
	 * and is then handed to doJsEvent.
	 */
	protected List<String> onBeforeAddAll;
	protected List<String> onAfterAddItem;
	protected List<String> onAfterAddAll;
	protected List<String> onBeforeRemItem;
	protected List<String> onBeforeRemAll;
	protected List<String> onAfterRemItem;
	protected List<String> onAfterRemAll;

	/**
	 * Null means no decoration output for that side; the constructor also resets a font to null
	 * when it matches the fixed comparison set.
	 */
	protected WFRAppearance.WFRFont fontSelecionados;
	protected WFRAppearance.WFRFont fontPrincipal;

	/**
	 * Index-aligned with valuesList and typesList: entry i holds a column name, its bound value
	 * and its java.sql.Types code, used by include and delete at parameter position i+1.
	 */
	private ArrayList<String> fieldsList;
	private ArrayList<Object> valuesList;
	private ArrayList<Integer> typesList;
	/**
	 * True when the matching parameters property is non-empty; getMap then reads rows through
	 * data.search with master-detail criteria instead of the data source connection.
	 */
	private boolean hasParamsLEFT;
	private boolean hasParamsRIGHT;
	
	/**
	 * Side markers passed to getMap, getFontDescription and setDecorationDescription; getMap
	 * compares them with == rather than equals.
	 */
	private static final String LEFT  = "";
	private static final String RIGHT = "";

	/**
	 * Throws from the base constructor or from property and font lookups; the field lists are
	 * created here, so no method below sees them null.
	 */
	public HTMLDualList(HTMLInterface htmlInterface, WFRData wfrData, WFRSystem wfrSystem, WFRComponent wfrComponent, ResultSet resultSet, PrintWriter out) throws Exception
	{
		super(htmlInterface, wfrData, wfrSystem, wfrComponent, resultSet, out);

		// Only the length is tested, so any non-empty parameter text switches that side to
		// form-driven loading.
		this.hasParamsLEFT  = wfrComponent.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0;
		this.hasParamsRIGHT = wfrComponent.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0;
		
		// inicia componentes
		this.onBeforeAddItem = new ArrayList<String>();
		this.onBeforeAddAll  = new ArrayList<String>();

		this.onAfterAddItem = new ArrayList<String>();
		this.onAfterAddAll  = new ArrayList<String>();

		this.onBeforeRemItem = new ArrayList<String>();
		this.onBeforeRemAll  = new ArrayList<String>();

		this.onAfterRemItem = new ArrayList<String>();
		this.onAfterRemAll  = new ArrayList<String>();

		this.fieldsList = new ArrayList<String>();
		this.valuesList = new ArrayList<Object>();
		this.typesList  = new ArrayList<Integer>();

		// The font is discarded when every style flag is false, the color is empty and font and
		// size equal fixed values, so setDecorationDescription prints nothing for it.
		this.fontPrincipal = WFRAppearance.getFont(wfrComponent.getProperty(ComponentProperty.FONTE_DESCRICAO_PRINCIPAL));
		if (this.fontPrincipal != null)
		{
			if (this.fontPrincipal.FONT.length() > 0 && this.fontPrincipal.FONT.equals(a.a("")) && 
				this.fontPrincipal.SIZE.length() > 0 && this.fontPrincipal.SIZE.equals(a.a("")) && 
				this.fontPrincipal.COLOR != null && this.fontPrincipal.COLOR.length() == 0 && 
			   !this.fontPrincipal.BOLD && !this.fontPrincipal.ITALIC && !this.fontPrincipal.STRIKEOUT && !this.fontPrincipal.UNDERLINE)
			{
				this.fontPrincipal = null;
			}
		}

		// Same reset rule as the principal font, applied to the selected-list font.
		this.fontSelecionados = WFRAppearance.getFont(wfrComponent.getProperty(ComponentProperty.FONTE_DESCRICAO_SELECIONADOS));
		if (this.fontSelecionados != null)
		{
			if (this.fontSelecionados.FONT.length() > 0 && this.fontSelecionados.FONT.equals(a.a("")) && 
				this.fontSelecionados.SIZE.length() > 0 && this.fontSelecionados.SIZE.equals(a.a("")) && 
				this.fontSelecionados.COLOR != null     && this.fontSelecionados.COLOR.length() == 0 && 
			   !this.fontSelecionados.BOLD && !this.fontSelecionados.ITALIC && !this.fontSelecionados.STRIKEOUT && !this.fontSelecionados.UNDERLINE)
			{
				this.fontSelecionados = null;
			}			
		}
	}

	/**
	 * Copies the actions registered under the given name into the list; a null lookup leaves the
	 * list unchanged.
	 */
	@Override
	protected void processEvents(String action, List<String> vector) throws Exception
	{
		List<String> events = this.action.getAction(action);
		if (events != null) vector.addAll(events);		
	}
	
	/**
	 * Must fill the lists before the doJsEvent calls below read them; onDblClick is the base-class
	 * list and is filled but not passed to doJsEvent here.
	 */
	@Override
	public void processEvents() throws Exception
	{
		processEvents(a.a(""), onBeforeAddItem);
		processEvents(a.a(""), onBeforeAddAll);
		processEvents(a.a(""), onBeforeRemItem);
		processEvents(a.a(""), onBeforeRemAll);
		processEvents(a.a(""), onDblClick);
		processEvents(a.a(""), onAfterAddItem);
		processEvents(a.a(""), onAfterAddAll);
		processEvents(a.a(""), onAfterRemItem);
		processEvents(a.a(""), onAfterRemAll);

		// Runs on each call of processEvents; innerHTML calls it every time it renders, and the
		// lists are never cleared, so a second call on the same object appends the same actions
		// again.
		doJsEvent(a.a(""), onBeforeAddItem);
		doJsEvent(a.a(""), onBeforeAddAll);
		doJsEvent(a.a(""), onAfterAddItem);
		doJsEvent(a.a(""), onAfterAddAll);
		doJsEvent(a.a(""), onBeforeRemItem);
		doJsEvent(a.a(""), onBeforeRemAll);
		doJsEvent(a.a(""), onAfterRemItem);
		doJsEvent(a.a(""), onAfterRemAll);
	}

	/**
	 * Prints one constructor-style line with identity, geometry, escaped captions, both list
	 * contents and five lowercased flag properties, then one decoration line per side that has a
	 * font.
	 */
	@Override
	public void designJsObject() throws Exception
	{
		StringBuilder temp = new StringBuilder();
		temp.append(a.a("")).append(getComponent().getCode()).append(a.a(""))
		    .append(this.getClass().getSimpleName()).append(a.a(""));
		temp.append(getComponent().getForm().getSystem().getCode()).append(a.a(""));
		temp.append(getComponent().getForm().getCode()).append(a.a(""));
		temp.append(getComponent().getCode()).append(a.a(""));
		temp.append(getX()).append(a.a(""));
		temp.append(getY()).append(a.a(""));
		temp.append(getWidth()).append(a.a(""));
		temp.append(getHeight()).append(a.a(""));
		temp.append(Functions.stringToJs(getComponent().getDescriptionPrincipal())).append(a.a(""));
		temp.append(Functions.stringToJs(getComponent().getDescriptionSelecionados())).append(a.a(""));

		// Both SQL texts have their parameters resolved against the current record and request
		// before getMap runs them.
		PreparedSQL sqlPrincipal = data.parseParams(getComponent().getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
		PreparedSQL sqlSelecionados = data.parseParams(getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
		
		Map<String, String> mapSourceList = new LinkedHashMap<String, String>();
		mapSourceList = getMap(sqlPrincipal, hasParamsLEFT, LEFT);

		Map<String, String> mapTargetList = new LinkedHashMap<String, String>();
		mapTargetList = getMap(sqlSelecionados, hasParamsRIGHT, RIGHT);

		// Set difference by key: a source of keys {1,2,3} and a target of {2} leave the source
		// with {1,3}, so an item never shows in both lists.
		Object []keysTarget = mapTargetList.keySet().toArray();

		// Fazendo a diferença entre conjuntos
		for (int i=0; i<keysTarget.length; i++)
			if (mapSourceList.containsKey(keysTarget[i].toString()))
				mapSourceList.remove(keysTarget[i].toString());
		
		// Both maps pass through getValue, so key and value text reaches the output only after
		// Functions.stringToJs.
		temp.append(getValue(mapSourceList)).append(a.a(""));
		temp.append(getValue(mapTargetList)).append(a.a(""));
		// Lowercased, so property values such as TRUE or True reach the output in one form.
		temp.append(getComponent().getProperty(ComponentProperty.DUPLO_CLICAR).toLowerCase()).append(a.a(""));
		temp.append(getComponent().getProperty(ComponentProperty.ADICIONAR_ITEM).toLowerCase()).append(a.a(""));
		temp.append(getComponent().getProperty(ComponentProperty.ADICIONAR_TODOS).toLowerCase()).append(a.a(""));
		temp.append(getComponent().getProperty(ComponentProperty.REMOVER_ITEM).toLowerCase()).append(a.a(""));
		temp.append(getComponent().getProperty(ComponentProperty.REMOVER_TODOS).toLowerCase());
		temp.append(a.a(""));
		out.println(temp);
		
		// - formatação
		setDecorationDescription(LEFT);
		setDecorationDescription(RIGHT);
	}
	
	/**
	 * Walks the keys in insertion order, appending each key to one builder and its mapped value to
	 * the other, each escaped with Functions.stringToJs. The result places the values' builder
	 * first and the keys' builder after a joining marker.
	 */
	private String getValue(Map<String, String> map) {
			StringBuilder value = new StringBuilder();
			StringBuilder descriptions = new StringBuilder();
			StringBuilder codes        = new StringBuilder();

			Set<String> keys = map.keySet();
			descriptions.append("");
			codes.append("");
			for (String key: keys)
			{
				descriptions.append(a.a("")).append(Functions.stringToJs(key)).append(a.a(""));
				codes.append(a.a("")).append(Functions.stringToJs(map.get(key))).append(a.a(""));
			}

			// Runs only when the keys' builder grew beyond one character. Both builders are then
			// cut from the last occurrence of the given marker to their end, which trims the
			// closing text of the last entry.
			if (descriptions.length() > 1) {
				descriptions.delete(descriptions.lastIndexOf(a.a("")), descriptions.length());
				codes.delete(codes.lastIndexOf(a.a("")), codes.length());			
			}

			descriptions.append("");
			codes.append("");

			value
				.append(codes)
				.append(a.a(""))
				.append(descriptions);

		return value.toString();
	}	
	
	// obtem a fonte "principal" ou a fonte "dos selecionados"
	public WFRAppearance.WFRFont getFontDescription(String side)
	{
		// Any side not equal to LEFT gets the selected-list font.
		if (LEFT.equals(side))
			return fontPrincipal;

		// RIGHT
		return fontSelecionados;
	}
	
	/**
	 * Prints nothing when the side has no font; otherwise one line with font, size, the four style
	 * flags and color, where empty font, size or color text is replaced by an empty literal.
	 */
	protected void setDecorationDescription(String side) {
		// se a fonte de formatação foi setada ...
		if (getFontDescription(side) != null)
		{
			out.print(a.a("")+getComponent().getCode()+a.a("")+side+a.a(""));
			out.print(a.a("")+(getFontDescription(side).FONT.length() > 0 ?  getFontDescription(side).FONT : "")+a.a(""));
			out.print(a.a("")+(getFontDescription(side).SIZE.length() > 0 ?  getFontDescription(side).SIZE : "")+a.a(""));
			out.print(getFontDescription(side).BOLD+a.a(""));
			out.print(getFontDescription(side).ITALIC+a.a(""));
			out.print(getFontDescription(side).UNDERLINE+a.a(""));
			out.print(getFontDescription(side).STRIKEOUT+a.a(""));
			out.print(a.a("")+(getFontDescription(side).COLOR.length() > 0 ?  getFontDescription(side).COLOR : "")+a.a(""));
			out.println(a.a(""));
		} 
	}
	
	
	/**
	 * Rebuilds both lists the same way as designJsObject, with the same set difference, and writes
	 * them through the out field.
	 */
	@Override
	public void innerHTML(WFRPrintWriter writer, String editMode) throws Exception
	{
		// Event lists are filled again on every render, ahead of the list queries.
		processEvents();
		PreparedSQL sqlPrincipal = data.parseParams(getComponent().getProperty(ComponentProperty.SQL_PRINCIPAL), rs, request);
		Map<String, String> mapSourceList = new LinkedHashMap<String, String>();
		mapSourceList = getMap(sqlPrincipal, hasParamsLEFT, LEFT);

		PreparedSQL sqlSelecionados = data.parseParams(getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS), rs, request);
		Map<String, String> mapTargetList = new LinkedHashMap<String, String>();
		mapTargetList = getMap(sqlSelecionados, hasParamsRIGHT, RIGHT);

		Object []keysTarget = mapTargetList.keySet().toArray();

		// Fazendo a diferença entre conjuntos
		for (int i=0; i<keysTarget.length; i++)
			if (mapSourceList.containsKey(keysTarget[i].toString()))
				mapSourceList.remove(keysTarget[i].toString());
		
		StringBuilder temp = new StringBuilder();
		temp.append(a.a("")).append(getComponent().getCode()).append(a.a(""));
		temp.append(a.a(""));
		temp.append(a.a(""));
		temp.append(a.a("")).append(getValue(mapSourceList)).append(a.a(""));
		temp.append(a.a("")).append(getValue(mapTargetList)).append(a.a(""));
		
		out.println(temp.toString());
	}	
	
	/**
	 * Reads the key and display columns for the side and returns key → masked display text in row
	 * order. A repeated key keeps its first position but takes the later text. On any exception
	 * the error is added to errors and logged, and the rows read so far are returned.
	 */
	private Map<String, String> getMap(PreparedSQL sql, boolean hasParams, String side) throws Exception
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		ResultSet rs2 = null;
		Criteria criteria = null;
		String keyField = null;
		String listField = null;
		String paramsValue = null;
				
		try
		{			
			// Reference comparison: only the LEFT constant instance selects the principal
			// properties; any other string takes the selected-side properties.
			if (side == LEFT)
			{
				keyField        = getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_PRINCIPAL);
				listField       = getComponent().getProperty(ComponentProperty.CAMPO_LISTA_PRINCIPAL);
				paramsValue     = getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
			}			
			else // RIGHT: conjunto de dados da lista selecionada
			{
				keyField        = getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS);
				listField       = getComponent().getProperty(ComponentProperty.CAMPO_LISTA_SELECIONADOS);
				paramsValue     = getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			}
				
			// a fonte das informações é o formulário	
			if (hasParams)
			{
				// Parameters are turned into master-detail criteria joined with AND and applied to
				// the SQL against the current record.
				criteria = data.parseMasterDetail(rs, paramsValue, request);			
				rs2 = data.search(rs, sql, criteria, "AND", false);
				// first() moves to the first row and reads it here, so the loop below, which
				// starts with next(), resumes at row two and does not read row one twice.
				if (rs2.first())
				{ 
					int keyIdx = getColumnIdx(rs2, keyField);
					WFRDataType wfrCompI = WFRDataType.getDataType("", sys);
					wfrCompI.setSQLType(keyIdx, rs2, sys);

					String key = wfrCompI.getMaskedValue(rs2.getString(keyIdx));

					int listIdx = getColumnIdx(rs2, listField);
					WFRDataType wfrCompM = WFRDataType.getDataType("", sys);
					wfrCompM.setSQLType(getColumnIdx(rs2, listField), rs2, sys);

					String list = wfrCompM.getMaskedValue(rs2.getString(listIdx));
							
					// Both key and text pass through a data type set from the column's SQL type,
					// so the map holds masked text rather than raw column values.
					map.put(key, list);
				}
			}
			else // BD
				rs2 = data.connection(getComponent().getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
				
			// In the data-source branch the cursor starts before the first row, so next() reads
			// every row.
			while (rs2.next())
			{
				int keyIdx = getColumnIdx(rs2, keyField);
				WFRDataType wfrCompI = WFRDataType.getDataType("", sys);
				wfrCompI.setSQLType(keyIdx, rs2, sys);
				
				String key = wfrCompI.getMaskedValue(rs2.getString(keyIdx));

				int listIdx = getColumnIdx(rs2, listField);
				WFRDataType wfrCompM = WFRDataType.getDataType("", sys);
				wfrCompM.setSQLType(getColumnIdx(rs2, listField), rs2, sys);

				String list = wfrCompM.getMaskedValue(rs2.getString(listIdx));

				map.put(key, list);
			}
		}
		catch (Exception e)
		{
			// Errors are collected instead of thrown, so a failing query yields an empty or
			// partial list and the page still renders.
			errors.add(Functions.formatHTMLError(e, getComponent(), getComponent().getForm()));
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
		finally {
			// Runs on success and failure, after the map is filled, so the cursor is closed before
			// return.
			DBConnection.close(rs2);
		}

		return map;
	}
	
	/**
	 * Builds one statement over the main table of the SQL, naming each fieldsList column and then
	 * the selected key field. It binds valuesList at positions 1..n and each submitted key at n+1,
	 * once per key. Exceptions propagate after the finally closes both resources.
	 */
	public void include(String sql, String value) throws Exception {
		// Set before any database work, so it is already true if the insert fails.
		includeMode = true;
		
		PreparedStatement ps = null;
		ResultSet rs2 = null;
		try
		{
			DBConnection connection = data.connection(getComponent().getProperty(ComponentProperty.FONTEDEDADOS));
			
			StringBuilder fields = new StringBuilder();
			fields.append(a.a(""))
			      .append(WFRData.getMainTable(sql))
			      .append(a.a(""));

			// Column names are joined only when fieldsList has entries; with none, the key field
			// is the only named column.
			if (fieldsList.size() > 0)
			{
				fields.append(fieldsList.get(0));

				for (int i=1; i<fieldsList.size(); i++)
					fields.append(a.a("")).append(fieldsList.get(i));

				fields.append(a.a(""));
			}

			fields.append(getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS))
			      .append(a.a(""))
			      .append(a.a(""));

			// One fragment is appended per bound value, so the statement has as many slots as
			// valuesList plus the key.
			if (valuesList.size() > 0)
				for (int i=0; i<valuesList.size(); i++)
					fields.append(a.a(""));

			fields.append(a.a(""));
			ps = connection.getPreparedStatement(fields.toString());

			// Metadata of the selected SQL supplies the key column's type, so the submitted text
			// is bound with the matching setter.
			rs2 = connection.getResultSet4Metadata(getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS));
			for (int i=0; i<valuesList.size(); i++)
				setStatementValue(ps, i+1, valuesList.get(i), typesList.get(i));

			// Example: two parameter values fill positions 1 and 2, and every key goes to position
			// 3.
			int i = valuesList.size()+1;
			int type = getColumnType(rs2, getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));

			String []valores = value.split(a.a(""));
			for (int k=0; k<valores.length; k++)
			{
				this.setStatementValue(ps, i, valores[k], type);
				// The parameter values stay bound across iterations; only the key slot changes
				// before each executeUpdate, giving one row per split piece.
				ps.executeUpdate();
			}
		}
		finally
		{
			DBConnection.close(rs2);
			DBConnection.close(ps);
		}
	}	
	
	/**
	 * Mirror of include: one statement over the main table with each fieldsList column and the key
	 * field in the condition, run once per split key with the parameter values bound at positions
	 * 1..n.
	 */
	public void delete(String sql, String values) throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs2 = null;

		try
		{
			DBConnection connection = data.connection(getComponent().getProperty(ComponentProperty.FONTEDEDADOS));
			StringBuilder fields = new StringBuilder();
			fields.append(a.a(""))
			      .append(WFRData.getMainTable(sql))
			      .append(a.a(""));

			if (fieldsList.size() > 0)
			{
				fields.append(fieldsList.get(0)).append(a.a(""));

				for (int i=1; i<fieldsList.size(); i++)
					fields.append(a.a(""))
						  .append(fieldsList.get(i))
						  .append(a.a(""));

				fields.append(a.a(""));
			}

			fields.append(getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS))
			      .append(a.a(""));

			// The placeholders must follow fieldsList order and then the key, matching the bind
			// positions below.
			ps = connection.getPreparedStatement(fields.toString());

			rs2 = connection.getResultSet4Metadata(getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS));
			for (int i=0; i<valuesList.size(); i++)
				setStatementValue(ps, i+1, valuesList.get(i), typesList.get(i));

			int i = valuesList.size()+1;
			int type = getColumnType(rs2, getComponent().getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			// Each split piece is bound at position n+1 and executed on its own, so one call can
			// affect several rows.
			for (String value: values.split(a.a("")))
			{
				this.setStatementValue(ps, i, value, type);
				ps.executeUpdate();
			}
		}
		finally {
			DBConnection.close(rs2);
			DBConnection.close(ps);
		}
	}	
	
	/**
	 * Only the two SQL properties are resolved; any other property returns null.
	 */
	public PreparedSQL getPreparedSQL(ComponentProperty field) throws Exception
	{
		switch (field)
		{
			case SQL_PRINCIPAL:
			case SQL_SELECIONADOS:
				return data.parseParams(getComponent().getProperty(field), rs, request);
		}

		return null;
	}
	
	
	/**
	 * Returns an empty string instead of null for properties getPreparedSQL does not handle.
	 */
	public String getSQL(ComponentProperty field) throws Exception
	{
		PreparedSQL psql = getPreparedSQL(field);
		if (psql != null)
			return psql.getSQL();

		return "";
	}	
	
	/**
	 * Picks the JDBC setter from the java.sql.Types code and parses value.toString(), so a null
	 * value throws NullPointerException and text that does not parse throws NumberFormatException.
	 */
	public void setStatementValue(PreparedStatement ps, int position, Object value, int javaSQLType) throws SQLException  {
		switch (javaSQLType)
		{
			case Types.CHAR:
				ps.setString(position, value.toString());
				break;
			case Types.VARCHAR:
				ps.setString(position, value.toString());
				break;
			case Types.NUMERIC: 
				// NUMERIC goes through BigDecimal, which keeps the exact decimal digits of the
				// text.
				ps.setBigDecimal(position, new BigDecimal(value.toString()));
				break;
			case Types.BOOLEAN:
				ps.setBoolean(position, Boolean.valueOf(value.toString()));
				break;
			case Types.INTEGER:
			case Types.BIGINT:
				// BIGINT shares the int path, so its text must fit the int range for parseInt.
				ps.setInt(position, Integer.parseInt(value.toString()));
				break;
			case Types.DOUBLE:      
				ps.setDouble(position, Double.parseDouble(value.toString()));
				break;
			case Types.FLOAT:       
				ps.setFloat(position, Float.parseFloat(value.toString()));
				break;
			case Types.DATE:             
				// The text's bytes are passed to oracle.sql.DATE.toDate to get the date that is
				// bound.
				ps.setDate(position, DATE.toDate(value.toString().getBytes()));
				break;
			case Types.TIMESTAMP: 
				// Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...],
				// otherwise it throws IllegalArgumentException.
				ps.setTimestamp(position, Timestamp.valueOf(value.toString()));
				break;
			default:
				ps.setString(position, value.toString());
				break;
		}
	}	
	
	/**
	 * Returns the request value posted for the form component named in the expression, or null
	 * when the pattern does not match or the form has no such component.
	 */
	private String getColumnValueFromComponent(String expression) {
		String value = null;
		Matcher match = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(expression);
		if (match.find())
		{
			String componentName = match.group(1);

			WFRComponent wfrComponent = getComponent().getForm().getComponentByName(componentName);
			if (wfrComponent != null)
			{
				HttpServletRequest request2 = this.request;
				// Falls back to the request held by HTMLInterface.CURRENT_REQUEST when this
				// element has none.
				if (request2 == null)
					request2 = HTMLInterface.CURRENT_REQUEST.get();

				value = request2.getParameter(a.a("")+wfrComponent.getCode());
			}
		}

	return value;
	}	
	
	/**
	 * Defaults to VARCHAR; when either pattern matches, the column named before the first split
	 * marker, after its leading marker, is looked up in the metadata.
	 */
	private int getColumnTypeFromComponent(ResultSet rs, String expression) throws SQLException {
		int type = Types.VARCHAR;
		Matcher match = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(expression);
		Matcher match2 = WFRFormData.LITERAL_PATTERN.matcher(expression);
		if (match.find() || match2.find())
		{
			String campo = expression.split("")[0];
			String field = campo.substring(campo.indexOf(a.a(""))+1, campo.length());

			type = this.getColumnType(rs, field);
		}

		return type;
	}	
	
	/**
	 * Parses PARAMETROS_SELECIONADOS into parallel column names, values and types for include and
	 * delete. An empty property leaves all three lists as they were.
	 */
	public void setFieldsAndValues() throws Exception  {
		ResultSet rs2 = null;
		try
		{
			String value = getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			if (value.length() > 0 )
			{
				// Semicolons become newlines so both separators split the property into one entry
				// per parameter.
				value = value.replace(';','\n');
				List<String> list = Functions.stringToList(value, "\n");
				// fieldsList and valuesList are emptied before refilling; typesList is only
				// appended to here.
				fieldsList.clear();
				valuesList.clear();
				DBConnection connection = data.connection(getComponent().getProperty(ComponentProperty.FONTEDEDADOS));
				
				// Types for component and literal parameters come from this metadata of the
				// selected SQL.
				rs2 = connection.getResultSet4Metadata(getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS));
				
				for (String str: list)
				{
					// The column name is the first split piece of the entry, with the text up to
					// its leading marker removed.
					String field = str.split("")[0];
					field = field.substring(field.indexOf(a.a(""))+1, field.length());
					fieldsList.add(field);


					Object object = null;
					// Three sources are tried in order: a form component's posted value, a literal
					// captured by LITERAL_PATTERN, or a column of the current record named by the
					// second split piece.
					Matcher match = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(str);
					if (match.find())
					{
						object = getColumnValueFromComponent(str);
						typesList.add(getColumnTypeFromComponent(rs2, str));
					}
					else
					{
						Matcher match2 = WFRFormData.LITERAL_PATTERN.matcher(str);
						if (match2.find())
						{
							object = match2.group(1);
							typesList.add(getColumnTypeFromComponent(rs2, str));					
						}
						else
						{
							// Reads the current record rs, so that record must be positioned when
							// post runs.
							String value1 = str.split("")[1];
							object = rs.getObject(value1);
							typesList.add(getColumnType(rs, value1));
						}
					}
					// Adding one value per entry keeps valuesList index-aligned with fieldsList.
					valuesList.add(object);
				}
			}
		}
		finally{
			DBConnection.close(rs2 );
		}
	}	
	
	
	/**
	 * Loads the parameter lists, then reads two request parameters built from the component code.
	 * A non-empty first one goes to delete and a non-empty second one to include, each against the
	 * selected SQL.
	 */
	@Override
	public void post(boolean executePostAction, boolean commitTransaction, int command, WFRForm form) throws Exception
	{
		String value = getComponent().getProperty(ComponentProperty.SQL_SELECIONADOS);
		// Must precede delete and include, which bind the lists this fills.
		setFieldsAndValues();
		String inclusion = request.getParameter(a.a("") + getComponent().getCode());
		if (inclusion!= null && inclusion.length()  > 0)
			delete(value, inclusion);
		
		String delete    = request.getParameter(a.a("") + getComponent().getCode());
		if (delete != null && delete.length() > 0)
			include(value, delete);
	}
	
	
	/**
	 * Compute index of column from result set using columnName
	 * 
	 * @param rs ResultSet of SQL result
	 * @param columnName Column name for compute the index
	 * @return index of column from result set using columnName
	 * @throws SQLException
	 */
	public int getColumnIdx(ResultSet rs, String columnName) throws SQLException
	{
		// The name pass finishes before the label pass begins, so a column whose name matches wins
		// over an earlier column whose label matches; the match ignores case.
		ResultSetMetaData rsMD = rs.getMetaData();
		for (int i=1; i<=rsMD.getColumnCount(); i++)
			if (rsMD.getColumnName(i).equalsIgnoreCase(columnName))
				return i;

		for (int i=1; i<=rsMD.getColumnCount(); i++)
			if (rsMD.getColumnLabel(i).equalsIgnoreCase(columnName))
				return i;
		
		// -1 means neither name nor label matched; getColumnType hands it straight to the
		// metadata.
		return -1;
	}	
	
	/**
	 * Resolves the index with getColumnIdx and returns its java.sql.Types code from the result set
	 * metadata.
	 */
	public int getColumnType(ResultSet rs, String columnName) throws SQLException
	{
		int index = getColumnIdx(rs, columnName);

		ResultSetMetaData meta = rs.getMetaData();
		return meta.getColumnType(index);
	}	
	
	/**
	 * Reads a named column with the getter that matches the type code; BIGINT and any unlisted
	 * type fall to getString.
	 */
	public Object getResultSetFieldValue(ResultSet rs, String fieldName, int type) throws SQLException
	{
		Object value = null;

		switch (type)
		{
			case Types.CHAR:
				value = rs.getString(fieldName);
				break;
			case Types.VARCHAR:
				value = rs.getString(fieldName);
				break;
			case Types.NUMERIC: 
				// NUMERIC is read as a float, so its value has float precision.
				value = rs.getFloat(fieldName);
				break;
			case Types.BOOLEAN:
				value = rs.getBoolean(fieldName);
				break;
			case Types.INTEGER:
				// getInt returns 0 for SQL NULL, so a null INTEGER column comes back as 0, not
				// null.
				value = rs.getInt(fieldName);
				break;
			case Types.DOUBLE:      
				value = rs.getDouble(fieldName);
				break;
			case Types.FLOAT:       
				value = rs.getFloat(fieldName);
				break;
			case Types.DATE:             
				value = rs.getDate(fieldName);
				break;
			case Types.TIMESTAMP: 
				value = rs.getTimestamp(fieldName);
				break;
			default:
				value = rs.getString(fieldName);
				break;
		}

		return value;
	}	
	

}
