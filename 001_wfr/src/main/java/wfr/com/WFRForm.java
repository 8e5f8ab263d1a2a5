/*
 * Builds an in-memory model of a database-backed form: its buttons and find-tab options, its SQL
 * and main table, and its components grouped into tabs. The constructor stores the system and
 * connection, then calls createFormProperties and create. create parses the properties and calls
 * createComponentsList and createComponents. It then runs analizeFields when there is SQL, or
 * analizeComponents when there is none, followed by checkDependences, the find tab, tab sorting
 * and the JavaScript rule manager. analizeFields reads result-set metadata to build the field
 * metadata lists and decide which components are main, read-only, required or editable. Grids and
 * subforms are resolved lazily, once, by processRecursiveForms. Most lookup maps are
 * case-insensitive TreeMaps whose keys end with the owning form's code.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Implements ComponentInterface so a form answers getProperty, getActions and getForm like a
 * component, delegating property reads to the first 'F' component found by createComponents.
 */
public abstract class WFRForm implements Serializable, ComponentInterface
{
	private static final long serialVersionUID = 3790900546304204151L;
	private static Logger logger = Logger.getLogger(WFRForm.class);
	public static final String DEFAULT_TAB_NAME = "";
	/**
	 * Maps each subform to the 'D' component that embeds it; filled by processRecursiveForms and
	 * read by getDetailPanel.
	 */
	protected Map<WFRForm, WFRComponent> details;
	protected boolean hasCrypt;
	/**
	 * First character of a form property read in create; stays the char default when that property
	 * is empty or missing.
	 */
	protected char type;
	protected String codeStr;
	protected int code;
	protected String description;
	protected Map<String, WFRComponent> components;
	protected WFRComponent formComponent;
	/**
	 * Keys are a field name, the string from a.a(""), and a form code concatenated; each list
	 * holds components bound to that field or taking it as a parameter.
	 */
	protected Map<String, List<WFRComponent>> componentsByField;
	/**
	 * Same key scheme as componentsByField, but addComponent puts only bound fields here, never
	 * component parameters.
	 */
	protected Map<String, List<WFRComponent>> componentsByField2;
	/**
	 * Same key scheme; addComponentByName keeps the first component registered under a key and
	 * ignores later ones.
	 */
	protected Map<String, WFRComponent> componentsByName;
	protected Map<String, WFRTab> tabs;
	/**
	 * Grids and subforms at every depth, deduplicated by processRecursiveForms; grids and subForms
	 * below hold only direct children.
	 */
	protected List<WFRForm> recursiveSubForms;
	protected List<WFRForm> recursiveGrids;
	protected List<WFRForm> subForms;
	protected List<WFRForm> grids;
	protected List<String> externalFormDependentRules;
	/**
	 * Components that are neither read-only nor outside the updatable list; rebuilt from scratch
	 * on each analizeFields run.
	 */
	protected ArrayList<WFRComponent> editables;
	protected List<WFRMetaData> allFields;
	/**
	 * Case-insensitive lookup from a result column name to the metadata built for it in
	 * analizeFields.
	 */
	protected Map<String, WFRMetaData> allFieldsMap;
	protected List<WFRMetaData> gridFields;
	protected List<WFRMetaData> searchFields;
	protected List<WFRMetaData> primaryKeys;
	protected String guid;
	protected Resources resources;
	protected WebrunProperties formProperties;
	protected List<WFRComponent> allComponents;
	protected String SQL;
	protected String table;
	protected int posX;
	protected int posY;
	protected int width;
	protected int height;
	protected char creationType;
	protected boolean logable;
	protected int reportCode;
	/**
	 * Grid, search and key field names as parsed from the properties; analizeFields rewrites
	 * entries in place to the exact column names the result set reports.
	 */
	protected List<String> gFields;
	protected List<String> sFields;
	protected List<String> pKeys;
	protected List<String> fieldsToUpdate;
	protected List<String> keyFields;
	/**
	 * Field name to default value, applied to data fields in analizeFields when non-empty.
	 */
	protected Map<String, String> defaults;
	/**
	 * Field name to either a data type name or a literal mask; analizeFields resolves the name
	 * first and uses the text as a mask otherwise.
	 */
	protected Map<String, String> masks;
	protected List<String> updatable;
	/**
	 * SQL parameter names, stored in descending order by create.
	 */
	protected List<String> parameters;
	/**
	 * Components bound to at least one column of the main table; images among them also go to
	 * mainImages.
	 */
	protected List<WFRComponent> mainCom;
	protected List<WFRComponent> mainImages;
	protected List<WFRComponent> invisibles;
	protected WFRSystem sys;
	/**
	 * Not serialized, so after deserialization it stays null until createJSManager runs again.
	 */
	protected transient WFRRuleJSManager ruleJSManager;
	protected DBConnection db;
	protected boolean onlyRootManager;
	protected boolean onlyManager;
	protected boolean isSystemMainForm;
	protected boolean redoAccess;
	protected List<WFRComponent> ownComponents;
	protected List<WFRComponent> screenEditables;
	/**
	 * Set once processRecursiveForms has finished, so later calls return the cached lists.
	 */
	private boolean formsProcessed;
	protected List<Object> errors;
	protected boolean img_include;
	protected boolean img_alter;
	protected boolean img_delete;
	protected boolean img_save;
	protected boolean img_cancel;
	protected boolean img_update;
	protected boolean img_util;
	protected boolean img_exit;
	protected boolean img_print;
	protected boolean img_help;
	protected boolean img_next;
	protected boolean img_last;
	protected boolean img_first;
	protected boolean img_previous;
	protected boolean img_save_more;
	protected boolean img_log;
	protected boolean img_default_values;
	private boolean findTabAllowHTMLReport;
	private boolean findTabAllowTXTReport;
	private boolean findTabAllowXMLReport;
	private boolean findTabAllowListReport;
	private boolean findTabAllowGridOrder;
	private boolean findTabAllowGridOrderRemove;
	private boolean findTabAllowImportData;
	private boolean allowReportsDefault;
	/**
	 * Tab of the most recent addComponent call; used for components whose tab name is empty.
	 */
	public String lastTabCreated;
	protected List<WFRTab> sortedTabs;
	/**
	 * Case-insensitive map from action type to actions, copied from the form component in
	 * createComponents.
	 */
	protected Map<String, List<WFRAction>> actions = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	protected String color;
	/**
	 * Cached layout extents; zero or less means not yet computed.
	 */
	protected int componentsMinAreaWidth;
	protected int componentsMinAreaHeight;

	protected void setFindTabAllowGridOrder(boolean findTabAllowGridOrder)
	{
		this.findTabAllowGridOrder = findTabAllowGridOrder;
	}

	protected void setFindTabAllowGridOrderRemove(boolean findTabAllowGridOrderRemove)
	{
		this.findTabAllowGridOrderRemove = findTabAllowGridOrderRemove;
	}

	protected void setFindTabAllowHTMLReport(boolean findTabAllowHTMLReport)
	{
		this.findTabAllowHTMLReport = findTabAllowHTMLReport;
	}

	protected void setFindTabAllowListReport(boolean findTabAllowListReport)
	{
		this.findTabAllowListReport = findTabAllowListReport;
	}

	protected void setFindTabAllowTXTReport(boolean findTabAllowTXTReport)
	{
		this.findTabAllowTXTReport = findTabAllowTXTReport;
	}

	protected void setFindTabAllowImportData(boolean findTabAllowImportData)
	{
		this.findTabAllowImportData = findTabAllowImportData;
	}

    protected void setAllowReportsDefault(boolean allow)
    {
        this.allowReportsDefault = allow;
    }

	/**
	 * Initializes every collection and default flag but leaves sys, db and code unset and does not
	 * call create, so callers must supply them before using methods that read sys, db or the
	 * parsed properties.
	 */
	public WFRForm() {
		this.allComponents = new ArrayList();
		this.allFields = new ArrayList();
		this.allFieldsMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.components = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField2 = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.defaults = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.details = new HashMap();
		this.editables = new ArrayList();
		this.errors = new ArrayList();
		this.fieldsToUpdate = new ArrayListCI();
		this.formProperties = new WebrunProperties();
		this.gFields = new ArrayListCI();
		this.gridFields = new ArrayList();
		this.grids = new ArrayList();
		// These three default to true; create replaces them only when their property key is
		// present.
		this.img_save_more = true;
		this.img_log = true;
		this.img_default_values = true;
		// These flags start true, but create overwrites each with Boolean.parseBoolean of its
		// property, so a missing property turns them false.
		this.findTabAllowHTMLReport = true;
		this.findTabAllowTXTReport = true;
		this.findTabAllowXMLReport = true;
		this.findTabAllowListReport = true;
		this.findTabAllowGridOrder = true;
		this.findTabAllowGridOrderRemove = true;
		this.findTabAllowImportData = true;
		this.allowReportsDefault = true;
		this.keyFields = new ArrayListCI();
		this.mainCom = new ArrayList();
		this.mainImages = new ArrayList();
		this.invisibles = new ArrayList();
		this.masks = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.ownComponents = new ArrayList();
		this.parameters = new ArrayListCI();
		this.pKeys = new ArrayListCI();
		this.primaryKeys = new ArrayList();
		this.recursiveGrids = new ArrayList();
		this.recursiveSubForms = new ArrayList();
		// -1 until create reads the report code property.
		this.reportCode = -1;
		this.screenEditables = new ArrayList();
		this.searchFields = new ArrayList();
		this.sFields = new ArrayListCI();
		this.sortedTabs = new ArrayList();
		this.SQL = "";
		this.subForms = new ArrayList();
		this.table = "";
		this.tabs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.updatable = new ArrayListCI();
		this.lastTabCreated = "";
	}

