/*
 * Turns a Maker report definition into an input form and a list of sort fields. create() parses
 * the stored text with DFMParser, then createComponents() reads an XML parameter list held in one
 * root property. It reorders that list so each range's end parameter directly follows its start,
 * and adds one component per parameter, with paired start and end on a single row and a label
 * between them. Each component is bound to the system field for its table and column, or to a new
 * field, typed from the Maker type name. dumpSortFields() then reads another root property line by
 * line and records each distinct table and column in sort and sortList.
 */
package wfr.com;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.WFRConfig;
import wfr.util.dfm.DFMParser;

/** *
 * Implementa os relatorios do tipo Maker
 */
public class WFRMakerReport extends WFRReport {

	/**
	 * Set by create() and read by createComponents() and dumpSortFields(), both of which need a
	 * successful parse.
	 */
	private DFMParser parser = null;

	private static final String PARAMETER = "";
	private static final String TRUE = "";

  /**
   * Group 1 of each pattern must yield the base name that a range's start and end share, since
   * pairing is done by comparing these groups.
   */
  private static final Pattern BETWEEN_PATTERN_INITIAL = Pattern.compile(a.a(""));
  private static final Pattern BETWEEN_PATTERN_FINAL = Pattern.compile(a.a(""));

  
	/**
	 * Cria o relatorio
	 */
	public WFRMakerReport(WFRSystem sys, final StringBuffer f)
			throws  WFRException {
		super(sys, f);
		type = WFRReport.ReportType.MakerReport;
		// Local report support is decided once, at construction, by whether a file under the
		// configured directory exists.
		localReportSupport = new File(WFRConfig.dir() + a.a("")).exists();
	}


	/**
	 * Maps a Maker type name to a java.sql.Types code; unknown names give Types.OTHER, which
	 * createComponents() answers by retrying with the criteria string.
	 */
	private int convertFromMakerType(final String type) {
		int result = Types.OTHER;
		if (type.compareTo(a.a("")) == 0)
			result = Types.DOUBLE;
		else
			if (type.compareTo(a.a("")) == 0 || type.compareTo(a.a("")) == 0)
				result = Types.INTEGER;
			else
				if (type.compareTo(a.a("")) == 0 || type.compareTo(a.a("")) == 0)
					result = Types.DATE;
				else
					if (type.compareTo(a.a("")) == 0 || type.compareTo(a.a("")) == 0)
						result = Types.TIMESTAMP;
					else
						if (type.compareTo(a.a("")) == 0)
							result = Types.DOUBLE;
		return result;
	}

  

