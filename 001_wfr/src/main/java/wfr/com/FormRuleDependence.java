/*
 * Collects the names of every rule that a starting form depends on. It follows references through
 * forms and rules recursively. extract seeds the walk with addForm, which records the form and
 * scans its SQL, default values, component SQL, conditional colors and rule-executing actions.
 * Each name found goes through addRule, which loads that rule's XML from the database and walks it
 * for further rule calls and form references. The rules and forms fields are shared state that act
 * as visited sets, and extract copies and then clears them so the instance can be used again.
 */
package wfr.com;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class FormRuleDependence{

	/**
	 * Rule names already accepted, in discovery order; addRule also checks this list to skip names
	 * it has already seen.
	 */
	private List<String> rules = new ArrayList<String>();
	private WFRSystem system;
	private static Logger logger = Logger.getLogger(FormRuleDependence.class);
	
	/**
	 * Used both to load forms through the system and to query rule XML; this class closes only its
	 * own result sets.
	 */
	private DBConnection connection;
	
	/**
	 * Compiled once and case-insensitive; getRulesNameFromSQL takes capture group 2 of each match
	 * as the rule name.
	 */
	private static final Pattern patternSQL = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	

	/**
	 * Null or blank SQL is skipped, and duplicate names from the SQL are filtered later by
	 * addRule.
	 */
	private void getDependencesFromSQL(String sql) throws Exception {
		if (sql != null && sql.trim().length() > 0) {
			for (String realName : getRulesNameFromSQL(sql)) {
				addRule(realName);
			}
		}
	}
	/**
	 * Forms already visited in the current walk, so forms reached again through components or
	 * rules are not rescanned.
	 */
	private List<WFRForm> forms = new ArrayList<WFRForm>();
	
	/**
	 * The result is a copy, so clearing the shared lists afterwards leaves it intact; because the
	 * state lives in fields, calls on one instance must not overlap.
	 */
	public List<String> extract(WFRForm form) throws Exception{
		addForm(form);
		List<String> result = new ArrayList<String>(rules);
		rules.clear();
		forms.clear();
		return result;
	}
	
	/**
	 * Only components reporting a form reference contribute, and both referenced codes go through
	 * addForm(String), which ignores null or empty codes.
	 */
	private void expandDependentForms(WFRForm form) throws Exception {
		if (form != null) {
			for (WFRComponent comp : form.getAllComponents()) {
				if (comp.hasFormReference()) {
					addForm(comp.getProperty(ComponentProperty.CODIGO_FORM));
					addForm(comp.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
				}
			}

		}
	}
	
	/**
	 * Checks each newline-separated line for a fixed prefix and takes the rule name from index 13
	 * up to the first occurrence of a second marker.
	 */
	private void getDependencesFromCondicionalColor(String colorCondicional)  throws Exception  {
		if(colorCondicional != null && colorCondicional.trim().length() > 0){
			String cond="";
			for (String line: colorCondicional.split("\n")) { 
				if(line.startsWith(a.a(""))){ 
					cond = line.substring(13,line.indexOf(a.a("")));
					addRule(cond);
				}
			}
			
		}
	}
	
	/**
	 * A code that cannot be resolved is logged and swallowed, so a dangling form reference does
	 * not stop the walk.
	 */
	private void addForm(String codform) throws Exception  {
		if (codform != null && codform.length() > 0) {
			try {
				WFRForm form = system.getForm(codform, connection);
				addForm(form);
			}catch(Exception e){
				//If the form don't exists Continue.
				logger.error(e);
			}
		}
	}
	
	/**
	 * The two prefix checks are independent ifs, so both run on the trimmed value.
	 */
	private void getRulesNameFromDefaultValue(String defaultValue) throws Exception  {
		if(defaultValue != null && defaultValue.trim().length() > 0){
			defaultValue = defaultValue.trim();
			
			if (defaultValue.toUpperCase().startsWith(a.a(""))) {
				// The name runs from index 14 to two characters before the end; for a 20-character
				// value that is characters 14 to 17.
				String rule = defaultValue.substring(14,defaultValue.length() -2);
				addRule(rule);
			}
			if (defaultValue.toUpperCase().startsWith(a.a(""))) {
				// The SQL starts just after the first occurrence of a marker and stops two
				// characters before the end, then it is scanned like form SQL.
				String sql = defaultValue.substring(defaultValue.indexOf(a.a(""))+1, defaultValue.length() -2);
				getDependencesFromSQL(sql);
				
			}
			
		}
	}
	
	
	/**
	 * Returns group 2 of every match in order, keeping duplicates; an SQL string with no match
	 * gives an empty list.
	 */
	private List<String> getRulesNameFromSQL(String sql) {

		Matcher m = patternSQL.matcher(sql);
		ArrayList<String> resultsList = new ArrayList<String>();

		while (m.find()) {
			String ruleId = m.group(2);
			resultsList.add(ruleId);
		}
		resultsList.trimToSize();
		return resultsList;
	}
	
	/**
	 * Takes ComponentInterface so that both the form and its components pass through here; only
	 * EXECUTE_RULE actions count, and the rule code is read from one named parameter.
	 */
	private void generateRuleDependenceList(ComponentInterface component) throws Exception {
		
		for(String key : component.getAllActions().keySet()){
			List<WFRAction> actions = component.getActions(key);
			for(WFRAction action : actions){
				if(action.getType() == ActionType.EXECUTE_RULE){
					String ruleCode = action.getParam(a.a(""));
					addRule(ruleCode);
				}
			}
		}
		
	}
	
	/**
	 * Reads only the first column of the first row. Binary columns are decompressed when they are
	 * gzip data and are otherwise decoded with Settings.CHARSET. Returns null when there is no row
	 * or the XML is blank.
	 */
	private Element getRuleRootElement(String rulename) throws Exception {
		ResultSet rs = null;
		try {
			rs = connection.getResultSetParameterized(a.a(""), rulename);
			if(rs.next()){
				String xml=null;
				switch(rs.getMetaData().getColumnType(1)){
				
				case Types.VARBINARY:
				case Types.BLOB:
				case Types.LONGVARBINARY:
				case Types.BINARY:
				{
						
						byte[] data = rs.getBytes(1);
						if(Functions.isGZipCompressed(data)){
							xml = Functions.uncompressing(data);
						}else{
							xml = new String(rs.getBytes(1),Settings.CHARSET);
						}
							
					
					break;
				}
				default:
					xml = rs.getString(1);
				}
				//rule xml
				if(xml != null && xml.trim().length() > 0){
					Document doc = Functions.parseXMLString(xml.trim(), null, false);
					return doc.getRootElement();
				}else{
					return null;
				}
			}
		} finally {
			// Runs even when parsing throws, so the result set is always released.
			DBConnection.close(rs);
		}

		return null;
	}
	
	public FormRuleDependence(WFRSystem pSys, DBConnection connection){
		this.system = pSys;
		this.connection = connection;
	}

	/**
	 * A rule is added only when its XML loads, and it is added before processRule runs, so a rule
	 * that reaches itself again stops at the contains check. Load or parse errors are logged with
	 * the system code and swallowed.
	 */
	private void addRule(String newRule) throws Exception {
		if(!rules.contains(newRule)){
			try {
				Element rootRuleHashElements;
				if((rootRuleHashElements = getRuleRootElement(newRule)) != null){
					rules.add(newRule);
					processRule(rootRuleHashElements);
				}
			} catch (Exception e) {
				//if the rule don't exists Continue;
				logger.error("SYSTEM",system.getCode(),	a.a("") + newRule + a.a(""), e);
			}
		}

	}

	
	/**
	 * Order of scanning: form SQL, default values, form-level actions, then each component's SQL,
	 * conditional color and actions.
	 */
	private void extractRulesFromForm(WFRForm form) throws Exception  {
		getDependencesFromSQL(form.getSQL());
		for(String defaultValue : form.getDefaultValues().values()){
			getRulesNameFromDefaultValue(defaultValue);
		}
		
		List<WFRComponent> components = form.getAllComponents();
		generateRuleDependenceList(form);
		
		for(WFRComponent component : components){
			getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
			getDependencesFromCondicionalColor(component.getProperty(ComponentProperty.COR_CONDICIONAL));
			generateRuleDependenceList(component);
		}
		
	}

	/**
	 * Both listFindObject checks, with different matching options, must fail before the form
	 * counts as new; it is added before scanning so that recursion back to it stops.
	 */
	private void addForm(WFRForm form) throws Exception{
		if(form != null){
			//check if form was not processed yet.
			if(!Functions.listFindObject(forms, form,a.a(""))){
				
				if(!Functions.listFindObject(forms, form, true, true, true,
						new String[]{a.a("")})){
					forms.add(form);
					extractRulesFromForm(form);
					expandDependentForms(form);
				}
			}
			
		}
		
	}
	
	/**
	 * Depth-first walk: the recursive call runs for every child whether or not it matched, so
	 * references nested at any depth are found. CALLRULE gives the NAME attribute; a matching
	 * FUNCTION gives its second parameter when that parameter is a CONSTANT; a CONSTANT whose TYPE
	 * is empty gives a rule, and one with the other TYPE gives a form code.
	 */
	private void processRule(Element element) throws Exception  {

		for (Object obj : element.getChildren()) {
			Element e = (Element) obj;
			String callrule = "CALLRULE";
			if(callrule.equalsIgnoreCase(e.getName())){
				addRule(e.getAttributeValue("NAME"));
			}else if("FUNCTION".equalsIgnoreCase(e.getName()) && a.a("").equalsIgnoreCase(e.getAttributeValue("REALNAME"))){ 
				Element paramsElem = e.getChild("PARAMS");
				List params = paramsElem.getChildren();
				if (params != null && params.size() > 1) {
					// Index 1 is the second parameter, which the size check above guarantees
					// exists.
					Element constTRULECODE = (Element) params.get(1);
					if (constTRULECODE != null && "CONSTANT".equalsIgnoreCase(constTRULECODE.getName())) {
						String ruleCode = constTRULECODE.getTextTrim();
						if (ruleCode != null && ruleCode.length() > 0){ 
							addRule(ruleCode);
						}
					}
				}
			}else if("CONSTANT".equalsIgnoreCase(e.getName()) && "".equalsIgnoreCase(e.getAttributeValue("TYPE")) && e.getValue() != null){
				addRule(e.getValue());
			}else if("CONSTANT".equalsIgnoreCase(e.getName()) && a.a("").equalsIgnoreCase(e.getAttributeValue("TYPE")) && e.getValue() != null){
				addForm(e.getValue());
			}
			
			processRule(e);
		}

	}
	
}