	/**
	 * Non-external forms never have dependent rules; an external form without a computed list also
	 * answers false.
	 */
	public boolean isExternalFormDependentRule(String rule)
	{
		if(this.isExternal())
		{
			return this.externalFormDependentRules == null ? false : this.externalFormDependentRules.contains(rule);
		}
		else
		{
			return false;
		}
	}

	public List<WFRComponent> getComponentsByField(String fieldName, String formCode)
	{
		// The key is the field name, the string from a.a(""), and the form code; an absent key
		// yields an immutable empty list, so callers must not add to the result.
		List list = this.componentsByField.get(fieldName + a.a("") + formCode);
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	/**
	 * Same lookup as above, keyed with this form's own code.
	 */
	public List<WFRComponent> getComponentsByField(String fullFieldName)
	{
		List list = this.componentsByField.get(fullFieldName + a.a("") + this.getCode());
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	public WFRMetaData getFieldMetaData(String fullFieldName)
	{
		// Returns null for columns that were binary or whose metadata failed to build, since
		// analizeFields only stores the successful ones.
		return this.allFieldsMap.get(fullFieldName);
	}

	public List<WFRComponent> getMainComponents()
	{
		return this.mainCom;
	}

	public boolean getIMGInclude()
	{
		return this.img_include;
	}

	public final void setLogable(boolean logable, DBConnection db) throws Exception
	{
		this.setLogable(logable, false, db);
	}

	/**
	 * Sets the flag and lets the subclass persist it before recursing. getRecursiveGrids already
	 * includes grids of grids and each child recurses again, so a grid two levels down receives
	 * the call once through its parent and once directly.
	 */
	public final void setLogable(boolean logable, boolean recursive, DBConnection db) throws Exception
	{
		this.logable = logable;
		updateLog(logable, db);
		if (recursive)
		{
			Iterator it = Functions.extractDistinctList(getRecursiveGrids()).iterator();
			while (it.hasNext())
			{
				WFRForm form = (WFRForm)it.next();
				form.setLogable(logable, recursive, db);
			}
		}
	}

    /**
     * Supplies the raw component list that create hands to createComponents.
     */
    protected abstract List<WFRComponent> createComponentsList() throws Exception;
	
	public List<WFRMetaData> getPrimaryKeys()
	{
		return this.primaryKeys;
	}

	/**
	 * A form counts as external when the system's external form list contains either its guid or
	 * its code string.
	 */
	public boolean isExternal()
	{
		return this.sys.getExternalForms().contains(this.getGuid()) || this.sys.getExternalForms().contains(this.getCodeStr());
	}

	public WFRComponent getComponentByName(String name)
	{
		// Key is the component name, the string from a.a(""), and this form's code, matching
		// addComponentByName.
		return this.componentsByName.get(name + a.a("") + this.getCode());
	}

	public WFRComponent getComponentByName(String name, String formCode)
	{
		return this.componentsByName.get(name + a.a("") + formCode);
	}

	protected void setFindTabAllowXMLReport(boolean flag)
	{
		this.findTabAllowXMLReport = flag;
	}

	// Derives the JavaScript mask or regular expression of each own component from its data type.
	private void defineComponentMask() throws Exception
	{
		Iterator itComponents = this.ownComponents.iterator();
		while (itComponents.hasNext())
		{
			WFRComponent component = (WFRComponent)itComponents.next();
			String type = component.getProperty(ComponentProperty.TIPO);
			// Components whose TIPO is empty or not a known system data type keep their current
			// mask properties.
			if ((type.length() > 0) && (this.sys.getAllDataTypesByName().containsKey(type)))
			{
				WFRDataType dt = this.sys.getAllDataTypesByName().get(type);
				if (dt != null)
				{
					// A presentation mask matching REGULAR_EXPRESSION_PATTERN yields group 1 as
					// the regular expression; otherwise a JavaScript mask is derived, with the
					// converter chosen by CONTEUDO: empty content uses the number converter, one
					// compared value the date converter, and anything else the string converter.
					Matcher mRegEx = WFRDataType.REGULAR_EXPRESSION_PATTERN.matcher(dt.getPresentationMask());
					if (mRegEx.find()) {
						component.setProperty(ComponentProperty.REGULAR_EXPRESSION, mRegEx.group(1));
					} else if (component.getProperty(ComponentProperty.CONTEUDO).equals("")) {
						component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertNumberMask(dt.getPresentationMask()));
					} else if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
						component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertDateMask(dt.getPresentationMask()));
					} else {
						component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(dt.getPresentationMask()));
					}
					// When the raw presentation mask matches the first a.a pattern and the
					// converted mask fails the second, the raw mask replaces the converted one.
					if ((dt.getPresentationMask().matches(a.a(""))) && (!component.getProperty(ComponentProperty.MASCARA_JS).matches(a.a("")))) {
						component.setProperty(ComponentProperty.MASCARA_JS, dt.getPresentationMask());
					}
				}
				if (type.equals(a.a(""))) {
					component.setProperty(ComponentProperty.CPF, "");
				}
				if (type.equals(a.a(""))) {
					component.setProperty(ComponentProperty.CNPJ, "");
				}
			}
			// Components without data fields skip the per-field format mask adjustments; the
			// JavaScript mask overrides below then run after every data field has been adjusted.
			if (component.getDataFields() != null)
			{
				WFRField[] arrayOfDataField;
				int j = (arrayOfDataField = component.getDataFields()).length;
				for (int i = 0; i < j; i++)
				{
					WFRField datafield = arrayOfDataField[i];
					if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
						datafield.getDataType().setFormatMask(a.a(""));
					}
					if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
						datafield.getDataType().setFormatMask(a.a(""));
					}
				}
				if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
					component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
				}
				if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
					component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
				}
			}
		}
	}

	/**
	 * Called by the constructor before create; its result becomes formProperties and is the only
	 * input create parses.
	 */
	protected abstract WebrunProperties createFormProperties() throws Exception;
	public String getSQL()
	{
		return this.SQL;
	}

	/**
	 * Walks this form, then each subform depth-first, adding a component once for every field not
	 * yet in usedFields. The field key carries the owning form code, so equal names on different
	 * forms both count. A component whose two fields are both unseen is added twice.
	 */
	private void fillComponents(List<WFRComponent> list, List<String> usedFields, WFRForm frm)
	{
		List componentsPerForm = frm.getScreenEditableComponents();
		if ((componentsPerForm != null) && (!componentsPerForm.isEmpty())) {
			Iterator it = componentsPerForm.iterator();
			while (it.hasNext())
			{
				WFRComponent component = (WFRComponent)it.next();
				String[] fields = component.getFields();
				String[] arrayOfString1;
				int j = (arrayOfString1 = fields).length;
				for (int i = 0; i < j; i++)
				{
					String s = arrayOfString1[i];
					String currentField = s + a.a("") + component.getForm().getCode();
					if (!usedFields.contains(currentField))
					{
						usedFields.add(currentField);
						list.add(component);
					}
				}
			}
		}
		if (frm.hasSubForms())
		{
			WFRForm form;
			// The update clause recurses after each subform is read. subForms is filled only by
			// processRecursiveForms, so subforms are visited only after getRecursiveGrids or
			// getRecursiveSubForms has run.
			for (Iterator it = frm.getSubForms().iterator(); it.hasNext(); this.fillComponents(list, usedFields, form)) {
				form = (WFRForm)it.next();
			}
		}
	}

	public List<WFRComponent> getScreenEditableAllFormsComponents()
	{
		ArrayList components = new ArrayList();
		List usedFields = new ArrayListCI();
		
		this.fillComponents(components, usedFields, this);
		return components;
	}

	public void processForm()
	{
		// Rebuilds the list in the tabs map's case-insensitive key order and, unlike create, does
		// not sort it.
		this.sortedTabs = new ArrayList(this.tabs.values());
	}

	public void createJSManager() throws Exception
	{
		// When the system has no JS manager, ruleJSManager is left as it was, so callers must
		// handle null.
		if (this.sys.getJSManager() != null)
		{
    		this.ruleJSManager = new WFRRuleJSManager(this.sys, this);
    		this.ruleJSManager.process(this.db);
		}
	}

	/**
	 * Rewrites the form SQL through a three-group pattern. It keeps group 1, replaces the middle
	 * with the primary keys' real field names separated by the a.a string, then appends a closing
	 * string and group 3. With keys K1 and K2 the middle becomes K1, separator, K2. Returns an
	 * empty string when the SQL does not match.
	 */
	protected String getPrimaryKeysSQL()
	{
		Matcher matcher = Pattern.compile(a.a(""), 34).matcher(this.SQL.trim());
		StringBuffer strBuffSQL = new StringBuffer();
		WFRMetaData data;
		if (matcher.find())
		{
			strBuffSQL.append(matcher.group(1));
			for (int i = 0; i < this.primaryKeys.size(); i++)
			{
				data = this.primaryKeys.get(i);
				strBuffSQL.append(data.getRealField());
				if (i != this.primaryKeys.size() - 1) {
					strBuffSQL.append(a.a(""));
				}
			}
			strBuffSQL.append(a.a(""));
			strBuffSQL.append(matcher.group(3));
		}
		return strBuffSQL.toString();
	}

	public List<Object> getErrors()
	{
		return this.errors;
	}

	public boolean getFindTabAllowGridOrderRemove()
	{
		return this.findTabAllowGridOrderRemove;
	}

	public boolean getIMGAlter()
	{
		return this.img_alter;
	}

	public boolean redoAccess()
	{
		return this.redoAccess;
	}

	/**
	 * Finds the first 'F' component before anything else, because getProperty delegates to
	 * formComponent and later steps read form properties through it.
	 */
	protected void createComponents(List<WFRComponent> components) throws Exception
	{
		List remainingComponents = new ArrayList();
		Iterator itComponents = components.iterator();
		while (itComponents.hasNext())
		{
			WFRComponent component = (WFRComponent)itComponents.next();
			if (component.getType() == 'F')
			{
				this.formComponent = component;
				this.actions.putAll(component.getAllActions());
				this.formProperties.putAll(component.getComponentProperties());
				break;
			}
		}
		// Tabs are rebuilt here, so any tab added before this call is discarded.
		this.tabs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		
		itComponents = components.iterator();
		while (itComponents.hasNext())
		{
			WFRComponent component = (WFRComponent)itComponents.next();
			// Components without a tab are deferred so they land in lastTabCreated, the tab of the
			// last tabbed component in list order. For [X in A, Y untabbed, Z in B], X goes to A
			// and both Y and Z go to B. An 'F' component is never added as an own component.
			if (component.getProperty(ComponentProperty.ABA).length() == 0) {
				remainingComponents.add(component);
			} else if (component.getType() != 'F') {
				ownComponents.add(component);
				this.addComponent(component, component.getProperty(ComponentProperty.ABA));
			}
		}
		itComponents = components.iterator();
		// Every component, including the form component, receives this form as parent after the
		// tabbed ones are placed.
		while (itComponents.hasNext()) {
			((WFRComponent)itComponents.next()).defineParentForm(this);
		}
		if (remainingComponents.size() > 0)
		{
			itComponents = remainingComponents.iterator();
			while (itComponents.hasNext())
			{
				WFRComponent component = (WFRComponent)itComponents.next();
				if (component.getType() != 'F')
				{
					ownComponents.add(component);
					addComponent(component, lastTabCreated);
				}
			}
		}
	}

	/**
	 * Concatenates the lists for each of comp's fields, keyed with comp's own form code, so the
	 * result can hold duplicates and comp itself.
	 */
	public List<WFRComponent> getComponentsByField(WFRComponent comp)
	{
		String[] fields = comp.getFields();
		List list = new ArrayList();
		String[] arrayOfString;
		int j = (arrayOfString = fields).length;
		for (int i = 0; i < j; i++)
		{
			String s = arrayOfString[i];
			List lcom = this.componentsByField.get(s + a.a("") + comp.getForm().getCode());
			if (lcom != null) {
				list.addAll(lcom);
			}
		}
		return list;
	}

	public boolean getIMGCancel()
	{
		return this.img_cancel;
	}

	public int getHeight()
	{
		// The stored height minus 35; a stored 400 returns 365, which getWindowHeight then adjusts
		// further.
		return this.height - 35;
	}

	public List<String> getKeyFields()
	{
		return this.keyFields;
	}

	public boolean getIMGDelete()
	{
		return this.img_delete;
	}

	public boolean getIMGSave()
	{
		return this.img_save;
	}

	public List<WFRForm> getSubForms()
	{
		return this.subForms;
	}

	public List<WFRMetaData> getAllFields()
	{
		return this.allFields;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Map<String, WFRTab> getTabs()
	{
		return this.tabs;
	}

	public String getCodeStr()
	{
		return this.codeStr;
	}

	public List<WFRComponent> getOwnComponents()
	{
		return this.ownComponents;
	}

	public boolean getIMGHelp()
	{
		return this.img_help;
	}

	public boolean hasCryptComponent()
	{
		return this.hasCrypt;
	}

	public boolean getIMGPrevious()
	{
		return this.img_previous;
	}

	public String getTable()
	{
		return this.table;
	}

	public String getDescription()
	{
		// Translated on every call through Functions.translate with the application resources, so
		// the stored description stays untranslated.
		return Functions.translate(this.description, this, getSystem().getApplicationResources());
	}

	public boolean getFindTabAllowXMLReport()
	{
		return this.findTabAllowXMLReport;
	}

	@Override
	public String getProperty(ComponentProperty key)
	{
		// Without a form component every property reads as an empty string, never null.
		if (this.formComponent == null) {
			return "";
		}
		return this.formComponent.getProperty(key);
	}

	@Override
	public List<WFRAction> getActions(String actionType)
	{
		// Null when the form has no actions of that type; the type name is matched without case.
		return this.actions.get(actionType);
	}

	public WebrunProperties getFormProperties()
	{
		return this.formProperties;
	}

	public Map<String, WFRComponent> getComponents()
	{
		return this.components;
	}

	public int getCode()
	{
		return this.code;
	}

	public List<WFRMetaData> getSearchFields()
	{
		return this.searchFields;
	}

	public List<WFRMetaData> getGridFields()
	{
		return this.gridFields;
	}

	public List<WFRComponent> getComponentsByField2(String fullFieldName)
	{
		List list = this.componentsByField2.get(fullFieldName + a.a("") + this.getCode());
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}

	public List<String> getFieldsToUpdate()
	{
		return this.fieldsToUpdate;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions()
	{
		return this.actions;
	}

	public int getX()
	{
		return this.posX;
	}

	protected void analizeFields()
	{
		ResultSet rs = null;
		String sqlq = this.SQL;
		List<String> usedFields = new ArrayListCI();
		
		// Only these two lists are reset; the field metadata lists are appended to.
		this.editables = new ArrayList();
		this.screenEditables = new ArrayList();
		try
		{
			List<String> tableFields = null;
			ArrayList localgFields = null;
			// The connection is chosen by the form's data source property, and this single
			// metadata result set serves every step below until finally closes it.
			String conn = this.getProperty(ComponentProperty.FONTEDEDADOS);
			DBConnection db = this.db.getDBConnection(conn);

			rs = db.getResultSet4Metadata(sqlq);
			localgFields = (ArrayList)WFRData.getAllFields(rs, false);
			localgFields.trimToSize();
			
			// Rewrites each DB-aware component's CAMPO to the exact column names joined by the a.a
			// separator; substring(1) drops the first character, which belongs to the leading
			// separator. JDBC findColumn throws for an unknown name, so every field of a DB-aware
			// component must be a result column or the whole analysis ends in the outer catch.
			for (int i = 0; i < this.ownComponents.size(); i++) {
				if (this.ownComponents.get(i).isDBAware())
				{
					String[] aux = this.ownComponents.get(i).getFields();
					String strFields = "";
					String[] arrayOfString1;
					int m = (arrayOfString1 = aux).length;
					for (int k = 0; k < m; k++)
					{
						String s = arrayOfString1[k];
						int column = rs.findColumn(s);
						if (column > 0) {
							strFields = strFields + a.a("") + rs.getMetaData().getColumnName(column);
						}
					}
					if (strFields.length() > 0) {
						this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, strFields.substring(1));
					}
				}
			}
			int t;

			// Builds metadata for every non-binary column; a failing column is silently skipped
			// and is then absent from both allFields and allFieldsMap.
			for (t = 0; t < localgFields.size(); t++) {
				try
				{
					if (!WFRData.isBinary(rs, (String)localgFields.get(t)))
					{
						int column = rs.findColumn((String)localgFields.get(t));

						String _field = (String)localgFields.get(t);
						WFRMetaData data = new WFRMetaData((String)localgFields.get(t), _field, rs.getMetaData()
								.getColumnDisplaySize(column), this.SQL, rs, conn);
						String description = _field;

						WFRField field = null;
						// When the driver reports no table name, the field is looked up by the
						// metadata's connection key and table; otherwise the table name is
						// qualified with the connection name when one is set.
						String tabName = rs.getMetaData().getTableName(column);
						if ((tabName == null) || (tabName.length() == 0))
						{
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), data.getConnectionKeyAndTable(), data.getField());
						}
						else
						{
							String theTable = tabName;
							if ((conn.length() > 0) && (!conn.equalsIgnoreCase(""))) {
								theTable = conn + "" + tabName;
							}
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), theTable, (String)localgFields.get(t));
						}
						// Without a matching system field the column name stays the description.
						if (field != null) {
							description = field.getDescription();
						}
						data.setDescription(description);

						data.setDataType(this.sys, rs);
						this.allFields.add(data);
						allFieldsMap.put((String)localgFields.get(t), data);
					}
				}
				catch (Exception e) {}
			}
			// With no grid fields configured, every result column becomes a grid field.
			if (this.gFields.size() == 0) {
				this.gFields = WFRData.getAllFields(rs, false);
			}
			// Each grid field is renamed to the column name the result set reports before its
			// metadata is built; failures go to errors with the field name and message, and the
			// field is left out of gridFields.
			for (t = 0; t < this.gFields.size(); t++) {
				try
				{
					if (!WFRData.isBinary(rs, this.gFields.get(t)))
					{
						int column = rs.findColumn(this.gFields.get(t));
						if (column > 0) {
							this.gFields.set(t, rs.getMetaData().getColumnName(column));
						}
						String _field = this.gFields.get(t);
						WFRMetaData data = new WFRMetaData(this.gFields.get(t), _field, rs.getMetaData()
								.getColumnDisplaySize(column), this.SQL, rs, conn);
						String description = _field;
						WFRField field = null;

						String tabName = rs.getMetaData().getTableName(column);
						if ((tabName == null) || (tabName.length() == 0))
						{
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), data.getConnectionKeyAndTable(), data.getField());
						}
						else
						{
							String theTable = tabName;
							if ((conn.length() > 0) && (!conn.equalsIgnoreCase(""))) {
								theTable = conn + "" + tabName;
							}
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), theTable, this.gFields.get(t));
						}
						if (field != null) {
							description = field.getDescription();
						}
						data.setDescription(description);
						data.setDataType(this.sys, rs);
						this.gridFields.add(data);
					}
				}
				catch (Exception e)
				{
					this.errors.add(a.a("") + this.gFields.get(t) + a.a("") + e.getMessage());
				}
			}
			// Same handling as grid fields, but failures are also logged.
			for (t = 0; t < this.sFields.size(); t++) {
				try
				{
					if (!WFRData.isBinary(rs, this.sFields.get(t)))
					{
						int column = rs.findColumn(this.sFields.get(t));
						if (column > 0) {
							this.sFields.set(t, rs.getMetaData().getColumnName(column));
						}
						String _field = this.sFields.get(t);
						WFRMetaData data = new WFRMetaData(this.sFields.get(t), _field, rs.getMetaData()
								.getColumnDisplaySize(column), this.SQL, rs, conn);
						String description = _field;
						WFRField field = null;

						String tabName = rs.getMetaData().getTableName(column);
						if ((tabName == null) || (tabName.length() == 0))
						{
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), data.getConnectionKeyAndTable(), data.getField());
						}
						else
						{
							String theTable = tabName;
							if ((conn.length() > 0) && (!conn.equalsIgnoreCase(""))) {
								theTable = conn + "" + tabName;
							}
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), theTable, this.sFields.get(t));
						}
						if (field != null) {
							description = field.getDescription();
						}
						data.setDescription(description);

						data.setDataType(this.sys, rs);
						this.searchFields.add(data);
					}
				}
				catch (Exception e)
				{
					this.errors.add(a.a("") + this.sFields.get(t) + a.a("") + e.getMessage());
					logger.error("", this.codeStr, e);
				}
			}

			for (int i = 0; i < this.ownComponents.size(); i++)
			{
				String[] auxmetas = this.ownComponents.get(i).getFields();
				String[] arrayOfString2;
				int i3;
				int i2 = (arrayOfString2 = auxmetas).length;
				for (i3 = 0; i3 < i2; i3++)
				{
					String fi = arrayOfString2[i3];

					usedFields.add(fi);
				}
			}
			List<String> tablesColumns = new ArrayListCI();
			List<String> remains = new ArrayListCI();
			// tablesColumns ends up as the result columns that also belong to the main table, in
			// result order, while remains holds every result column.
			tableFields = WFRData.getAllFields(this.table, db, false);

			localgFields = (ArrayList)WFRData.getAllFields(rs, false);
			localgFields.trimToSize();
			for (t = 0; t < localgFields.size(); t++)
			{
				String t2 = (String)localgFields.get(t);
				if (tableFields.indexOf(t2) != -1) {
					tablesColumns.add(t2);
				}
				remains.add(t2);
			}
			// With no configured keys, every main-table column in the result becomes a key.
			if (this.pKeys.size() == 0) {
				this.pKeys = tablesColumns;
			}
			boolean mustAjustKeys = false;
			// Key names are normalized to reported column names; a key that is not in the result
			// is logged and removed from the list.
			for (int i = 0; i < this.pKeys.size(); i++) {
				try
				{
					int column = rs.findColumn(this.pKeys.get(i));
					if (column > 0) {
						this.pKeys.set(i, rs.getMetaData().getColumnName(column));
					}
				}
				catch (Exception e)
				{
					logger.error("", a.a("") + this.description + a.a("") + this.code + a.a("") + this.pKeys.get(i) + a.a(""), e);

					this.pKeys.remove(this.pKeys.get(i));
				}
			}
			// If no key survives, the main-table columns are used instead.
			if ((mustAjustKeys) || (this.pKeys.size() == 0)) {
				this.pKeys = tablesColumns;
			}
			// Builds key metadata for non-binary keys; a failure is recorded in errors and that
			// key gets no metadata.
			for (int i = 0; i < this.pKeys.size(); i++) {
				try
				{
					if (!WFRData.isBinary(rs, this.pKeys.get(i)))
					{
						int column = rs.findColumn(this.pKeys.get(i));
						String _field = this.pKeys.get(i);
						WFRMetaData data = new WFRMetaData(this.pKeys.get(i), _field, rs.getMetaData()
								.getColumnDisplaySize(column), this.SQL, rs, conn);
						String description = _field;
						WFRField field = null;

						String tabName = rs.getMetaData().getTableName(column);
						if ((tabName == null) || (tabName.length() == 0))
						{
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), data.getConnectionKeyAndTable(), data.getField());
						}
						else
						{
							String theTable = tabName;
							if ((conn.length() > 0) && (!conn.equalsIgnoreCase(""))) {
								theTable = conn + "" + tabName;
							}
							field = this.sys.getField(rs.getMetaData().getSchemaName(column), theTable, this.pKeys.get(i));
						}
						if (field != null) {
							description = field.getDescription();
						}
						data.setDescription(description);
						data.setDataType(this.sys, rs);
						this.primaryKeys.add(data);
					}
				}
				catch (Exception e)
				{
					this.errors.add(a.a("") + this.pKeys.get(i) + a.a("") + e.getMessage());
					logger.error("", this.sys.getCode(), e);
				}
			}
			// Stops at the first key that is not a result column, since findColumn throws and the
			// catch sets false; one bad key makes pKeys fall back to the main-table columns.
			boolean tableChecked = true;
			for (int i = 0; i < this.pKeys.size(); i++) {
				try
				{
					tableChecked = rs.findColumn(this.pKeys.get(i)) > 0;
				}
				catch (Exception e)
				{
					tableChecked = false;
				}
				if (!tableChecked) {
					break;
				}
			}
			if (!tableChecked) {
				this.pKeys = tablesColumns;
			}
			for (int i = 0; i < remains.size(); i++)
			{
				String fi = remains.get(i);
				boolean notUsed = !usedFields.contains(remains.get(i));

				boolean noBinary = !WFRData.isBinary(rs, fi);
				if (notUsed & noBinary)
				{
					WFRComponent component = new WFRComponent(fi, this);
					String tabName = this.lastTabCreated;
					if (this.tabs.keySet().toArray().length > 0) {
						tabName = (String)this.tabs.keySet().toArray()[0];
					}
					this.addComponent(component, tabName);
					this.ownComponents.add(component);
				}
			}
			for (int i = 0; i < this.ownComponents.size(); i++) {
				if (this.ownComponents.get(i).isDBAware())
				{
					String[] aux = this.ownComponents.get(i).getFields();
					String strFields = "";
					String[] arrayOfString3;
					int i4 = (arrayOfString3 = aux).length;
					for (int i3 = 0; i3 < i4; i3++)
					{
						String s = arrayOfString3[i3];
						int column = rs.findColumn(s);
						if (column > 0) {
							strFields = strFields + a.a("") + rs.getMetaData().getColumnName(column);
						}
					}
					if (strFields.length() > 0) {
						this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, strFields.substring(1));
					}
				}
			}


			for (int i = 0; i < this.ownComponents.size(); i++)
			{
				WFRComponent componentfinal = this.ownComponents.get(i);

				try
				{
					// One encrypted component is enough to flag the whole form.
					if (componentfinal.isCrypt()) {
						this.hasCrypt = true;
					}
					if (componentfinal.isDBAware()) {
						String[] metaDatafields = this.ownComponents.get(i).getFields();
						int j = 0;
						// Metadata, table and data field arrays are sized to the component's field
						// count and filled index by index in the loop below.
						componentfinal.setMetaDatas(new WFRMetaData[componentfinal.getFields().length]);
						componentfinal.setTables(new String[componentfinal.getFields().length]);
						componentfinal.setDataFields(new WFRField[componentfinal.getFields().length]);
						while (j < metaDatafields.length)
						{
							WFRMetaData temp = new WFRMetaData(metaDatafields[j], metaDatafields[j], 
									rs.getMetaData().getColumnDisplaySize(rs.findColumn(metaDatafields[j])), this.SQL, rs, conn);
							componentfinal.getMetaDatas()[j] = temp;


							WFRMetaData meta = componentfinal.getMetaDatas()[j];
							meta.setDataType(this.sys, rs);
							// The table comes first from the result set, then from the metadata,
							// and finally falls back to the form's main table.
							componentfinal.getTables()[j] = WFRData.getTable(rs, metaDatafields[j]);
							if ((componentfinal.getTables()[j] == null) || (componentfinal.getTables()[j].length() == 0))
							{
								componentfinal.getTables()[j] = componentfinal.getMetaDatas()[j].getTable();
								if ((componentfinal.getTables()[j] == null) || (componentfinal.getTables()[j].length() == 0)) {
									componentfinal.getTables()[j] = this.table;
								}
							}
							int column = rs.findColumn(metaDatafields[j]);
							

							componentfinal.getDataFields()[j] = this.sys.getField(
									rs.getMetaData().getSchemaName(column), componentfinal.getTables()[j], 
									metaDatafields[j]);
							// Without a system field, a new one is built from the column's JDBC
							// type and the component's description; a found field is replaced by
							// its cloneObj result.
							if (componentfinal.getDataFields()[j] == null)
							{
								WFRDataType type1 = new WFRDataType(
										WFRData.getIntDataType(rs, metaDatafields[j]), this.sys);
								componentfinal.getDataFields()[j] = new WFRField(this.sys, componentfinal
										.getProperty(ComponentProperty.DESCRICAO), componentfinal
										.getTables()[j], metaDatafields[j], "", type1);
							}
							else
							{
								componentfinal.getDataFields()[j] = componentfinal.getDataFields()[j].cloneObj();
							}
							// A field without a data type gets one from the JDBC type before the
							// SQL type is applied to it.
							if (componentfinal.getDataFields()[j].getDataType() == null)
							{
								WFRDataType type1 = new WFRDataType(
										WFRData.getIntDataType(rs, metaDatafields[j]), this.sys);
								componentfinal.getDataFields()[j].setDataType(type1);
							}
							componentfinal.getDataFields()[j].getDataType().setSQLType(
									rs.findColumn(metaDatafields[j]), rs, this.sys);

							String defaultValue = this.defaults.get(metaDatafields[j]);
							if ((defaultValue != null) && (defaultValue.length() > 0)) {
								componentfinal.getDataFields()[j].setDefaultValue(defaultValue);
							}
							// defaultValue is reused for the mask entry. A name of a known data
							// type contributes that type's presentation mask, and any other text
							// becomes the mask itself.
							if ((this.masks.containsKey(metaDatafields[j])) && ((defaultValue = this.masks
									.get(metaDatafields[j])) != null))
							{
								WFRDataType dtmask = this.sys.getAllDataTypesByName().get(defaultValue);
								if(dtmask != null) {
									componentfinal.getDataFields()[j].getDataType().setFormatMask(dtmask.getPresentationMask());
								}
								else {
									componentfinal.getDataFields()[j].getDataType().setFormatMask(defaultValue);
								}
								
							}
							// Applied after the masks map, so a known component TIPO overrides
							// both the type and the format mask set above.
							String type = componentfinal.getProperty(ComponentProperty.TIPO);
							if ((type.length() > 0) && (this.sys.getAllDataTypesByName().containsKey(type)))
							{
								WFRDataType dt = this.sys.getAllDataTypesByName().get(type);
								if (dt != null)
								{
									componentfinal.getDataFields()[j].getDataType().setType(type);
									componentfinal.getDataFields()[j].getDataType().setFormatMask(dt.getPresentationMask());
								}
							}
							if (componentfinal.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
								componentfinal.getDataFields()[j].getDataType().setFormatMask(a.a(""));
							}
							if (componentfinal.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
								componentfinal.getDataFields()[j].getDataType().setFormatMask(a.a(""));
							}
							j++;
						}
						if (componentfinal.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
							componentfinal.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
						}
						if (componentfinal.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
							componentfinal.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
						}
						// A DB-aware component with no fields throws here and is reported in
						// errors by the catch below; a blank description falls back to the
						// component's field.
						String description = componentfinal.getDataFields()[0].getDescription();
						if (description.trim().length() == 0) {
							description = componentfinal.getField();
						}
						j = 0;
						while (j < componentfinal.getDataFields().length)
						{
							componentfinal.getMetaDatas()[j].setDescription(description);
							componentfinal.getMetaDatas()[j].setGridField(componentfinal.getName());
							j++;
						}
						// Only 'Z' components with a blank DESCRICAO receive the derived
						// description.
						if ((componentfinal.getType() == 'Z') && (componentfinal.getProperty(ComponentProperty.DESCRICAO).trim().length() == 0)) {
							componentfinal.setProperty(ComponentProperty.DESCRICAO, description);
						}
						// Read-only when any bound field is not a column of the main table
						boolean okfornull = false;
						String[] arrayOfString4;
						int i5 = (arrayOfString4 = metaDatafields).length;
						for (int i4 = 0; i4 < i5; i4++)
						{
							String fi = arrayOfString4[i4];
							// For fields [A, B] where only A is a main-table column, okfornull
							// becomes true and the component is made read-only.
							okfornull = (okfornull | !tablesColumns.contains(fi));
						}
						String[] arrayOfString5;
						int i6 = (arrayOfString5 = metaDatafields).length;
						// Stops at the first main-table field, so a component joins mainCom at
						// most once per analysis; 'Z' and 'I' components never become
						// screen-editable.
						for (int k = 0; k < i6; k++)
						{
							String fi = arrayOfString5[k];
							if (tablesColumns.contains(fi))
							{
								this.mainCom.add(componentfinal);
								if (componentfinal.getType() == 'I') {
									this.mainImages.add(componentfinal);
								}
								if((componentfinal.getType() != 'Z') && (componentfinal.getType() != 'I')) {
									this.screenEditables.add(componentfinal);
								}
								break;
							}
						}
						componentfinal.setReadOnly(okfornull);
						String[] arrayOfString6;
						int i7 = (arrayOfString6 = metaDatafields).length;
						// Any auto-increment column also makes the component read-only.
						for (int k = 0; k < i7; k++)
						{
							String fi = arrayOfString6[k];
							if ((!componentfinal.isReadOnly()) && (rs.getMetaData().isAutoIncrement(rs.findColumn(fi)))) {
								componentfinal.setReadOnly(true);
							}
						}
						String[] arrayOfString7;
						int i8 = (arrayOfString7 = metaDatafields).length;
						// A writable component in the updatable list becomes editable. It is
						// required either from the column's nullability or unconditionally,
						// depending on an advanced system property whose default differs for
						// legacy systems.
						for (int k = 0; k < i8; k++)
						{
							String fi = arrayOfString7[k];
							if ((!componentfinal.isReadOnly()) && (this.updatable.contains(fi)))
							{
								if (this.sys.getAdvancedProperty(a.a(""), this.sys.isLegacy() ? "" : a.a("")).equals("")) {
									componentfinal.setRequired(WFRData.isNoNull(rs, fi));
								} else {
									componentfinal.setRequired(true);
								}
								this.editables.add(componentfinal);
								break;
							}
						}
					}
					// Runs for every own component, DB-aware or not, with the form's data-source
					// connection.
					componentfinal.createSQLMetaData(db);
				}
				catch (Exception e)
				{
					this.errors.add(Functions.formatHTMLError(e, componentfinal, this));

					logger.error("", this.codeStr, e);
				}
			}
			// Runs after the data fields exist so the per-field format mask adjustments can apply.
			defineComponentMask();
		}
		catch (Exception e)
		{
			this.errors.add(Functions.formatHTMLError(e, this));

			logger.error("", this.codeStr, e);
		}
		finally
		{
			DBConnection.close(rs);
		}
	}

	/**
	 * Path for forms without SQL: masks are derived first, then each component's SQL metadata;
	 * per-component failures are only logged, not added to errors.
	 */
	protected void analizeComponents()
	{
		try
		{
			defineComponentMask();
			String conn = this.getProperty(ComponentProperty.FONTEDEDADOS);
			DBConnection db = this.db.getDBConnection(conn);
			for (int i = 0; i < this.ownComponents.size(); i++)
			{
				WFRComponent comp = this.ownComponents.get(i);
				try
				{
					comp.createSQLMetaData(db);
				}
				catch (Exception e)
				{
					logger.error("", this.codeStr, e);
				}
			}
		}
		catch (Exception e)
		{
			this.errors.add(Functions.formatHTMLError(e, this));

			logger.error("", this.codeStr, e);
		}
	}

	public Map<String, List<WFRComponent>> getComponentsGroupByField()
	{
		return this.componentsByField;
	}

	public boolean getIMGFirst()
	{
		return this.img_first;
	}

	public List<String> getExternalFormDependentRules()
	{
		return this.externalFormDependentRules;
	}

	public boolean getAllowReportsDefault()
	{
		return this.allowReportsDefault;
	}

	/**
	 * Marks each non-'D' component dependent when one of its DB-aware fields has more than one
	 * component in componentsByField, which also counts parameter users. Otherwise it is dependent
	 * when another non-'D' component canChange one of its fields or parameters. With X and Y both
	 * bound to F, both become dependent. 'D' components are left unchanged.
	 */
	public void checkDependences()
	{
		Object[] comp = this.components.values().toArray();
		for (int i = 0; i < comp.length; i++)
		{
			boolean inDependencies = false;
			WFRComponent component = (WFRComponent)comp[i];
			if (component.getType() != 'D')
			{
				String[] fields = component.getFields();
				String[] arrayOfString1;
				int j = (arrayOfString1 = fields).length;
				for (int k =  0 ; k < j; k++)
				{
					String s = arrayOfString1[k];
					if (component.isDBAware()) {
						// Reassigned per field; the break keeps the first true result.
						inDependencies = getComponentsByField(s).size() > 1;
					}
					if (inDependencies) {
						break;
					}
				}
				if (!inDependencies)
				{
					ArrayList auxfields = new ArrayListCI();
					if (component.isDBAware())
					{
						String[] arrayOfString2;
						int p = (arrayOfString2 = fields).length;
						for (int o = 0; o < p; o++)
						{
							String s = arrayOfString2[o];
							auxfields.add(s);
						}
					}
					auxfields.addAll(component.getParameters());
					auxfields.trimToSize();
					
					for (int sp = 0; sp < auxfields.size(); sp++)
					{
						for (int sc = 0; sc < comp.length; sc++) {
							if ((comp[sc] != component) && (((WFRComponent)comp[sc]).getType() != 'D') && 
									(((WFRComponent)comp[sc]).canChange((String)auxfields.get(sp))))
							{
								inDependencies = true;

								break;
							}
						}
						if (inDependencies) {
							break;
						}
					}
				}
				component.setDependence(inDependencies);
			}
		}
	}

	public boolean getFindTabAllowGridOrder()
	{
		return this.findTabAllowGridOrder;
	}

	public void setProperty(ComponentProperty key, String value)
	{
		// Writes to the form component when there is one and always to formProperties, keyed by
		// the property's description; getProperty reads only the form component.
		if (this.formComponent != null) {
			this.formComponent.setProperty(key, value);
		}
		this.formProperties.put(key.getDescription(), value);
	}

	public boolean getIMGLast()
	{
		return this.img_last;
	}

	public List<WFRForm> getRecursiveGrids()
	{
		// Triggers lazy resolution; a failure is printed and swallowed, and whatever was collected
		// so far is returned.
		try
		{
			processRecursiveForms();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this.recursiveGrids;
	}

	protected void addComponentByField2(WFRComponent comp, String fullFieldName)
	{
		// Empty names are ignored; the key uses comp's own form code, and a component is listed
		// only once per key.
		if (fullFieldName.length() > 0) {
			fullFieldName = fullFieldName + a.a("") + comp.getForm().getCode();
			ArrayList lComp = null;
			if (this.componentsByField2.containsKey(fullFieldName))
			{
				lComp = (ArrayList)this.componentsByField2.get(fullFieldName);
			}
			else
			{
				lComp = new ArrayList();
				this.componentsByField2.put(fullFieldName, lComp);
			}
            if (!lComp.contains(comp)) {
                lComp.add(comp);
            }
			lComp.trimToSize();
		}
	}

	public WFRForm(WFRSystem sys, DBConnection db, int code) throws Exception
	{
		this.allComponents = new ArrayList();
		this.allFields = new ArrayList();
		this.allFieldsMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.components = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField2 = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.componentsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.defaults = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.details = new HashMap();
		this.editables = new ArrayList();
		this.errors = new ArrayList();
		this.fieldsToUpdate = new ArrayListCI();
		this.formProperties = new WebrunProperties();
		this.gFields = new ArrayListCI();
		this.gridFields = new ArrayList();
		this.grids = new ArrayList();
		this.img_save_more = true;
		this.img_log = true;
		this.img_default_values = true;
		this.findTabAllowHTMLReport = true;
		this.findTabAllowTXTReport = true;
		this.findTabAllowXMLReport = true;
		this.findTabAllowListReport = true;
		this.findTabAllowGridOrder = true;
		this.findTabAllowGridOrderRemove = true;
		this.findTabAllowImportData = true;
		this.allowReportsDefault = true;
		this.keyFields = new ArrayListCI();
		this.mainCom = new ArrayList();
		this.mainImages = new ArrayList();
		this.invisibles = new ArrayList();
		this.masks = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.ownComponents = new ArrayList();
		this.parameters = new ArrayListCI();
		this.pKeys = new ArrayListCI();
		this.primaryKeys = new ArrayList();
		this.recursiveGrids = new ArrayList();
		this.recursiveSubForms = new ArrayList();
		this.reportCode = -1;
		this.screenEditables = new ArrayList();
		this.searchFields = new ArrayList();
		this.sFields = new ArrayListCI();
		this.sortedTabs = new ArrayList();
		this.SQL = "";
		this.subForms = new ArrayList();
		this.table = "";
		this.tabs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		this.updatable = new ArrayListCI();
		this.lastTabCreated = "";
		
		// sys and resources must be set before createFormProperties and create, which read them;
		// create also overwrites code from the properties.
		this.db = db;
		this.sys = sys;
		this.code = code;
		this.resources = sys.getResources();
		this.formProperties = createFormProperties();

		create(this.formProperties);
	}

	protected void addComponentByField(WFRComponent comp, String fullFieldName)
	{
		if (fullFieldName.length() > 0) {
			fullFieldName = fullFieldName + a.a("") + comp.getForm().getCode();
			ArrayList lComp = null;
			if (this.componentsByField.containsKey(fullFieldName))
			{
				lComp = (ArrayList)this.componentsByField.get(fullFieldName);
			}
			else
			{
				lComp = new ArrayList();
				this.componentsByField.put(fullFieldName, lComp);
			}
			if (!lComp.contains(comp)) {
				lComp.add(comp);
			}
			lComp.trimToSize();
		}
	}

	public int getY()
	{
		return this.posY;
	}
	
	public void addInvisibleComponent(WFRComponent comp)
	{
		// Null is ignored; the component is hidden by clearing its visible field directly.
		if (comp != null)
		{
			this.invisibles.add(comp);
			comp.visible = false;
		}
	}

	public boolean getIMGExit()
	{
		return this.img_exit;
	}

	public List<WFRForm> getRecursiveSubForms()
	{
		try
		{
			processRecursiveForms();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this.recursiveSubForms;
	}

    public void addComponent(WFRComponent component, String tabDescription)
    {
    	// An empty tab name reuses the previous tab, so after a component goes to tab Main, one
    	// added with an empty name also goes to Main.
    	if (tabDescription.length() == 0)
    	{
    		tabDescription = this.lastTabCreated;
    	}
        this.lastTabCreated = tabDescription;
    	WFRTab guiTab = null;
    	
        // Tabs are created on first use and looked up without case.
        if (this.tabs.containsKey(tabDescription))
        {
            guiTab = this.tabs.get(tabDescription);
        }
        else
        {
            guiTab = new WFRTab(tabDescription, this.resources);
            this.tabs.put(tabDescription, guiTab);
        }
        guiTab.addComponent(component);
        component.setTab(guiTab.getOrder());
        String[] arrayOfString;
        // Bound fields go to both field maps, parameters only to componentsByField.
        int i = (arrayOfString = component.getFields()).length;
        for (int j = 0; j < i; j++)
        {
            String s = arrayOfString[j];
            addComponentByField(component, s);
            addComponentByField2(component, s);
        }
        addComponentByName(component, component.getName());
        List<String> parameters = component.getParameters();
        for (int k = 0; k < parameters.size(); k++) {
            addComponentByField(component, parameters.get(k));
        }
        // Keyed by the code as a string, so a later component with the same code replaces the
        // earlier one here but stays in allComponents.
        this.components.put(String.valueOf(component.getCode()), component);
        this.allComponents.add(component);
    }

	public boolean getIMGPrint()
	{
		return this.img_print;
	}

	/**
	 * Runs once per form. 'G' components add their form and its recursive grids. 'D' components
	 * add their form to subforms and details, plus its recursive subforms and grids, so grids
	 * inside subforms also count. Only the recursive lists are deduplicated. The flag is set last,
	 * so an exception leaves it false and the next call scans again.
	 */
	private void processRecursiveForms() throws Exception
	{
		if (this.formsProcessed) {
			return;
		}
		Iterator it = this.components.values().iterator();
		while (it.hasNext())
		{
			WFRComponent comp = (WFRComponent)it.next();
			WFRForm frm;
			if (comp.getType() == 'G')
			{
				// The embedded form is resolved from the component's CODIGO_FORM through the
				// system, using this form's connection.
				frm = this.sys.getForm(comp.getProperty(ComponentProperty.CODIGO_FORM), this.db);
				this.recursiveGrids.add(frm);
				this.recursiveGrids.addAll(frm.getRecursiveGrids());
				this.grids.add(frm);
			}
			if (comp.getType() == 'D')
			{
				frm = this.sys.getForm(comp.getProperty(ComponentProperty.CODIGO_FORM), this.db);
				this.recursiveSubForms.add(frm);
				this.recursiveSubForms.addAll(frm.getRecursiveSubForms());
				this.recursiveGrids.addAll(frm.getRecursiveGrids());
				this.details.put(frm, comp);
				this.subForms.add(frm);
			}
		}
		this.recursiveSubForms = Functions.extractDistinctList(this.recursiveSubForms);
		this.recursiveGrids = Functions.extractDistinctList(this.recursiveGrids);

		this.formsProcessed = true;
	}

	public int getReportCode()
	{
		return this.reportCode;
	}

	public String getGuid()
	{
		return this.guid;
	}

	public List<WFRComponent> getMainImages()
	{
		return this.mainImages;
	}

	public boolean getLogable()
	{
		return this.logable;
	}

	public WFRSystem getSystem()
	{
		return this.sys;
	}

	protected void addComponentByName(WFRComponent comp, String tagName)
	{
		// Empty names are ignored; the key carries comp's own form code, and the first component
		// registered under a key is kept.
		if (tagName.length() > 0) {
			tagName = tagName + a.a("") + comp.getForm().getCode();
			if (!this.componentsByName.containsKey(tagName))
			{
				this.componentsByName.put(tagName, comp);
			}
		}
	}

	public List<WFRForm> getGrids()
	{
		return this.grids;
	}

	public List<WFRComponent> getAllComponents()
	{
		return this.ownComponents;
	}

	/**
	 * Called by setLogable after the flag changes, with the caller's connection.
	 */
	protected abstract void updateLog(boolean l, DBConnection db) throws Exception;

	protected void create(WebrunProperties fp) throws Exception
	{
		// These replace the code passed to the constructor and set the identity used by later
		// lookups and logging.
		this.code = fp.getInt(a.a(""));
		this.codeStr = fp.getString(a.a(""));
		this.description = fp.getString(a.a(""));
		
		logger.info("", this.sys.getCode(), a.a("") + this.code + a.a("") + fp.getString(a.a("")));
		
		// Boolean.parseBoolean yields true only for the text true, ignoring case, and false for
		// null, so these constructor defaults hold only when the property says true.
		setFindTabAllowHTMLReport(Boolean.parseBoolean(fp.getString(a.a(""))));
		setFindTabAllowTXTReport(Boolean.parseBoolean(fp.getString(a.a(""))));
		setFindTabAllowXMLReport(Boolean.parseBoolean(fp.getString(a.a(""))));
		setFindTabAllowListReport(Boolean.parseBoolean(fp.getString(a.a(""))));

		setFindTabAllowGridOrder(Boolean.parseBoolean(fp.getString(a.a(""))));
		setFindTabAllowGridOrderRemove(Boolean.parseBoolean(fp.getString(a.a(""))));
		setFindTabAllowImportData(Boolean.parseBoolean(fp.getString(a.a(""))));
		setAllowReportsDefault(Boolean.parseBoolean(fp.getString(a.a(""))));

		// Each image flag is true only for a positive number.
		this.img_include = (fp.getInt(a.a("")) > 0);
		this.img_alter = (fp.getInt(a.a("")) > 0);
		this.img_delete = (fp.getInt(a.a("")) > 0);
		this.img_save = (fp.getInt(a.a("")) > 0);
		this.img_cancel = (fp.getInt(a.a("")) > 0);
		this.img_update = (fp.getInt(a.a("")) > 0);
		this.img_util = (fp.getInt(a.a("")) > 0);
		this.img_exit = (fp.getInt(a.a("")) > 0);
		this.img_print = (fp.getInt(a.a("")) > 0);
		this.img_help = (fp.getInt(a.a("")) > 0);
		this.img_next = (fp.getInt(a.a("")) > 0);
		this.img_last = (fp.getInt(a.a("")) > 0);
		this.img_first = (fp.getInt(a.a("")) > 0);
		this.img_previous = (fp.getInt(a.a("")) > 0);
		// Checked with containsKey so these three keep their true default when the property is
		// absent.
		if (fp.containsKey(a.a(""))) {
			this.img_save_more = (fp.getInt(a.a("")) > 0);
		}
		if (fp.containsKey(a.a(""))) {
			this.img_log = (fp.getInt(a.a("")) > 0);
		}
		if (fp.containsKey(a.a(""))) {
			this.img_default_values = (fp.getInt(a.a("")) > 0);
		}
		this.logable = fp.getBoolean(a.a(""));

		this.reportCode = fp.getInt(a.a(""));
		
		// Only the first character is kept, and only when the property is non-empty.
		if ((fp.getString(a.a("")) != null) && (fp.getString(a.a(""))
				.length() > 0)) {
			this.type = fp.getString(a.a("")).charAt(0);
		}
		this.posX = fp.getInt(a.a(""));
		this.posY = fp.getInt(a.a(""));
		this.width = fp.getInt(a.a(""));
		this.height = fp.getInt(a.a(""));
		this.guid = fp.getString(a.a(""));

		if ((fp.getString(a.a("")) != null) && (fp.getString(a.a("")).length() > 0)) {
			this.creationType = fp.getString(a.a("")).charAt(0);
		}
		// A null SQL becomes empty, and SQL matching the pattern below is also cleared; either way
		// create later takes the analizeComponents path.
		this.SQL = fp.getString(a.a(""));
		if (this.SQL == null) {
			this.SQL = "";
		}
		Pattern p = Pattern.compile(a.a(""), 32);
		Matcher m = p.matcher(this.SQL.trim().toUpperCase());
		if (m.matches()) {
			this.SQL = "";
		}
		// The main table comes from the SQL first, then from a property, and is never left null.
		this.table = WFRData.getMainTable(this.SQL);
		if ((this.table == null) || (this.table.length() == 0)) {
			this.table = fp.getString(a.a(""));
		}
		if (this.table == null) {
			this.table = "";
		}
		this.gFields = Functions.stringToList(fp.getString(a.a("")), a.a(""));
		this.sFields = Functions.stringToList(fp.getString(a.a("")), a.a(""));
		// Keys are split on two separators when configured; otherwise an immutable empty list,
		// which analizeFields replaces with the main-table columns.
		if ((fp.getString(a.a("")) != null) && (fp.getString(a.a("")).trim()
				.length() > 0)) {
			this.pKeys = Functions.stringToList(fp.getString(a.a("")), a.a(""), "\n");
		} else {
			this.pKeys = Collections.emptyList();
		}
		this.fieldsToUpdate = Functions.stringToList(fp.getString(a.a("")), "\n", a.a(""));

		this.keyFields = Functions.stringToList(fp.getString(a.a("")), "\n", a.a(""));

		// The defaults text has one separator replaced by newlines before being split into a
		// field-to-value map.
		this.defaults = Functions.stringToMap(
				fp.getString(a.a(""), true).replaceAll(a.a(""), "\n"), "\n", "");

		this.masks = Functions.stringToMap(fp.getString(a.a("")), "\n", "");
		String updt = fp.getString(a.a(""));
		if (updt != null) {
			// The updatable text may be null; otherwise one separator is replaced by newlines and
			// the text trimmed before splitting.
			updt = updt.replaceAll(a.a(""), "\n").trim();
		}
		this.updatable = Functions.stringToList(updt, "\n");

		this.parameters = WFRData.getParams(this.SQL);
		// Sorting then reversing gives descending order: P1, P10, P2 becomes P2, P10, P1, so P10
		// precedes P1.
		Collections.sort(this.parameters);
		Collections.reverse(this.parameters);

		List<WFRComponent> comp = createComponentsList();
		createComponents(comp);
		if (this.SQL.trim().length() > 0) {
			analizeFields();
		} else {
			analizeComponents();
		}
		
		checkDependences();
		
		// The find tab is registered under a fixed key with a label built from the LABEL_FIND
		// resource, and its third constructor argument is true.
		this.tabs.put(a.a(""), new WFRTab(a.a("") + this.resources.getString(ExceptionMessage.LABEL_FIND), this.resources, true));

		// Sorted by WFRTab's natural ordering, unlike processForm.
		this.sortedTabs = new ArrayList(this.tabs.values());
		Collections.sort(this.sortedTabs);

		createJSManager();
		int mainFunc = -1;
		try
		{
			// A missing or non-numeric system CODIGO_FORM leaves -1, so isSystemMainForm is false.
			mainFunc = Integer.parseInt(this.sys.getProperty(ComponentProperty.CODIGO_FORM));
		}
		catch (Exception localException) {}
		this.isSystemMainForm = mainFunc > 0;

		this.onlyManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_ADMINISTRADOR));
		this.onlyRootManager = Functions.stringToBoolean(getProperty(ComponentProperty.SOMENTE_SUPER_ADMINISTRADOR));
		// External forms take dependent rules from their property, split on two separators.
		// Without that property they collect the rule parameter of every server-rule action in one
		// form action type and in all actions of non-'F' components, without duplicates, and write
		// the list back as a property.
		if ((!a.a("").equals(this.description)) && (isExternal()))
		{
			String deps = getProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES).trim();
			if (deps.length() > 0)
			{
				this.externalFormDependentRules = Functions.stringToList(deps, a.a(""), "\n");
			}
			else
			{
				this.externalFormDependentRules = new ArrayList();
				
				List aux = (List)this.actions.get(a.a(""));
				if (aux != null) {
					for (int i = 0; i < aux.size(); i++)
					{
						WFRAction acao = (WFRAction)aux.get(i);
						if (acao.isServerRule())
						{
							String ruleName = acao.getParam(a.a(""));
							if (!this.externalFormDependentRules.contains(ruleName))
							{
								this.externalFormDependentRules.add(ruleName);
							}
						}
					}
				}
				Iterator<String> it = this.components.keySet().iterator();
				while (it.hasNext())
				{
					String key = it.next();
					WFRComponent component = this.components.get(key);
					if (component.getType() != 'F')
					{
						Iterator<List<WFRAction>> acoes = component.getAllActions().values().iterator();
						while (acoes.hasNext())
						{
							aux = (List)acoes.next();
							for (int i = 0; i < aux.size(); i++)
							{
								WFRAction acao = (WFRAction)aux.get(i);
								if (acao.isServerRule())
								{
									String ruleName = acao.getParam(a.a(""));
									if (!this.externalFormDependentRules.contains(ruleName))
									{
										this.externalFormDependentRules.add(ruleName);
									}
								}
							}
						}
					}
				}
				setProperty(ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES, Functions.listToString(this.externalFormDependentRules, a.a("")));
			}
		}
	}

	public void setOnlyRootManager(boolean only)
	{
		this.onlyRootManager = only;
	}

	public boolean getIMGUpdate()
	{
		return this.img_update;
	}

	public boolean getIMGNext()
	{
		return this.img_next;
	}

	public Map<String, List<WFRComponent>> getComponentsGroupByField2()
	{
		return this.componentsByField2;
	}

	public List<WFRTab> getSortedtabs()
	{
		return this.sortedTabs;
	}

	public boolean getFindTabAllowTXTReport()
	{
		return this.findTabAllowTXTReport;
	}

	public boolean onlyManager()
	{
		return this.onlyManager;
	}

	private boolean hasSubForms()
	{
		return (this.getSubForms() != null) && (!this.getSubForms().isEmpty());
	}

	public List<WFRComponent> getScreenEditableComponents()
	{
		return this.screenEditables;
	}
	
	public int getWidth()
	{
		return this.width;
	}

	public boolean getIMGUtil()
	{
		return this.img_util;
	}

	public boolean getIMGDefaultValues()
	{
		return this.img_default_values;
	}
	
	@Override
	public WFRForm getForm()
	{
		return this;
	}

	public WFRComponent getDetailPanel(WFRForm frm)
	{
		// Null for forms that are not subforms, or before processRecursiveForms has run.
		return this.details.get(frm);
	}

	public boolean isSystemMainForm()
	{
		return this.isSystemMainForm;
	}

	public WFRRuleJSManager getRuleJSManager()
	{
		return this.ruleJSManager;
	}

	public boolean getFindTabAllowHTMLReport()
	{
		return this.findTabAllowHTMLReport;
	}

	public List<WFRForm> getRecursiveDistinctGrids()
	{
		// Same list as getRecursiveGrids, which processRecursiveForms already deduplicates.
		return getRecursiveGrids();
	}

	public boolean onlyRootManager()
	{
		return this.onlyRootManager;
	}

	public List<WFRComponent> getEditableComponents()
	{
		return this.editables;
	}

	public boolean getFindTabAllowListReport()
	{
		return this.findTabAllowListReport;
	}

	public boolean getFindTabAllowImportData()
	{
		return this.findTabAllowImportData;
	}

	public boolean getIMGSaveMore()
	{
		return this.img_save_more;
	}

	public Map<String, String> getDefaultValues()
	{
		return this.defaults;
	}

	public String getColor()
	{
		// Computed from the COR property on first use and cached; a null result is recomputed next
		// time.
		if (this.color == null) {
			this.color = WFRAppearance.getColor(getProperty(ComponentProperty.COR));
		}
		return this.color;
	}
	
	public int getComponentsMinAreaHeight()
	{
		// The largest y plus height over all components, plus 20 each when tabs are on. Components
		// at (y=10, h=30) and (y=50, h=20) give 70, or 90 with tabs. A result of zero, as with no
		// components, is recomputed on every call.
		if (this.componentsMinAreaHeight <= 0)
		{
			boolean useTabs = Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
			Iterator<String> keys = getComponents().keySet().iterator();
			
			while (keys.hasNext())
			{
				String key = keys.next();
				int h = getComponent(key).getHeight() + getComponent(key).getY();
				if (useTabs) {
					h += 20;
				}
				if (h > this.componentsMinAreaHeight) {
					this.componentsMinAreaHeight = h;
				}
			}
		}
		return this.componentsMinAreaHeight;
	}

	public DBConnection getConnection(DBConnection database) throws Exception
	{
		// Picks the connection named by the form's data source property from the given database.
		return database.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
	}

	public boolean getIMGLog()
	{
		return this.img_log;
	}

	public void setOnlyManager(boolean only)
	{
		this.onlyManager = only;
	}

	public WFRComponent getComponent(String name)
	{
		return this.components.get(name);
	}

	public String getProperty(ComponentProperty key, String defaultvalue)
	{
		// Returns an empty string, not defaultvalue, when there is no form component.
		if (this.formComponent == null) {
			return "";
		}
		return this.formComponent.getProperty(key, defaultvalue);
	}

	public int getWindowHeight()
	{
		// Starting from getHeight 365: no navigation and no tabs gives 303, tabs without
		// navigation 323, and navigation with or without tabs 365, because the final step undoes
		// the no-tabs subtraction.
		int fh = getHeight();
		boolean shownav = Functions.stringToBoolean(getProperty(ComponentProperty.NAVEGACAO));
		if (!shownav) {
			fh -= 42;
		}
		boolean useTabs = Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
		if (!useTabs) {
			fh -= 20;
		}
		if ((shownav) && (!useTabs)) {
			fh += 20;
		}
		return fh;
	}

	public int getComponentsMinAreaWidth()
	{
		// The largest x plus width over all components, cached once positive; (x=10, w=100) and
		// (x=200, w=50) give 250.
		if (this.componentsMinAreaWidth <= 0)
		{
			Iterator<String> keys = getComponents().keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				int w = getComponent(key).getWidth() + getComponent(key).getX();
				if (w > this.componentsMinAreaWidth) {
					this.componentsMinAreaWidth = w;
				}
			}
		}
		return this.componentsMinAreaWidth;
	}

}