  /**
   * Example, with S the start and E the end of base X: [S, O, E] gives [S, E, O], and [E, O, S]
   * gives [O, S, E]. selectedParams collects each base name that was paired.
   */
  private List<Element> sortParams(final List<Element> params, final List<String> selectedParams) {
    final List<Element> result = new ArrayList<Element>(params.size());
    
    // separa os parametros intervalares
    final Map<String, Element> initIntervalParams = new HashMap<String, Element>();
    final Map<String, Element> endIntervalParams = new HashMap<String, Element>();
    
    // First pass copies every element in its original order and indexes range starts and ends by
    // base name.
    for (final Element el : params) {
      final String paramName = el.getAttributeValue(a.a(""));
      final Matcher initialMatcher = BETWEEN_PATTERN_INITIAL.matcher(paramName);
      // inicio
      if (initialMatcher.find()) {
        final String name = initialMatcher.group(1);
        initIntervalParams.put(name, el);
      // final
      } else {
        final Matcher endMatcher = BETWEEN_PATTERN_FINAL.matcher(paramName);
        if (endMatcher.find()) {
          final String name = endMatcher.group(1);
          endIntervalParams.put(name, el);
        }
      }
      result.add(el);
    }
    
    for (int i = 0; i < result.size(); i++) {
      final Element el = result.get(i);
      final String paramName = el.getAttributeValue(a.a(""));

      // parametros intervalares (inicio) (fim)
      // tem o fim e existe o inicio, retira o fim da sua posicao original (a ultima)
      final Matcher endIntervalMatcher = BETWEEN_PATTERN_FINAL.matcher(paramName);
      if (endIntervalMatcher.find()) {
        final String endIntervalName = endIntervalMatcher.group(1);
        final Element initParam = initIntervalParams.remove(endIntervalName);
        if (initParam != null) {
          // After an end has been inserted beside its start, it appears twice; lastIndexOf finds
          // the later copy, which is the original.
          final int position = result.lastIndexOf(el);
          result.remove(position);
          // When the removed element was at or before i, everything after it has shifted left, so
          // i steps back to avoid skipping one.
          if (position <= i) i--;
        }
      } 
      // tem o inicio, coloca o fim depois
      final Matcher initialIntervalMatcher = BETWEEN_PATTERN_INITIAL.matcher(paramName);
      if (initialIntervalMatcher.find()) {
        final String initialIntervalName = initialIntervalMatcher.group(1);
        final Element endParam = endIntervalParams.remove(initialIntervalName); 
        if (endParam != null) {
          result.add(i + 1, endParam);
          // A start with no end, or an end with no start, is left in place and unpaired.
          selectedParams.add(initialIntervalName);
        }
      }
    }
    
    return result;
  }
   
  
	@Override
	protected void create() throws WFRException {
		try {
			// Parse errors are wrapped in WFRException.
			parser = new DFMParser(allFile.toString());
		}
		catch (DFMParser.DFMParserException e) {
			throw new WFRException(e);
		}

		// Both steps read parser, so they run after parsing and before the definition text is
		// dropped.
		createComponents();
		dumpSortFields();

		allFile = null;
	}

	@Override
	public String getExe() {
		return a.a("");
	}

	@Override
	public String getCmd() {
		return WFRConfig.reportsExecutable(a.a(""));    	
	}
	
	@Override
  public String getServerConfiguration() {
		return a.a(""); 
	}
	
	@Override
	public boolean canDesign() {
		return true;
	}

	private void createComponents() throws  WFRException {
		Document doc = null;
		int startY = 25;

		try {
			form = new WFRDBForm(getSystem(), hashCode());
		}
		catch (Exception e) {
			throw new  WFRException(e);
		}
		form.setDescription(getName());

		getSystem().addForm(form);
		
		try {
			SAXBuilder builder = new SAXBuilder();

			// With no XML property, a default string is parsed instead; getBytes() encodes it in
			// the platform default charset.
			String strById = parser.getRoot().getProperty(a.a(""));
			if (strById == null) {
				strById = a.a("");
			}
			doc = builder.build(new ByteArrayInputStream(strById.getBytes()));
		}
		catch (Exception e) {
			throw new  WFRException(e);
		}
		Element root = doc.getRootElement();
    List<String> selectedParams = new ArrayList<String>();
    // selectedParams is filled by sortParams() before the loop, so each row can tell whether it
    // belongs to a pair.
    Iterator<Element> iterator = sortParams(root.getChildren(), selectedParams).iterator();
    while (iterator.hasNext()) {

			Element parameter = iterator.next();
			if ("".equals(parameter.getName()) == false)
				continue;
			
			String criteria = parameter.getAttributeValue(a.a(""));
			String name = parameter.getAttributeValue(a.a(""));
			// Stays -1 when there is neither a true flag child nor a type attribute.
			int type = -1;
			
			Element inEl = parameter.getChild(a.a(""));
			// Boolean.valueOf is true only for "true", ignoring case; a true flag forces a text
			// type whatever type is declared.
			if (inEl != null && Boolean.valueOf(inEl.getValue())) {
			    type = Types.VARCHAR;
			} else {
			if (parameter.getAttribute(a.a("")) != null)
			{
				type = convertFromMakerType(parameter.getAttribute(a.a("")).getValue());
				if (type == Types.OTHER)
					type = convertFromMakerType(criteria);
			}
			}
				
			
			
			String label = parameter.getChildText(a.a(""));
			String data = parameter.getChildText(a.a(""));
			// With no separator in the data text, the whole text is the table and the column stays
			// empty.
			String[] parts = data.split(a.a(""));
			String table = parts[0];
			String column = "";
			if (parts.length > 1)
				column = parts[1];
			
			boolean required = PARAMETER.equals(parameter.getChildText(a.a("")));
			boolean criterion = PARAMETER.equals(parameter.getChildText(a.a(""))) == false;
			boolean visible = "".equals(parameter.getChildText(a.a(""))) == false;
			String startingValue = parameter.getChildText(a.a(""));
			int maxSize;
			try {
				// A missing or non-numeric maximum size becomes -1, so no TAMANHO_MAXIMO is set.
				maxSize = Integer.parseInt(parameter.getChildText(a.a("")));
			} catch (Exception e) {
				maxSize = -1;
			}
			
			Map<ComponentProperty, String> componentProperties = new HashMap<ComponentProperty, String>();
			
			componentProperties.put(ComponentProperty.CAMPO, name);
			componentProperties.put(ComponentProperty.CRITERIA, name);
			// The name uses the element's position in the root's content plus one, not its place
			// in the sorted list, so reordering does not change names.
			componentProperties.put(ComponentProperty.NOME, a.a("") + String.valueOf(root.indexOf(parameter) + 1));

			
      final Matcher matcher = BETWEEN_PATTERN_INITIAL.matcher(name);
      String otherName = null;
      if (matcher.find()) {
        otherName = matcher.group(1);
      }
      boolean initFind = (otherName != null) && (selectedParams.contains(otherName));

			final Matcher endMatcher = BETWEEN_PATTERN_FINAL.matcher(name);
			otherName = null;
			if (endMatcher.find()) {
			  otherName = endMatcher.group(1);
			}
			boolean endFind = (otherName != null) && (selectedParams.contains(otherName));
			
			// A paired end shares the row of its start: y steps back the 65 added after the start,
			// and a label goes at x 135, 5 pixels lower. With the start at y 90, the end returns
			// to 90 and the label sits at 95.
			if (endFind) {
				startY -= 65;
				componentProperties.put(ComponentProperty.POSICAO_X, a.a(""));
				componentProperties.put(ComponentProperty.DESCRICAO, label);
				
        WFRComponent cmpAnd = null;
        try {
          cmpAnd = WFRComponent.getComponent(form, 'L');
        }
        catch (Exception e) {
          throw new WFRException(e);
        }
        cmpAnd.setProperty(ComponentProperty.NOME, a.a("") + String.valueOf(root.indexOf(parameter) + 1));
        cmpAnd.setProperty(ComponentProperty.POSICAO_X, String.valueOf(135));
        cmpAnd.setProperty(ComponentProperty.POSICAO_Y, String.valueOf(startY + 5));
        cmpAnd.setProperty(ComponentProperty.DESCRICAO, a.a(""));
        cmpAnd.setProperty(ComponentProperty.ALTURA, a.a(""));
        cmpAnd.setProperty(ComponentProperty.TAMANHO, a.a(""));
        form.addComponent(cmpAnd, "");
			} else {
			  componentProperties.put(ComponentProperty.DESCRICAO, label);
        componentProperties.put(ComponentProperty.POSICAO_X, a.a(""));
			}
			componentProperties.put(ComponentProperty.POSICAO_Y, String.valueOf(startY));
			componentProperties.put(ComponentProperty.ALTURA, a.a(""));

			if (type == Types.INTEGER || type == Types.DOUBLE || type == Types.DATE)
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			else if (type == Types.TIMESTAMP)
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			else
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			
			char tipoComponente = 'E';
			// One criteria value makes a 'K' component whose SQL, key column and list column come
			// from child elements; the data source is set only when non-empty.
			if (criteria.equals(a.a(""))) {
				tipoComponente = 'K';
				
				String lookupKey = parameter.getChildText(a.a(""));
				String lookupList = parameter.getChildText(a.a(""));
				String dataSource = parameter.getChildText(a.a(""));

				componentProperties.put(ComponentProperty.ESTILO, "");
				componentProperties.put(ComponentProperty.SQL, dataSource);
				componentProperties.put(ComponentProperty.CAMPO_CHAVE, lookupKey);
				componentProperties.put(ComponentProperty.CAMPO_LISTA, lookupList);
        if ((parameter.getChildText(a.a("")) != null) &&
            (parameter.getChildText(a.a("")).length() > 0)) {
          componentProperties.put(ComponentProperty.FONTEDEDADOS,
                                  parameter.getChildText(a.a("")));
        }
				
				componentProperties.remove(a.a(""));
				componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
			} else if (criteria.equals(a.a(""))) {
				tipoComponente = 'E';
			}

      // Paired starts and ends override the size chosen above so the two fit on one row.
      if (initFind || endFind) {
        componentProperties.put(ComponentProperty.TAMANHO, a.a(""));
      }
      
			componentProperties.put(ComponentProperty.VISIVEL, String.valueOf(visible));
			if (maxSize > -1)
				componentProperties.put(ComponentProperty.TAMANHO_MAXIMO, String.valueOf(maxSize));

			WFRComponent component = null;
			try {
				component = new WFRComponent(form, componentProperties, tipoComponente);
			}
			catch (Exception e) {
				throw new  WFRException(e);
			}
			
			// An existing system field is not used directly: cloneObj() is called on it and the
			// default is set on the result, a blank starting value giving a null default.
			WFRField f = getSystem().getField(table, column);
			if (f == null)
      {
				// A new field is described by the label and starts from startingValue.
				f = new WFRField(sys, componentProperties.get(ComponentProperty.DESCRICAO), table, column, startingValue, new WFRDataType(type, sys));
      }
			else
			{
				try {
					f = f.cloneObj();
					if (startingValue == null || startingValue.trim().length() == 0)
						f.setDefaultValueAsNull();
					else
						f.setDefaultValue(startingValue);
				} catch (CloneNotSupportedException e2) {
					throw new WFRException(e2);
				}
			}
			if (f.getDataType() == null)
				f.setDataType(new WFRDataType(type, sys));
			try {
				// The parameter's type replaces whatever type a reused field carried, and any
				// error is wrapped.
				f.getDataType().setSQLType(type, 0, 0, 0, sys);
			} catch (Exception e1) {
				throw new WFRException(e1);
			}
			component.setRequired(required);
			// Components for non-criterion parameters are read-only.
			component.setReadOnly(!criterion);
			component.setDataFields(new WFRField[] { f });
			component.setTables(new String[] { table });
			component.findParameters();
			components.add(component);
			form.addComponent(component, "");
			startY += 65;
		}

		form.processForm();
		form.checkDependences();
	}
	
	/**
	 * Each line names a table and a column; the combined key skips duplicates, and a line without
	 * the separator throws ArrayIndexOutOfBoundsException.
	 */
	private void dumpSortFields() {
		if (parser.getRoot().getProperty(a.a("")) != null) {
			StringTokenizer st = new StringTokenizer(parser.getRoot().getProperty(a.a("")), "\r\n");
			while (st.hasMoreElements()) {
				String desc = st.nextToken().trim().split("")[0];
				String table = desc.split(a.a(""))[0];
				String column = desc.split(a.a(""))[1];
				if (sort.containsKey(table + a.a("") + column) == false) {
					WFRField f = getSystem().getField(table, column);
					if (f == null)
						f = new WFRField(getSystem(), column, table, column, "", null);
					sort.put(table + a.a("") + column, f);
					sortList.add(f);
				}
			}
		}
	}
}
