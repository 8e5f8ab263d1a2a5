/*
 * Renders one form definition as an HTML page with embedded script, and drives record navigation,
 * editing, inserting, posting and deleting on the form's result set. Construction (a constructor
 * or create) loads the form, checks the user's permissions, obtains the result set from a data
 * rule or from WFRData, and records the starting modes. createElements lazily builds one
 * HTMLElement per allowed component, grouped by tab. Every cursor move and write operation first
 * updates the result set, then forwards the same call to those elements. design is the full-page
 * entry point; innerHTML writes a partial refresh; postUpdates and delete wrap their work in a
 * connection transaction when default rules apply.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.WFRAvailableRuleType;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLForm implements ResultSetModes {

	/**
	 * Set by postUpdates when the posted row was an insert. cancelUpdates reads it, for a result
	 * set that is not cached, to decide whether to copy the new row into the cache.
	 */
	protected boolean inserted;

	/**
	 * True when the form was opened with filter or link criteria. Both create methods always set
	 * it to true. It is written into the navigation and on-load script so the page knows it shows
	 * a filtered set.
	 */
	protected boolean filterMode;

	protected HTMLInterface htmli;
	protected WFRForm form;
	
	protected HTMLAction action;

	protected WFRData data;
	
	protected WFRSystem sys;
	
	/**
	 * Field names a component must be bound to in order to be built. Null means no restriction;
	 * see isAllowedField.
	 */
	private List allowedFields;
	
	/**
	 * Component type characters that may be built. Null lets every type through. Because getType
	 * is a char, contains compares boxed Character values, so the list must hold Character
	 * objects.
	 */
	private List allowedComponents;

	/**
	 * Copied from the refreshData argument of postUpdates. end reloads the row after a post only
	 * when it is true.
	 */
	protected boolean refreshData;
	
	/**
	 * Kind of the last post: a blank before it starts, 'I' for an insert, 'A' for an update. error
	 * uses 'A' to decide whether pending row changes are cancelled.
	 */
	protected char type;

	protected PrintWriter out;

	protected int top;

	/**
	 * Vertical offset of the tab area. designJsTabs changes this field in place: it sets it to 0
	 * for one navigation setting, or adds 20 when tabs are on top, which gives 62 from the default
	 * of 42.
	 */
	protected int tabTop = 42;

	protected int left;

	protected int tabLeft;

	/**
	 * Set by postUpdates to the logChange flag on inserts only. end then calls include() so that a
	 * fresh insert row follows the saved one.
	 */
	protected boolean include;

	/**
	 * Maps component names to built elements. It is filled only by createElements and stays null
	 * until that method has run.
	 */
	protected Map<String, HTMLElement> elemsByName;
	/**
	 * Read from configuration by every construction path. When true, scripts are listed one by one
	 * and merging is repeated on every call instead of once.
	 */
	private boolean DEBUG;
	protected Criteria filter = Criteria.BLANK_CRITERIA;

	protected ResultSet rs;

	/**
	 * Set by postUpdates after an update. end then calls updateRow on the result set.
	 */
	protected boolean update;

	/**
	 * Records whether postUpdates or delete opened a transaction, so that commit or rollback is
	 * only attempted when one was started.
	 */
	private boolean transactionStarted;

	/**
	 * All built elements in the order set by the comparator in createElements. edtelements holds
	 * the subset that accepts user input and is not read-only.
	 */
	protected List<HTMLElement> elements;
	protected List<HTMLElement> edtelements;
	
	protected AccessType access = AccessType.NORMAL;

	private static Logger logger = Logger.getLogger(HTMLForm.class);

	protected boolean showMenu;

	protected boolean wasIncludeMode;
	protected boolean wasEditMode;

	protected boolean developmentMode;

	protected boolean browseMode = true;

	protected boolean editMode;

	/**
	 * Elements of each tab. The key is a fixed prefix joined to the tab's hashCode, and
	 * designJsTabs must build the key the same way to find them.
	 */
	protected Map<String, List<HTMLElement>> tabs;

	/**
	 * Component id under which an embedded form's result set is stored. It is set only by the
	 * create overload that takes comId, and refreshPK uses it to pick its reload path.
	 */
	protected String comID;

	/**
	 * Time at which the instance was created. The construction paths subtract it from the current
	 * time to fill loadTime.
	 */
	private long tini = System.currentTimeMillis();

	protected String id;

	protected List<HTMLForm> children = new ArrayList<>();

	protected int mode;
	
	/**
	 * Background image path. design sets it before it calls designJsTabs, which reads it to decide
	 * between an image and a background color.
	 */
	private String image = "";

	public static final String DESKTOP_PRESENTATION = "";
	public static final String WEB_PRESENTATION = "";
	
	/**
	 * Maps each component to its element. It is filled together with elemsByName in
	 * createElements.
	 */
	protected Map<WFRComponent, HTMLElement> elemsByCom;

	protected HTMLFormSearch search;
	
	private long loadTime;

	protected boolean includeMode;
	
	protected Resources resources;

	/**
	 * Fifteen script names that designImportLight passes to mergeImports when rendering a form.
	 */
	private static final String[] DEFAULT_FORM_JS_IMPORT = new String[] { a.a(""),
			a.a(""), a.a(""),
			a.a(""), a.a(""),
			a.a(""), a.a(""), a.a(""), a.a(""),
			a.a(""), a.a(""), a.a(""), a.a(""),
			a.a(""), a.a("") };

	/**
	 * Thirteen script names that designImportLight passes to mergeImports when rendering a report.
	 */
	private static final String[] DEFAULT_REPORT_JS_IMPORT = new String[] {
			a.a(""), a.a(""), a.a(""),
			a.a(""), a.a(""),
			a.a(""), a.a(""), a.a(""), a.a(""),
			a.a(""), a.a(""), a.a(""), a.a("") };

	/**
	 * Shared by every instance in the JVM. Once a merge succeeds it is set to true, and later
	 * merges are skipped unless DEBUG is on.
	 */
	protected static boolean merged;

	/**
	 * Static and shared by all instances. createElements sets it to the translated name of the
	 * last tab that holds a detail panel.
	 */
	protected static String lastTab;

	/**
	 * This pattern and the two below classify each rule parameter in designExecuteRule. They are
	 * tried in a fixed order (literal, then non-DB-aware field, then field), and group 1 of the
	 * match is used.
	 */
	private static final Pattern literalPattern = Pattern.compile(a.a(""));

	private static final Pattern fieldPattern = Pattern.compile(a.a(""));

	private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));

	protected HttpServletRequest request;

	protected HttpServletResponse response;
	
	/**
	 * Script statements collected by addOnLoad while components are designed. designOnload writes
	 * them out later.
	 */
	protected List<String> onLoad = new ArrayList<>();

	protected String url = "";
	
	//Methods--------------------------
	public void designJsComponents(String name) throws Exception {
		// For every element, writes its script component. Unless security removes the element as
		// an invisible field, it also writes a line joining name to the component code and
		// registers the element's on-load events.
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			HTMLElement elem = elements.get(i);
			elem.designJsComponent();
			if (!elem.securityPermissionRemoveInvisibleFields()) {
				out.println(name + a.a("")+elem.getComponent().getCode()+a.a(""));
				addOnLoad(elem);
			}
		}
	}

	public CachedResultSet getResultSet() {
		// The cast fails with ClassCastException if the form holds a result set of another type.
		return (CachedResultSet) rs;
	}

	public void setAllowedComponets(List autorizeds) {
		allowedComponents = autorizeds;
	}

	public void setHttpServletRequest(HttpServletRequest request) {
		// The search helper is updated only when the same system and form property tests used by
		// the first constructor pass, because only then did that constructor create it.
		this.request = request;
		if ((data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))||
			(data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
			if ((form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))||
				(form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
				search.setRequest(request);
			}
		}
		// Elements may not be built yet. Those built later receive the request from
		// createElements.
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).setHttpServletRequest(request);
			}
		}
	}

	public void refreshAll() throws Exception {
		// Reloads the whole data set through WFRData. setResultSet then stores it for the form
		// code and rebinds every element to it.
		ResultSet rs = data.refreshData(String.valueOf(form.getCode()), (WFRResultSet)this.rs);
		setResultSet(rs);
	}

	public HTMLForm(HTMLInterface interf, WFRSystem wfr_system, String id, WFRData wfr_data, PrintWriter interf_saida, boolean menu, boolean loadData, HttpServletRequest request) throws Exception {
		// Order matters here: the form must be loaded before verifySecurity can check its
		// permissions, and invisible fields from the request are registered before any element is
		// built.
		this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
		htmli = interf;
		this.id = id;
		sys = wfr_system;
		data = wfr_data;
		out = interf_saida;
		showMenu = menu;
		developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);
		this.request = request;
		top = 0;
		left = 0;
		form = wfr_system.getForm(id, wfr_data.connection());
		verifySecurity();
		defineInvisibleFields(request);
		rs = null;
		if (loadData) {
			// When the form defines actions for this event, the data comes from a rule through
			// onGetDataResultSet, reusing stored data. Otherwise the result set stored for the
			// form id is fetched.
			if (form.getActions(a.a("")) != null) {
				rs = onGetDataResultSet(false);
			} else {
				rs = wfr_data.getFormResultSet(id, request);
			}
		}
		// The modes come from the state of the result set. The was-copies keep the starting modes,
		// because innerHTML still needs them after a post or cancel has reset includeMode and
		// editMode.
		includeMode = wfr_data.isInInsert(rs);
		editMode = wfr_data.isInEdit(rs);
		wasIncludeMode = includeMode;
		wasEditMode = editMode;
		filter = wfr_data.getFormFilter(String.valueOf(form.getCode()));
		Criteria link = wfr_data.getFormLink(String.valueOf(form.getCode()));
		// A non-empty filter or link criteria puts the form in filter mode. Both sets of criteria
		// are looked up by the form code.
		if (filter.size() > 0 || link.size() > 0) {
			filterMode = true;
		}
		if ((wfr_data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))||
			(wfr_data.getSystem().getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
			if ((form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))||
				(form.getProperty(ComponentProperty.FORMULARIO_LOCALIZAR).toString().equals(""))) {
				search = new HTMLFormSearch(this, rs, wfr_system, id, wfr_data, interf_saida, request);
			}
		}
		action = new HTMLAction(wfr_data, wfr_system, form, rs, null);
		// A form that is inserting, or that has neither the alter nor the include button enabled,
		// does not start in browse mode.
		if (includeMode || !editable()) {
			this.browseMode = false;
		}
		loadTime = (System.currentTimeMillis()-tini);
	}

	public HTMLForm(HTMLInterface interf, WFRSystem wfr_system, String id, String comId, WFRData wfr_data, PrintWriter interf_saida, Criteria filter, boolean skipLoadData, HttpServletRequest request) throws Exception {
		// Used for forms embedded in a component: the result set is stored under comId rather than
		// under the form code.
		create(interf, wfr_system, id, comId, wfr_data, interf_saida, filter, skipLoadData, request);
	}

	public void setBrowseMode(boolean browse) {
		browseMode = browse;
	}
	
	public boolean importGridCss(List<HTMLElement> elems) {
		// Searches the elements, and recursively each detail panel's form, for a grid and stops at
		// the first one found. A null list gives false.
		if (elems != null) {
			for (HTMLElement elem : elems) {
				if (elem instanceof HTMLGrid) {
					return true;
				} 
				else
				if (elem instanceof HTMLDetailPanel) {
					HTMLDetailPanel dt = HTMLDetailPanel.class.cast(elem);
					if (importGridCss(dt.getCreationForm().getElements())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void designCss() {
		// Writes the skin stylesheet and, if any grid exists at any depth or the system imports
		// all scripts, the grid stylesheet. elements may still be null here, which importGridCss
		// handles.
		if ("".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO))) {
			out.println(a.a(""));
		}
		out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
		boolean needJGrid = (sys.importAllJSScripts() || importGridCss(elements));
		
		if (needJGrid) {
			out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
		}
	}
	
	public void designOnload() throws Exception {
		out.println(a.a(""));
		
		// A missing mode parameter counts as 0, which writes nothing extra. A value that is not an
		// integer makes Integer.parseInt throw NumberFormatException.
		String modo = request.getParameter(a.a(""));
		modo = (modo == null ? "0" : modo); 
		
		switch (Integer.parseInt(modo)) {
		case 1 : {
			//browse
			out.println(a.a(""));
			out.println(a.a("")+filterMode+a.a(""));
			break;
		}
		case 2 : {
			//filter
			out.println(a.a(""));
			out.println(a.a("")+filterMode+a.a(""));
			break;
		}
		case 99 : {
			out.println(a.a(""));
			break;
		}
		default:
			break;
		}

		// System-level script rules are written only for the system's main form and only when the
		// request parameter reads as true. Boolean.valueOf gives false for a missing parameter.
		if (getWFRForm().isSystemMainForm()) {
			boolean processRulePublic = Boolean.valueOf(request.getParameter(a.a(""))); 
			if (processRulePublic) {
				HTMLAction act = new HTMLAction(data, sys, sys, null, null);
				List list = act.getAction(a.a(""), WFRAvailableRuleType.JS);
				if (!list.isEmpty()) {
					out.println(a.a(""));
					for(Iterator it = list.iterator(); it.hasNext(); ) {
						String s = (String) it.next();
						out.println("  "+s+a.a(""));
					}
				}
			}
		}
		
		List list = action.getAction(a.a(""), WFRAvailableRuleType.JS);
		if (!list.isEmpty()) {
			out.println(a.a(""));
			for(Iterator it = list.iterator(); it.hasNext(); ) {
				String s = (String) it.next();
				out.println("  "+s+a.a(""));
			}
		}
		
		if (getWFRForm().isSystemMainForm()) {
			boolean executeRule = Boolean.valueOf(request.getParameter(a.a(""))); 
			if (executeRule) {
				// Integer.parseInt of the system form property throws if it is not numeric. The
				// system rule runs only on the form configured as the system form.
				int executeFormCode = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
				
				if (getWFRForm().getCode() == executeFormCode) {
					htmli.executeRule(sys, a.a(""), new WFRFormData(), new InnerPrintWriter(out), request, this.response);
				}
			}
		}
		
		// Two server rules of this form run in this order. Failures are written to the page by
		// executeRule rather than thrown.
		executeRule(a.a("")); 
		executeRule(a.a(""));
		
		if (htmli.isDevelopmentMode()) {
			out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME))+a.a(""));
			out.println(a.a(""));
		}
		out.println(a.a(""));
		// Errors are collected from the form, each of its subforms and every element, so that load
		// problems from any level reach the page.
		List errors = new ArrayList();
		errors.addAll(form.getErrors());
		for (int i = 0; i < form.getSubForms().size(); i++) {
			errors.addAll(form.getSubForms().get(i).getErrors());
		}
		for (int i = 0; i < elements.size(); i++) {
			HTMLElement elem = elements.get(i);
			errors.addAll(elem.getErrors());
		}
		out.println(a.a(""));

		Iterator itErros = errors.iterator();
		while (itErros.hasNext()) {
		    Object error = itErros.next();
			if (error instanceof HTMLError) {
				out.println("  "+Functions.getInteractionErrorMessage((HTMLError)error, resources));
			} else {
				out.println("  "+Functions.getInteractionErrorMessage(error.toString()));
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));
		
		// This extra statement is written only when at least one error was collected.
		if (errors.size() > 0) {
			out.println(a.a(""));
		}
		
		// Writes the on-load calls gathered by addOnLoad during component design.
		// designJsComponents or designJsTabs must therefore run before this method.
		for(Iterator it = onLoad.iterator(); it.hasNext(); ) {
			String onLoadStr = (String) it.next();
			out.println("  "+onLoadStr+a.a(""));
		}
		
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));

		// only the rules that use the executeAll function
		action.setExecuteRuleType(1);
		List actions = action.getAction(a.a(""));
		if (!actions.isEmpty()) {
			out.println(a.a(""));
			for(Iterator it = actions.iterator(); it.hasNext(); ) {
				String s = (String) it.next();
				out.println("  "+s+a.a(""));
			}
		}
		// The action object is shared with later getAction calls, so the execute type is restored
		// at once.
		action.setExecuteRuleTypeAsDefault();

		if (getWFRForm().isSystemMainForm()) {
			boolean processRulePublic = Boolean.valueOf(request.getParameter(a.a(""))); 
			if (processRulePublic) {
				// A separate HTMLAction on the system reads the system's own rules. Its execute
				// type is also reset after use.
				HTMLAction act = new HTMLAction(data, sys, sys, null, null);
				act.setExecuteRuleType(1);
				List systemActions = act.getAction(a.a(""));
				if (!systemActions.isEmpty()) {
					out.println(a.a(""));
					for(Iterator it = systemActions.iterator(); it.hasNext(); ) {
						String s = (String) it.next();
						out.println("  "+s+a.a(""));
					}
				}
				act.setExecuteRuleTypeAsDefault();
			}
		}
		
		out.println(a.a(""));
	}
	
	protected void designJsTabs() throws Exception {
		createElements();
		// Tabs on top and the navigation setting both change tabTop before any coordinates are
		// written below.
		boolean topTabs = form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""));
		if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			tabTop = 0;
		} else if (topTabs) {
			tabTop += 20;
		}
		// The written width is the form width minus 174, for example 626 for an 800 wide form.
		out.println(a.a("") + (form.getWidth() - 174) + a.a(""));
		if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
		}
		out.println(a.a(""));
		out.print(a.a("") + form.getSystem().getCode() + a.a("") + form.getCode() + a.a(""));
		// The tab area is at least the components' minimum size. Width example: with a form width
		// of 800, tabLeft 10 and a minimum of 600, it uses 800-10-5 = 785.
		int areaWidth = form.getComponentsMinAreaWidth();
		if (form.getWidth() - tabLeft - 5 > areaWidth) {
			areaWidth = form.getWidth() - tabLeft - 5;
		}
		int areaHeight = form.getComponentsMinAreaHeight();
		// Height example: with a window height of 600 and tabTop 42, the available height is
		// 600-42-3 = 555, and it is used when larger than the minimum area height.
		int windowHeight = form.getWindowHeight() - tabTop - 3;
		if (windowHeight > areaHeight) {
			areaHeight = windowHeight;
		}
		out.println(tabLeft + a.a("") + tabTop + a.a("") + areaWidth + a.a("") + areaHeight + a.a("") + topTabs + a.a(""));
		if (topTabs) {
			out.print(a.a(""));
		}
		if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		if (form.getProperty(ComponentProperty.EDITAR_AO_DUPLO_CLICAR).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		if (image.length() > 0) {
			out.println(a.a(""));
		} else if (form.getColor() != null) {
			out.println(a.a("") + form.getColor() + a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		boolean navigate = canNavigate();
		List sortedTabs = form.getSortedtabs();
		Iterator itTabs = sortedTabs.iterator();
		while (itTabs.hasNext()) {
			WFRTab tab = (WFRTab) itTabs.next();
			List tabActions = action.getAction(a.a(""));
			// The search tab gets a search entry only for side tabs, when the form has SQL, has no
			// data rule and the search-tab property allows it. Its components are never designed
			// here, because of the continue.
			if (tab.isSearchTab()) {
				if (navigate && !topTabs && !form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase(a.a(""))
						&& form.getSQL().trim().length() > 0 && form.getActions(a.a("")) == null) {
					out.print(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + form.getWidth() + a.a(""));
					out.println(form.getHeight() + a.a(""));
					String findParam = a.a("");
					if (tabActions != null && tabActions.size() > 0) {
						out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND))
								+ a.a("") + (String) tabActions.get(0) + a.a("") + findParam + a.a(""));
					} else {
						out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND))
								+ a.a("") + findParam + a.a(""));
					}
					out.println(a.a(""));
					// When the form opens as a search and no filter is applied, an extra statement
					// is written after the search tab.
					if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") && filter.size() == 0) {
						out.println(a.a(""));
					}
				}
				continue;
			}
			String tabName = Functions.translate(tab.getName(), form, sys.getApplicationResources());
			if (tabActions != null && tabActions.size() > 0) {
				out.println(a.a("") + Functions.stringToJs(tabName) + a.a("") + (String) tabActions.get(0) + a.a(""));
			} else {
				out.println(a.a("") + Functions.stringToJs(tabName) + a.a(""));
			}
			// Relies on createElements having filled tabs with the same key format; otherwise get
			// returns null and the loop fails.
			List tabElements = tabs.get(a.a("") + tab.hashCode());
			for (Iterator it = tabElements.iterator(); it.hasNext(); ) {
				HTMLElement elem = (HTMLElement) it.next();
				elem.designJsComponent();
				addOnLoad(elem);
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
	}
		
	public int getTabLeft() {
		return tabLeft;
	}

	public List<HTMLElement> getElements() {
		return elements;
	}

	public void edit() throws Exception {
		// Permissions are checked again before editing, so a user who lost access cannot switch an
		// already open form to edit.
		verifySecurity();
		editMode = true;
		browseMode = false;
		ResultSetProperties rsp = data.getResultSetProperties(rs); 
		// Properties may be missing for this result set. In that case only the local flags change.
		if (rsp != null) {
			rsp.setMode(EDIT_MODE);
		}
		
		createElements();
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).edit();
			}
		}
	}	

	public void previous() throws Exception {
		// The cursor moves first, so that elements read the new row after createElements rebinds
		// them.
		rs.previous();
		createElements();
		for (HTMLElement element : elements) {
			element.previous();
		}		

	}
		
	public boolean isFilterMode() {
		return filterMode;
	}
	
	public List<HTMLElement> getEditableElements() {
		return edtelements;
	}

	/**
	 * Joins the primary key values of the current row with a separator. The result is empty when
	 * there is no data or a row is being inserted. A null value or a read error adds an empty
	 * piece but keeps its separator: keys 5 and null give "5", the separator, then nothing.
	 */
	private String primaryKeys() throws Exception {
		List fields = form.getPrimaryKeys();
		String value = "";
		if (data.hasData(rs) && !data.isInInsert(this.rs)) {
			for (int i = 0; i < fields.size(); i++) {
				if (value.length() > 0) {
					value += a.a("");
				}
				String s = "";
				try {
					if (this.rs.getString(((WFRMetaData)fields.get(i)).getField()) != null) {
						s = this.rs.getString(((WFRMetaData)fields.get(i)).getField());
					}
				} catch (Exception e) {
				}
				value += s;
			}
		}
		return value;
	}
	/**
	 * Each create overload sets the form. Before that it is null.
	 */
	public WFRForm getWFRForm() {
		return form;
	}

	public void create(HTMLInterface interf, WFRSystem wfr_system, String id, String comId, WFRData wfr_data, PrintWriter interf_saida, Criteria filter, boolean skipLoadData, HttpServletRequest request) throws Exception {
		// This overload does not apply the invisible fields from the request, unlike the
		// constructor and the other create.
		this.comID = comId;
		this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));

		htmli = interf;
		this.id = id;

		sys = wfr_system;
		data = wfr_data;

		out = interf_saida;
	
		developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);

		this.request = request;

		top = 0;
		left = 0;
		this.filterMode = true;
		// uses the given criteria or an empty one
		if (filter == null) {
			filter = Criteria.BLANK_CRITERIA;
		}
		this.filter = filter;

		form = wfr_system.getForm(id, wfr_data.connection());

		verifySecurity();

		// A data rule takes priority and is forced to refresh unless loading is skipped. Otherwise
		// the result set stored under comId is used as a start, and it stays as is when
		// skipLoadData is true.
		if (form.getActions(a.a("")) != null) {
			rs = onGetDataResultSet(!skipLoadData);
		} else {
			rs = wfr_data.getObjectResultSet(comId);
			if (!skipLoadData) {
				ResultSet myRS = null;
				
				// The stored result set is reused only when the filter saved under the form id
				// joined to comId equals the new filter. Otherwise the form SQL, with system
				// parameters filled in, is searched again and both the result and the filter are
				// stored for the next call.
				if ((rs != null) && (wfr_data.getFormFilter(id+a.a("")+comId).equals(filter))) {
					myRS = wfr_data.getObjectResultSet(comId);
				} else {
					myRS = wfr_data.search(null, wfr_data.parseSystemParams(form.getSQL()), filter, filter.getJoinType(), false, form.getConnection(wfr_data.connection()), request);
					wfr_data.setFormFilter(id+a.a("")+comId, filter);
					wfr_data.setObjectResultSet(comId, myRS);
				}
	
				rs = myRS;
			}
		}

		// if the resultset is after the end, go back one position
		try {
			if (this.rs.isAfterLast()) {
				this.rs.previous();
			}
		} catch (Exception e) {
			// no records, nothing to do
		}

		// Unlike the other create, search and action are built even when no data was loaded.
		search = new HTMLFormSearch(this, this.rs, wfr_system, id, wfr_data, interf_saida, request);

		action = new HTMLAction(data, sys, form, this.rs, null);
		this.includeMode = wfr_data.isInInsert(this.rs);

		if (includeMode || !editable()) {
			this.browseMode = false;
		}

		loadTime = (System.currentTimeMillis()-tini);

	}
	
	public HTMLElement getElementByName(String name) {
		// Does not call createElements: the map is null until elements have been built.
		return elemsByName.get(name);
	}	
	
	public void setFormFilter(Criteria f) {
		filter = f;
	}
		
	public void setOffSetTop(int top) {
		// Also pushes the offset to elements already built. Those built later receive it in
		// createElements.
		this.top = top;
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).setOffSetTop(top);
			}
		}
	}
	
	public void setTabTop(int tabTop) {
		this.tabTop = tabTop;
	}
	
	private void setComponentDependences(Collection<WFRComponent> components, List<String> dependences) throws Exception {
		// Collects the script class names needed by components, recursing into detail forms. Grids
		// recurse only when they are editable, enabled and not read-only; detail panels always do.
		// A child's classes are added before its parent's, and each name is added once.
		if (components != null) {
			for (Iterator<WFRComponent> itComp = components.iterator(); itComp.hasNext();) {
				WFRComponent com = itComp.next();
				if (com.getType() == 'G') {
					if (com.getPropertyAsBool(ComponentProperty.EDITAVEL)
					 	&& com.isEnabled()
					 	&& !com.isReadOnly()) 
					{
						if (com.hasFormReference()) {
							WFRForm detForm = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
							if (detForm != null) {
								setComponentDependences(detForm.getComponents().values(), dependences);
							}
						}
					}
				} else
				if (com.getType() == 'D') {
					
					if (com.hasFormReference()) {
						WFRForm detForm = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
						if (detForm != null) {
							setComponentDependences(detForm.getComponents().values(), dependences);
						}
					}
				}
				
				String className = HTMLElementFactory.getComponentClassName(com);
				if (!dependences.contains(className)) {
					dependences.add(className);
				}
			}
		}
	}
	
	protected void designJsMakerController() throws Exception {
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode()+ a.a(""));
	}

	public int getOffSetTop() {
		return top;
	}
	
	public void setResultSet(ResultSet rs) throws Exception {
		// The result set is also stored under the form code, so that later requests for this form
		// find the same data.
		this.rs = rs;
		data.setFormResultSet(String.valueOf(form.getCode()), rs);
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).setResultSet(rs);
			}
		}
	}		
		
	public HTMLAction getAction() {
		return action;
	}	
	
	public void setTabLeft(int tabLeft) {
		this.tabLeft = tabLeft;
	}

	private boolean isAllowedComponent(WFRComponent com) {
		// Manager-only and root-manager-only components are dropped for other users before the
		// type list is checked.
		if (com.onlyRootManager() && !htmli.isRootManager()) {
			return false;
		}
		if (com.onlyManager() && !htmli.isManager()) {
			return false;
		}
		return allowedComponents == null || allowedComponents.contains(com.getType());
	}
	
	/**
	 * Writes each filter value into the current row. The row column is found through the first
	 * component metadata whose real field equals the key, ignoring case. Update errors are logged,
	 * not thrown, so one bad key does not stop the others.
	 */
	public void applyFilters() throws Exception {
		// only when there is data to set in the resultset
		if (data.hasData(rs)) {
			for (Iterator it = filter.getKeys(); it.hasNext(); ) {
				String key = (String)it.next();
				String keyLook = key;
				boolean encontrou = false;
				
				try {
					Iterator itComs = form.getAllComponents().iterator(); 
					for(; itComs.hasNext();) {
						WFRComponent com = (WFRComponent)itComs.next();
						WFRMetaData[] mts = com.getMetaDatas();
						for (int i = 0; i < mts.length; i++) {
							WFRMetaData mt = mts[i];
							if(mt.getRealField().equalsIgnoreCase(key)) {
								this.rs.updateObject(mt.getField(), filter.getItem(key).value);
								encontrou = true;
								break;
								
							}
						}
						if(encontrou) {
							break;
						}
					}
				} catch (Exception e) {
					logger.error(htmli.getUser(),sys.getCode(), e);
				}
	
				// not found in the metadata: use the key directly
				if(!encontrou) {
					try {
						// The column name is taken after the last occurrence of the separator in
						// the key, if there is one; otherwise the whole key is used.
						if(key.indexOf(a.a(""))!=-1) {
							keyLook = key.substring(key.lastIndexOf(a.a(""))+1, key.length());
						}
						this.rs.updateObject(keyLook, filter.getItem(key).value);
					} catch (Exception e) {
						logger.error(htmli.getUser(), sys.getCode(), e);
					}
				}
				
			}
		}
	}	

	public HTMLForm(HTMLInterface interf, WFRSystem wfr_system, String id, WFRData wfr_data, PrintWriter interf_saida, Criteria filter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
		// Same as the string-filter constructor, but with criteria that are already parsed. Data
		// loading follows the loadData and refresh flags in create.
		create(interf, wfr_system, id, wfr_data, interf_saida, filter, menu, loadData, refresh, request);
	}	

	public void setAccess(AccessType access) throws Exception {
		this.access = access;
	}

	public HTMLInterface getHTMLInterface() {
		return htmli;
	}

	public void cancelUpdates(boolean refreshRow) throws Exception {
		// Cancels while allowing a full reload through refreshAll.
		cancelUpdates(refreshRow, true);
	}

	public int postUpdates(boolean logChange, boolean forceChange, int logCode, WFRForm logForm, boolean defaultRules, boolean refreshData) throws Exception {
		// Always resets include, inserted and type, so flags from an earlier post do not leak into
		// this one.
		verifySecurity();
		// 2 = inserted, 1 = updated
		int modeEdic = 0;
		this.include = false;
		this.inserted = false;
		this.refreshData = refreshData;
		if (logForm == null) {
			logForm = form;
		}
		type = ' ';
		transactionStarted = false;
		// Only default-rule posts open a transaction. Without one, a failure is not rolled back
		// and nothing is committed.
		if (defaultRules) {
			getConnection().startTransaction();
			transactionStarted = true;
		}
		// Assumes properties exist for this result set. After a post, cancelUpdates reloads the
		// current row.
		data.getResultSetProperties(rs).setRefreshMode(REFRESH_CURRENT);
		WFRFormData rulesData = null;
		try {	
//------include------------------------------------------------------------
			if (data.isInInsert(rs)) {
				type = 'I';
				this.include = logChange;
				// doInclude and doUpdate return the rules data that is used afterwards for the
				// follow-up rule.
				rulesData = data.doInclude(form, (WFRResultSet)rs, this.request, out, developmentMode);
				this.inserted = true;
				modeEdic = 2;
			}
//------alter------------------------------------------------------------
			else {
				type = 'A';
				modeEdic = 1;
				rulesData = data.doUpdate(form, (WFRResultSet)rs, this.request, out, developmentMode);
				this.update = true;
			}	
			// includeMode is cleared before elements are rebuilt, so they see the posted row
			// rather than an insert.
			includeMode = false;
			createElements();
			StringBuffer sb = new StringBuffer();
			// change log
			for (int i = 0; i < elements.size(); i++) {
				// Update entries hold each changed element's caption with its old and new values.
				// Insert entries hold every element bound to a field. Values are shortened by
				// limitLog.
				HTMLElement el = elements.get(i);
				if (type == 'A') {
					if (el.changed()) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(el.getCaption() + a.a("")+limitLog(el.getOldShowValue()) + a.a("")+limitLog(el.getShowValue()));
					}
				} else {
					if (type == 'I' && el.getField().length() > 0) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(el.getCaption() + a.a("")+limitLog(el.getShowValue()));
					}
				}
			}
			boolean logged = false;
			// A log entry is written for an insert or a changed row on a loggable form, or when
			// forced. logged is set even when no entry was written, and it is passed on to
			// elements.
			if ((form.getLogable()) || forceChange) {
				if ((type == 'I') || (((WFRResultSet)rs).changed())) {
					logCode = sys.getAccess().doLog(data.connection(), logForm, data, new Date(), type, htmli.getUser(), sb, logCode);
				}
				logged = true;
			} 
			// Only elements of this form instance post. Each receives the same log code, so detail
			// changes are linked to the master entry.
			for (int i = 0; i < elements.size(); i++) {
				if (own(elements.get(i))) {
					elements.get(i).post(logChange, logged, logCode, logForm);
				}

			}

			// After the elements have posted, a follow-up rule runs on the rules data from
			// doInclude or doUpdate.
			if(type == 'I') {
				rulesData.executeRule("");
			} else if(type == 'A') {
				rulesData.executeRule("");
			}
			
			// A cached result set also needs updateRow so that the cache holds the saved values.
			if (((CachedResultSet)rs).isCached()) {
				rs.updateRow();
			}
		} catch (Exception e) {
			error();
			logger.error(htmli.getUser(), sys.getCode(), e);
			throw e;
		}
		// The commit happens only after every step above has succeeded.
		if (transactionStarted) {
			getConnection().commitTransaction();
		}
		return modeEdic;
	}

	private void verifySecurity() throws Exception {
		// Three independent checks: manager-only, root-manager-only, and a form permission that
		// must be both visible and enabled. Each throws the same denied-access exception.
		if (form.onlyManager() && !htmli.isManager()) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
		if (form.onlyRootManager() && !htmli.isRootManager()) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
		if (!(getFormPermission().getVisible() && getFormPermission().getEnabled())) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
	}
	
	public void beforeInsertClientMethod() throws Exception {	
		// Wraps the client call for the matching form event between two fixed lines. The five
		// other client methods below follow the same shape.
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}

	public void designImportLight(boolean addAction, boolean executeRules, boolean includeAll, boolean report) {
		// Builds a list of script paths in dependency order: the action script, the grid script,
		// the language file, then (for forms) the framework, flow components, rule functions and
		// the form's own rule script. All output happens inside the includeAll branch.
		List jsImportFiles = new ArrayList();
		
		if (addAction) {
			jsImportFiles.add( JS.getPath(a.a("") ));
		}
		
		if (!report) {
 			boolean needJGrid = importGridCss(elements);

			if (needJGrid) {
				jsImportFiles.add( JS.getPath(a.a("")) );
			}
		}
		
		String i18n = resources.getI18NFilePath();
		if (i18n.length() > 0) {
			jsImportFiles.add(i18n);
		}
		
		if (!report) {
			jsImportFiles.add(JS.getPath(a.a("")));
			jsImportFiles.add(sys.getJSManager().getJsMakerFlowComponentsName());
			jsImportFiles.add(sys.getFlowMethodsManager().getRulesFunctionsName());
			jsImportFiles.add(form.getRuleJSManager().getJsName(htmli));
		}
		
		if (includeAll) {

			try {
				// Elements are needed to find component dependencies. A failure is logged so that
				// the imports are still written.
				createElements();
			} catch (Exception e) {
				logger.error(htmli.getUser(), sys.getCode(), e);
			}
			if (!report) {
				// Adds the merged bundle, or in DEBUG each file, to the list. The merge is called
				// with done set to false, so the partial bundle name is used.
				mergeImports(DEFAULT_FORM_JS_IMPORT, jsImportFiles, false);
			} else {
				mergeImports(DEFAULT_REPORT_JS_IMPORT, jsImportFiles, false);
			}
			for(Iterator it = jsImportFiles.iterator(); it.hasNext(); ) {
				String fileName =(String) it.next();
				out.println(a.a("")+fileName+a.a(""));
			}
			
			List<String> dependences = new ArrayList<String>();
			
			if (report) {
				dependences.add(a.a(""));
			}
			
			try {
				setComponentDependences( this.getWFRForm().getComponents().values(), dependences);
			} catch (Exception e) {
				logger.error(htmli.getUser(), sys.getCode(), e);
			}

			// WFRLoader expands the class names collected from the components into the script
			// files they need, and each is then written as an include.
			dependences = WFRLoader.getComponentDependences(dependences); 
			
			for(Iterator it = dependences.iterator(); it.hasNext(); ) {
				String fileName =(String) it.next();
				out.println(a.a("")+JS.getPath(a.a("")+fileName+a.a(""))+a.a(""));
			}
			
		}
	}

	public AccessType getAccess() {
		return access;
	}

	public static String getFormOpenCommand(WFRForm f, String filter) {
        // Opens with the default position of -1.
        return getFormOpenCommand(f, filter, -1);
    }
    
	public boolean next() throws Exception {
		// Returns whether the cursor reached a row. The elements are advanced whether it did or
		// not.
		boolean retorno = rs.next();
		createElements();
		for (Iterator it = elements.iterator(); it.hasNext(); ) {
			((HTMLElement)it.next()).next();
		}		
		return retorno;
	}

	public void designJsComponents() throws Exception {
		// Same as the named variant, but without the line that links each element to a name.
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			HTMLElement elem = elements.get(i);
			elem.designJsComponent();
			if (!elem.securityPermissionRemoveInvisibleFields()) {
				addOnLoad(elem);
			}
		}
	}

	public void error() throws Exception {
		// During an insert, the auto-increment values of the insert row are set to null, so that a
		// later try does not reuse values from the failed one.
		if (isInIncludeMode()) {
			((CachedResultSet)this.rs).setNullAutoincValues();
		}
		// Rollback and cancelling happen only when this instance started the transaction. A
		// rollback failure is ignored so that the elements are still notified.
		if (transactionStarted) {
			try {
				getConnection().rollbackTransaction();
			} catch (Exception e) {
			}
			if (type == 'A') {
				rs.cancelRowUpdates();
			}
		}
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				if (own(elements.get(i))) {
					elements.get(i).error();
				}
			}
		}
	}

	/**
	 * Systems that import all scripts get the full list. Others get the light list built from what
	 * the form uses.
	 */
	public void designImports(boolean addAction, boolean executeRules, boolean includeAll, boolean report) {
		
		if (sys.importAllJSScripts()) {
			designImportFull(addAction, executeRules, includeAll, report);
		} else {
			designImportLight(addAction, executeRules, includeAll, report);
		}
		
	}

	public void end() throws Exception {
		// Runs after postUpdates. When refresh was asked for, the row is reloaded through
		// cancelUpdates(true), and a logged insert starts the next insert row.
		createElements();
		if (refreshData) {
			// reloading the row
			this.cancelUpdates(true);
			if (include) {
				this.include();
			}
		}
		for (int i = 0; i < elements.size(); i++) {
			if (own(elements.get(i))) {
				elements.get(i).end();
			}
		}

		// The update flag is set by postUpdates for updates.
		if(update) {
			rs.updateRow();
		}
	}

	protected void designJsNavigation() throws Exception {
		// Writes toolbar state. In the lines below, each button is written as 1 (shown) or -1
		// (hidden).
		out.println(a.a("")+sys.getCode()+a.a("")+form.getCode()+a.a(""));
		out.println(a.a("")+(access == AccessType.DEVELOPMENT)+a.a(""));
		out.println(a.a("")+sys.isEditable()+a.a(""));
		out.println(a.a("") + form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("") + a.a(""));
		out.println(a.a("")+("".equalsIgnoreCase(form.getProperty(ComponentProperty.RESPONSIVO)))+a.a(""));
		if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
		}
		
		out.println(a.a(""));
		out.print(a.a(""));
		// Include, alter and delete need both the user's permission and the form's button flag,
		// except in permission access mode, where they are always shown.
		out.print((((getFormPermission().getInclude()) && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
		out.print(a.a(""));
		out.print((((!getFormPermission().getReadOnly()) && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGFirst() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGPrevious() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGNext() ? 1 : -1));
		out.print(a.a(""));
		// The last-record button also needs the form not to open as a search, or the advanced
		// property to be true.
		out.print((form.getIMGLast() && (!form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") || Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) ? 1 : -1));
		out.print(a.a(""));
		out.print((((getFormPermission().getDelete()) && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGUpdate() ? 1 : -1));
		out.print(a.a(""));
		// The log button appears only for managers when the system has a log table and the form
		// enables it.
		out.print(((htmli.isManager() && sys.getAccess().hasLogTable() && form.getIMGLog()) ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGDefaultValues() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGPrint() && form.getReportCode() > 0 ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGHelp() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGExit() ? 1 : -1));
		out.println(a.a(""));
		// Report id and name are written only when the form links to a report that the system can
		// load.
		if (form.getReportCode() > 0) {
			WFRReport report = sys.getReport(String.valueOf(form.getReportCode()), data.connection());
			if (report != null) {			
				out.println(a.a("")+report.getID()+a.a(""));
				out.println(a.a("")+report.getName()+a.a(""));
			}
		}

		out.print(a.a(""));
		out.print((form.getIMGSave() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGCancel() ? 1 : -1));
		out.println(a.a(""));

		out.print(a.a(""));
		out.print((form.getIMGSave() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGCancel() ? 1 : -1));
		out.print(a.a(""));
		out.print((form.getIMGSaveMore() ? 1 : -1));
		out.println(a.a(""));
	}
		
	public void beforeUpdateClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	
	public void designReportImports() {
		designImports(true, true, true, true);
	}

	public boolean getShowPerm(String tab) throws Exception {
		// In permission access mode every tab is shown. Otherwise the form-level permission must
		// be visible, enabled and not read-only.
		if (htmli.getAccess() != AccessType.PERMISSION) {
			WFRAccessPermission prm = getPerm(tab);
			return prm.getVisible() && !prm.getReadOnly() && prm.getEnabled();
		} else {
			return true;
		}
	}
	
	public ResultSetProperties getResultSetProperties() {
		return data.getResultSetProperties(rs);
	}
	
	private boolean canNavigate() {
		return true;
	}

	/**
	 * Prepares a value for the change log. Text over 200 characters is cut to 200 and a marker is
	 * added; newlines and a second regex pattern are removed. A 250 character value keeps its
	 * first 200. Null gives an empty string.
	 */
	private String limitLog(String string) {
		if (string != null) {
			if (string.length() > 200) {
				return (string.substring(0, 200)+a.a("")).replaceAll("\n", "").replaceAll(a.a(""), "");
			} else {
				return string.replaceAll("\n", "").replaceAll(a.a(""), "");
			}
		}
		return "";
	}
	
	public void afterUpdateClientMethod() throws Exception {	
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}

	public void refreshRow() throws Exception {
		// Tries to reload the current row by its primary keys. If that fails, the user is warned
		// when there was data, and the whole data set is reloaded.
		if (!((CachedResultSet)this.rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), this.request)) {
			if (data.hasData(rs)) {
				out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM))+a.a(""));
			}
			ResultSet rs = data.refreshData(String.valueOf(form.getCode()), (WFRResultSet)this.rs);
			setResultSet(rs);
		}
	}
	
	public void startModify() throws Exception {
		// Sets the refresh mode to none, so that a later cancelUpdates rolls back pending changes
		// instead of reloading the row.
		data.getResultSetProperties(rs).setRefreshMode(REFRESH_NONE);
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).startModify();
		}
	}
	
	public void cancelUpdates() throws Exception {
		cancelUpdates(false);
	}

	private boolean editable() {
		// True when either the alter or the include button is enabled.
		return (form.getIMGAlter() || form.getIMGInclude());
	}

	public void delete(boolean logChange, Int logCode, WFRForm logForm) throws Exception {
		// Deletes with the default rules inside a transaction.
		delete(logChange, logCode, logForm, true);
	}		
	
	public void include() throws Exception {
		// Starts an insert with default values and rules applied.
		include(true);
	}
	
	/**
	 * Gets data from the form's data rule. The stored result set is reused unless forceRefresh is
	 * set. Rule output goes to a discarded StringWriter. Only a non-null RESULTSET value becomes
	 * data; it is wrapped in a CachedResultSet, moved to the first row and stored. Any other
	 * result gives null.
	 */
	private ResultSet onGetDataResultSet(boolean forceRefresh) throws Exception {
		ResultSet retorno = null;
		
		// reuses the data already stored for the form
		ResultSetProperties rsProps = data.getFormResultSetProperties(form.getCodeStr()); 
		if (!forceRefresh && rsProps != null) {
			retorno = rsProps.getResultSet();
		} else {
		
			WFRFormData rulesData = new WFRFormData(null, request, form, data, new PrintWriter(new StringWriter()));
			rulesData.setDevelopmentMode(developmentMode);
			Variant varResultSet = rulesData.executeRule(a.a(""));
	
			if ((varResultSet != null) && !varResultSet.isNull()) {
				if (varResultSet.getType() == WFRRuleType.RESULTSET) {
					retorno = new CachedResultSet("", data.connection());
					((CachedResultSet)retorno).open(varResultSet.getResultSet());
					retorno.next();
					data.setFormResultSet(form.getCodeStr(), retorno);
				}
			}
		}
	
		return retorno;
	}

	private WFRAccessPermission getFormPermission() throws Exception {
			// Looks up the permission of the current user for this form code.
			return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

	public void delete() throws Exception {
		// Deletes with no change log and a log code of -1.
		delete(false, new Int(-1), null);
	}

	public void endDelete() throws Exception { 
		// The row is removed from the result set only in browse mode, with data present and no
		// insert pending. Own elements finish their delete afterwards.
		ResultSetProperties rsp = data.getResultSetProperties(rs);
		if (data.hasData(rs) && (rsp.getMode() == BROWSE_MODE) && !data.isInInsert(rs)) {
			rs.deleteRow();
		}
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			if (own(elements.get(i))) {
				elements.get(i).endDelete();
			}
		}
	}
	
	public void delete(boolean logChange, Int logCode, WFRForm logForm, boolean defaultRules) throws Exception {
		// Permissions are checked again before the transaction opens.
		verifySecurity();
		WFRFormData rulesData = null;
		transactionStarted = false;
		if (defaultRules) {
			getConnection().startTransaction();
			transactionStarted = true;
		}
		try {
			if (logForm == null) {
				logForm = form;
			}
			// A loggable form always logs deletes, whatever the caller passed.
			if (form.getLogable()) {
				logChange = true;
			}
			createElements();
			// elements in reverse order
			for (int i = elements.size()-1; i >= 0; i--) {
				elements.get(i).delete(logChange, logCode, logForm);
			}
			StringBuffer sb = null;
			ResultSetProperties rsp = data.getResultSetProperties(rs);
			// The log text is built and the row deleted in the database only when there is data in
			// browse or edit mode. Otherwise no log entry and no rule follow.
			if (data.hasData(rs) && ((rsp.getMode() == BROWSE_MODE) || (rsp.getMode() == EDIT_MODE))) {
				sb = new StringBuffer();
				for (int i = 0; i < elements.size(); i++) {
					HTMLElement el = elements.get(i);
					if (el.getField().length() > 0) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(el.getCaption() + a.a("") + limitLog(el.getShowValue()) + a.a(""));
					}
				}
				rulesData = data.doDelete(form, (WFRResultSet)rs, this.request, out, false, developmentMode);
			}

			if (sb != null) {
				if ((form.getLogable()) || logChange) {
					// Int is a mutable holder, so the new log code is written back to the caller's
					// object.
					logCode.setValue(sys.getAccess().doLog(data.connection(), logForm, data, new Date(), 'E', htmli.getUser(), sb, logCode.getValue()));
				}
			} 
			
			if(rulesData != null) {
				rulesData.executeRule("");
			}
		} catch (Exception e) {
			// A rollback failure is logged on its own, so that the original exception is still
			// rethrown.
			try {
				if (transactionStarted) {
					getConnection().rollbackTransaction();
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
			logger.error(htmli.getUser(), sys.getCode(), e);
			throw e;
		}
		if (transactionStarted) {
			getConnection().commitTransaction();
		}
		
		// Setting elements to null makes createElements build them again from the new state.
		elements = null;
		createElements();
	}	
	
	public void setHttpServletResponse(HttpServletResponse response) {
		// Also pushes the response to elements already built. Those built later receive it in
		// createElements.
		this.response = response;
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).setHttpServletResponse(response);
			}
		}
	}
	
	public static String getFormOpenCommand(WFRForm f, String filter, int position) {
		// Returns the full command, not only the function call.
		return getFormOpenCommand(f, filter, position, false);
	}	

	public HTMLElement getElementByCom(WFRComponent c) throws Exception {
		// Builds elements first, so a component always finds its element if it was allowed.
		createElements();
		return elemsByCom.get(c);
	}
	
	/**
	 * Only builds the elements; nothing is written.
	 */
	public void designTabComponents() throws Exception {
		createElements();
	}

	public String getURL() {
		return url;
	}
	
	private void designFlashInteraction() {
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
	}
	
	public static String getNameLastTab() {
		return lastTab;
	}

	/**
	 * The filter string is parsed into Criteria before the shared create runs.
	 */
	public HTMLForm(HTMLInterface interf, WFRSystem wfr_system, String id, WFRData wfr_data, PrintWriter interf_saida, String inFilter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
		create(interf, wfr_system, id, wfr_data, interf_saida, new Criteria(inFilter), menu, loadData, refresh, request);
	}

	public void include(boolean defaultValuesAndRules) throws Exception {
		// A form without a result set cannot insert and throws ERROR_FORM_RESULTSET_NOT_FOUND.
		if (rs != null) {
			verifySecurity();
			boolean newRecord = false;
			ResultSetProperties rsp = data.getResultSetProperties(rs);
			// From browse mode the mode is switched to include. A form already inserting moves to
			// a new insert row. In edit mode no new row is started, and defaults are not applied.
			if (rsp.getMode() == BROWSE_MODE) {
				newRecord = true;
				rsp.setMode(INCLUDE_MODE);
				rs.moveToInsertRow();
			} else 
			if (data.isInInsert(this.rs)) {
				newRecord = true;
				rs.moveToInsertRow();
			}
			
			includeMode = true;
			if (newRecord && defaultValuesAndRules){
				// Records table plus field keys already given a value, for example "T" and "NAME"
				// give "TNAME". Each column is therefore set once: defaults from
				// htmli.getFieldDefaultValue come first, and component defaults fill only what is
				// left.
				List m_colunas = new ArrayList();
				List coms = form.getAllComponents();
				for(Iterator it= coms.iterator(); it.hasNext(); ) {
					WFRComponent com = (WFRComponent)it.next();
					if (com.isDBAware()) {
						String[] fields = com.getFields();
						for (int i = 0; i < fields.length; i++) {
							if (m_colunas.indexOf(com.getTables()[i]+fields[i]) != -1) {
								continue;
							}
							WFRFieldDefaultValue defaultValue = htmli.getFieldDefaultValue(form, fields[i]);
							if (defaultValue != null) {
								m_colunas.add(com.getTables()[i]+fields[i]);
								com.getDataFields()[i].getDataType().updateObjectResultSet(fields[i], defaultValue.getFieldValue(), this.rs);
							}
						}
					}
				}
				
				for(Iterator it= coms.iterator(); it.hasNext(); ) {
					WFRComponent com = (WFRComponent)it.next();
					if (com.isDBAware()) {
						String[] fields = com.getFields();
						for (int i = 0; i < fields.length; i++) {
							if (m_colunas.indexOf(com.getTables()[i]+fields[i]) != -1) {
								continue;
							}
							if (com.getDataFields()[i].hasDefaultValue()) {

								Object val = com.getDataFields()[i].getDefaultValue(htmli, form.getProperty(ComponentProperty.FONTEDEDADOS), request);
								// Encrypted components receive the encrypted text of the default.
								if (com.isCrypt() && val != null) {
									val = Functions.encrypt(val.toString());
								}

								m_colunas.add(com.getTables()[i]+fields[i]);
								
								// an empty default value sets the field to null
								if (val != null && val.toString().trim().length() != 0) {
									this.rs.updateObject(fields[i], val);
									// Binary defaults are also written through the data stream
									// path, not only through updateObject.
									if (val instanceof byte[]) {
										data.writeBytesToStream(fields[i], (byte[])val, form, rs);
									}
								} else {
									this.rs.updateNull(fields[i]);
								}
							}
						}
					}
				}
			}
			
			// Filter values are written after the defaults and overwrite them, so the new row
			// matches the filtered set.
			this.applyFilters();
			createElements();
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).include(defaultValuesAndRules);
			}
			// Browse mode ends only after every element has entered insert.
			browseMode = false;
		} else {
			throw new WFRException(ExceptionMessage.ERROR_FORM_RESULTSET_NOT_FOUND);
		}
	}
	
	public void beforeDeleteClientMethod() throws Exception {	
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}

	public void executeRule(String ruleToExec) throws Exception {
		// Fills the rules data from the current row and runs the named rule with its output
		// written to the page. Errors are formatted onto the page instead of being thrown.
		try {
			WFRFormData rulesData = new WFRFormData((WFRResultSet)this.rs, request, form, data, out);
			rulesData.fill(getResultSet(), false, true);
			htmli.executeRule(form, ruleToExec, rulesData, new InnerPrintWriter(out), this.request, this.response);
		} catch (Exception e) {
			Functions.formatFinalException(e, new InnerPrintWriter(out), this.response, this.resources, form, sys.getApplicationResources());
		}
	}
	
	public void designImports() {
		// Imports for a form, with rules and all scripts.
		designImports(true, true, true, false);
	}

	public int getRow() throws Exception {
		// -1 when there is no result set. Otherwise the cursor's row number.
		int retorno = -1;
		if (rs != null) {
			retorno = rs.getRow();
		}
		return retorno;
	}
	
	public void addChild(HTMLForm form) {
		children.add(form);
	}

	public boolean isInIncludeMode() {
		return includeMode;
	}
	
	public void setOffSetLeft(int left) {
		this.left = left;
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).setOffSetLeft(left);
			}
		}
	}

	public void innerHTML(String mode, int actionListMode) throws Exception {
		// Partial refresh of the open page. Each element is rebound to the request, response and
		// result set and writes its own markup. Errors are read only after all writes. The local
		// start time hides the field of the same name.
		long tini = System.currentTimeMillis();
		createElements();
		
		List ctrles = getElements();
		
		List errors = new ArrayList();
		
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		
		Iterator itComs = ctrles.iterator();
		while (itComs.hasNext()) {
			HTMLElement com = (HTMLElement)itComs.next();
			
			long inittime = System.currentTimeMillis();
			com.setHttpServletRequest(request);
			com.setHttpServletResponse(response);
			com.setResultSet(rs);
			
			WFRPrintWriter out1 = new WFRPrintWriter(out); 
			com.innerHTML(out1, mode);
			// In development mode each component's render time in milliseconds is written after
			// its output.
			if (developmentMode) {
				out.println(a.a("")+
						com.getComponent().getCode()+
						a.a("")+
						(System.currentTimeMillis() - inittime));
			}
		}
		
		itComs = ctrles.iterator();
		while (itComs.hasNext()) {
			HTMLElement com = (HTMLElement)itComs.next();
			
			errors.addAll(com.getErrors());
		}
		
		out.println(a.a(""));
		// For two of the modes, the starting edit and include modes decide extra statements,
		// because the current flags may already have been reset.
		if (mode.equalsIgnoreCase(a.a("")) || mode.equalsIgnoreCase(a.a(""))) {
			if (this.wasEditMode) {
				out.println(a.a(""));
			}
			if (this.wasIncludeMode) {
				out.println(a.a(""));
			}
		}
		if (mode.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		
		if (mode.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} else
		if (mode.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		} else
		if (mode.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		} else
		if (mode.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} else 
		if (mode.equalsIgnoreCase(a.a("")) && includeMode) { 
			out.println(a.a(""));
		}
	
		//editMode
		out.println(a.a("") + data.isInEdit(rs) + a.a(""));
		
		//includeMode
		out.println(a.a("") + data.isInInsert(rs) + a.a(""));
		
		out.println(a.a(""));
		// A form rule runs before the navigation state is written, so that changes it makes to the
		// row are included.
		executeRule(a.a(""));
		
		printNavigation();
		
		out.println(a.a("")+getRow()+a.a(""));
		out.println(a.a("")+Functions.stringToJs(primaryKeys())+a.a(""));
		Iterator itErros = errors.iterator();
		while (itErros.hasNext()) {
			Object error = itErros.next();
			if (error instanceof HTMLError) {
				out.println("  "+Functions.getInteractionErrorMessage((HTMLError)error, resources));
			} else {
				out.println("  "+Functions.getInteractionErrorMessage(error.toString()));
			}
		}
		out.println(a.a(""));
				
		long l = (System.currentTimeMillis()-tini);
		// Total time of the refresh in milliseconds.
		out.println(a.a("")+l);
	}

	public void writeFileToStream(String field, File f) throws Exception {
		// Writes the file into the given field of the current row through WFRData.
		data.writeFileToStream(field, f, form, rs);
	}
	
	public boolean isInBrowseMode() {
		return browseMode;
	}
	
	public void absolute(int row) throws Exception {
		// A row of 0 or less, or the current row, leaves the cursor where it is, but the elements
		// still receive absolute(row).
		if (!(row <= 0 || getRow() == row)) {
			// A pending insert is cancelled before moving.
			if (data.isInInsert(rs)) {
				cancelUpdates();
			}
			rs.beforeFirst();
			rs.absolute(row);
			// Out-of-range targets are clamped. With 10 rows, asking for row 15 goes past the end,
			// so the cursor moves to the last row.
			if (rs.isAfterLast()) {
				rs.last();
			}
			if (rs.isBeforeFirst()) {
				rs.first();
			}
		}
		createElements();
		for (Iterator it = elements.iterator(); it.hasNext(); ) {
			((HTMLElement)it.next()).absolute(row);
		} 
	}

	public void first() throws Exception {
		// The cursor moves first; the elements then follow the row.
		rs.first();
		createElements();
		for (Iterator it = elements.iterator(); it.hasNext(); ) {
			((HTMLElement)it.next()).first();
		}	
	}
	
	public void cancelUpdates(boolean refreshRow, boolean executeOnSystem) throws Exception {
		ResultSetProperties rsp = data.getResultSetProperties(rs);
		// After an insert on a result set that is not cached, the row is copied into the cache by
		// its keys. Success reloads only that row; failure reloads everything.
		if (!((CachedResultSet)rs).isCached() && inserted) {
			if (((CachedResultSet)rs).insertRow(form.getPrimaryKeys(), data, form.getSQL())) {
				rsp.setRefreshMode(REFRESH_CURRENT); 
			} else {
				rsp.setRefreshMode(REFRESH_ALL);
			}
		}

		boolean refreshAll = false;

		// refresh mode 2: reload everything when not cached
		if (rsp.getRefreshMode() == REFRESH_ALL) {
			if (!((CachedResultSet)rs).isCached()) {
				refreshAll = true;
			} else {
				// A cached result set needs no reload; it only leaves the insert row.
				rs.moveToCurrentRow();
			}
		} else 
		// refresh mode 1: reload the current row
		if (rsp.getRefreshMode() == REFRESH_CURRENT) {
			rs.moveToCurrentRow();
			if (!((CachedResultSet)this.rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), this.request)) {
				refreshAll = true;
			}
		}
		else 
		// refresh mode 0: roll back the pending changes
	    if (rsp.getRefreshMode() == REFRESH_NONE) {
	    	//rollback image
	    	data.rollBackImages(form, rs);
	    	rs.moveToCurrentRow();
			rs.cancelRowUpdates();
			if (refreshRow) {
				((CachedResultSet)rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), this.request);
			}
		} else
	    if (rsp.getRefreshMode() == REFRESH_CACHED) {
	    	rs.moveToCurrentRow();
		}
		// Whatever the refresh mode, the form returns to browse mode and the elements cancel their
		// own changes.
		rsp.setMode(BROWSE_MODE);
		
		editMode = false;
		includeMode = false;
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).cancel();
		}

		// A full reload runs after the elements have cancelled. executeOnSystem picks refreshAll,
		// otherwise refreshPK.
		if (refreshAll) {
			if (executeOnSystem) {
				refreshAll();
			} else {
				refreshPK();
			}
		}

		browseMode = true;
	}

	public void last() throws Exception {
		// The cursor moves first; the elements then follow the row.
		rs.last();
		createElements();
		for (Iterator it = elements.iterator(); it.hasNext(); ) {
			((HTMLElement)it.next()).last();
		}	
	}

	public int postUpdates() throws Exception {
		// Default post: logged, not forced, with a new log code, this form as the log form,
		// default rules in a transaction, and the row reloaded.
		return postUpdates(true, false, -1, null, true, true);
	}
	
	public void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
	}
	
	public void innerHTML(String mode) throws Exception {
		// Partial refresh with the default action list mode.
		innerHTML(mode, 0);
	}

	public void addFormLoadInformations() {		
		// Writes the form code and guid. In development access it also writes the description and
		// load time.
		out.println(a.a("") + form.getCode() + a.a("") + form.getGuid() + a.a(""));
		
		if (htmli.getAccess() == AccessType.DEVELOPMENT) {
			out.println(a.a("")
					+ Functions.stringToJs(form.getDescription())
					+ a.a("") + form.getCode() + a.a("") + form.getGuid() + a.a("") + loadTime + a.a(""));
		}
	}
		
	public void close() throws Exception {
	}
	
	public void setAllowedField(List autorizedFields) {
		// Null means no field restriction.
		this.allowedFields = autorizedFields;
	}
	
	public void prepareComponents() throws Exception {
		// Writes the six client event handlers in a fixed order, then the form's script rules and
		// the current row state: keys, row number, skin directory, data, filter, edit and insert
		// flags.
		createElements();
		out.println("");
		out.println(a.a(""));
		beforeUpdateClientMethod();
		beforeInsertClientMethod();
		beforeDeleteClientMethod();
		afterUpdateClientMethod();
		afterInsertClientMethod();
		afterDeleteClientMethod();
		out.println(a.a(""));
		List rules = action.getAction(a.a(""), WFRAvailableRuleType.JS);
		for (Iterator it = rules.iterator(); it.hasNext(); ) {
			String s = (String) it.next();
			out.println("  "+s+a.a(""));
		} 
		out.println(a.a(""));
		
		out.println(a.a("")+Functions.stringToJs(primaryKeys()) + a.a(""));
		out.println(a.a("")+getRow() + a.a(""));
		out.println(a.a("")+htmli.getSkin().getDir() + a.a(""));
		//has data
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		out.println(a.a("") + filterMode + a.a(""));
		out.println(a.a("") + data.isInEdit(rs) + a.a(""));
		out.println(a.a("") + data.isInInsert(rs) + a.a(""));
		
		List actions = action.getAction(a.a(""), WFRAvailableRuleType.JS);
		// The rule call is written only when the form has script actions for that event.
		if (actions.size() > 0) {
			designExecuteRule(a.a(""), a.a(""), a.a(""));
		}		

		out.println(a.a(""));
		out.println("");
	}

	private boolean own(Object o) {
		// Compares form objects by reference. post, end, error and endDelete only act on elements
		// whose component belongs to this instance.
		return ((HTMLElement)o).getComponent().getForm() == form;
	}

	public void designExecuteRule(String methodToExec) throws Exception {
		// Writes with no prefix and ends each call with a newline.
		designExecuteRule(methodToExec, "", "\n");
	}
	
	public DBConnection getConnection() throws Exception {
		// The form may use its own connection, obtained from the one held by WFRData.
		return form.getConnection(data.connection());
	}
	
	public void mergeImports() {
		// The merged bundle is built once per JVM unless DEBUG is on. In DEBUG, doMergeImports
		// writes each file and no bundle include is written.
		if (!merged || DEBUG) {
			doMergeImports();
		}
		if (!DEBUG) {
			out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
		}
	}
	
	public static String getFormOpenCommand(WFRForm f, String filter, int position, boolean onlyFunction) {
		// Each window option has a default that a form property overrides only when it holds text.
		// Fullscreen turns off resizing, maximizing and the window frame options.
		boolean fullscreen = !f.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase("");
		boolean resizable = !fullscreen;
		boolean modal = false;
		if (f.getProperty(ComponentProperty.MODAL).length() > 0) {
			modal = f.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("");
		}
		if (f.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
			resizable = f.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
		}

		boolean center = true;
		if (f.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) {
			center = f.getProperty(ComponentProperty.CENTRALIZADO).equalsIgnoreCase("");
		}
		boolean maximReduc = !fullscreen;
		if (f.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) {
			maximReduc = f.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).equalsIgnoreCase("");
		}
		boolean popup = true;
		if (f.getProperty(ComponentProperty.POP_UP).length() > 0) {
			popup = f.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("");
		}
		boolean preLoad = false;
		if (f.getProperty(ComponentProperty.PRE_LOAD).length() > 0) {
			preLoad = f.getProperty(ComponentProperty.PRE_LOAD).equalsIgnoreCase("");
		}
		boolean xhtml = "".equalsIgnoreCase(f.getProperty(ComponentProperty.RESPONSIVO));
		
		// The command uses the window height, not the form height.
		int height = f.getWindowHeight();

		WFRSystem sys = f.getSystem();

		StringBuffer sb = new StringBuffer();
		// With onlyFunction the fixed wrapper before and after the call is left out, so only the
		// function call is returned.
		if (!onlyFunction) {
			sb.append(a.a(""));
		}
		sb.append(a.a("")+sys.getCode()+a.a(""));
		sb.append(a.a("")+f.getCodeStr()+a.a(""));
		sb.append(a.a("")+f.getWidth()+a.a(""));
		sb.append(a.a("")+height+a.a(""));
		sb.append(a.a("")+center+a.a(""));
		sb.append(a.a("")+f.getX()+a.a(""));
		sb.append(a.a("")+f.getY()+a.a(""));
		sb.append(a.a("")+popup+a.a(""));
		sb.append(a.a("")+(!fullscreen)+a.a(""));
		sb.append(a.a(""));
		sb.append(a.a("")+!fullscreen+a.a(""));
		sb.append(a.a("")+resizable+a.a(""));
		sb.append(a.a("")+maximReduc+a.a(""));
		sb.append(a.a("")+(!fullscreen)+a.a(""));
		sb.append(a.a("")+position+a.a(""));
		sb.append(a.a("")+modal+a.a(""));
		sb.append(a.a("")+preLoad+a.a(""));
		sb.append(a.a("")).append(xhtml).append(a.a(""));
		sb.append(a.a("")+f.getDescription()+a.a(""));
		// The filter is added, passed through Functions.stringToJs, only when it has text.
		if (filter != null && filter.length() > 0) {
			sb.append(a.a("")+Functions.stringToJs(filter)+a.a(""));
		}
		sb.append(a.a("") + sys.getCode() + f.getCode()+a.a(""));

		if (!onlyFunction) {
			sb.append(a.a(""));
		}
		return sb.toString();	
	}

	public HTMLFormSearch getSearch() {
		return search;
	}
	
	public synchronized void doMergeImports() {
		// Forty-three script names that are merged into the full bundle. done is true, so the full
		// bundle name is used.
		String[] files = { a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a("") };
		doMergeImports(files, null, true);
	}
	
	/**
	 * Synchronized on this instance. In DEBUG each file is written as its own include, or added to
	 * others when given, and no merge happens. Otherwise the files are merged under the configured
	 * directory, the script hash is reloaded and the static merged flag is set. A failure is
	 * printed and leaves merged false, so the next call tries again.
	 */
	public synchronized void doMergeImports(String[] files, List<String> others, boolean done) {
		if (!merged || DEBUG) {
			List f = new ArrayList();
			for (int i=0; i < files.length; i++) {
				f.add(files[i]);
				if (DEBUG) {
					if (others == null) {
						out.println(a.a("")+
								JS.getPath(a.a("")+files[i])+
								a.a(""));
					} else {
						others.add(JS.getPath(a.a("")+files[i]));
					}
				}
			}
			try {
				if(!DEBUG) {
					String name = a.a("");
					if (!done) {
						name = a.a("");
					}
					MergeFiles.merge(WFRConfig.dir()+a.a(""), f, name);
					JS.reloadHash(a.a("")+name);
					merged = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	public void mergeImports(String[] files, List<String> others, boolean done) {
		// Outside DEBUG the bundle path, full or partial depending on done, is added to others.
		// others must be non-null there.
		if (!merged || DEBUG) {
			doMergeImports(files, others, done);
		}
		if (!DEBUG) {
			if (done) {
				others.add(JS.getPath(a.a("")));
			} else {
				others.add(JS.getPath(a.a("")));
			}
		}
	}

	private boolean isAllowedField(WFRComponent com) {
		// A component passes only if it is DB-aware and every one of its fields is in the allowed
		// list. Fields A and B with only A allowed are rejected.
		if (allowedFields == null) {
			return true;
		}
		String[] fields = com.getFields();
		boolean permited = com.isDBAware();
		for (String key : fields) {
			permited = permited && allowedFields.contains(key);
		}
		return permited;
	}

	protected void addOnLoad(HTMLElement elem) throws Exception {
		// Active only with the system's callOnClickOnFormEnter setting. Visible combo boxes,
		// lookups and checkboxes that have handlers for the event add a call using their component
		// code. Detail panels pass their own form's elements through the same rule.
		if (sys.getAdvancedProperties().callOnClickOnFormEnter) {
			if (elem instanceof HTMLComboBox || elem instanceof HTMLLookup || elem instanceof HTMLCheckbox) {
				if (!elem.securityPermissionRemoveInvisibleFields()) {
					List eventsMethods = new ArrayList();
					elem.processEvents(a.a(""), eventsMethods);
					if (eventsMethods != null && !eventsMethods.isEmpty()) {
						String code = elem.getComponent().getCodeStr();
						onLoad.add(a.a("")+ code +a.a("")+ code +a.a(""));
					}
				}
			} else
			if (elem instanceof HTMLDetailPanel) {
				if (((HTMLDetailPanel)elem).getCreationForm() != null) {
					List coms = ((HTMLDetailPanel)elem).getCreationForm().getElements();
					for (int i = 0; i < coms.size(); i++) {
						addOnLoad((HTMLElement)coms.get(i));
					}
				}
			}
		}
	}

	public boolean isInEditMode() {
		return editMode;
	}

	public String getFormOpenCommand() {
		// Uses this form and the text of its current filter.
		return getFormOpenCommand(form, filter.toString());
	}

	private void defineInvisibleFields(HttpServletRequest req) {
		// Splits a request parameter into component names and marks each one found as invisible on
		// the form. Unknown names are ignored.
		String invisibleComponents = req.getParameter(a.a(""));
		if (invisibleComponents != null) {
			String[] components = invisibleComponents.split(a.a(""));
			if (components != null) {
				for (int i = 0; i < components.length; i++) {
					WFRComponent c = form.getComponent(components[i]);
					if (c != null) {
						form.addInvisibleComponent(c);
					}
				}
			}
		}
	}

	public void designImportFull(boolean addAction, boolean executeRules, boolean includeAll, boolean report) {
		// Writes includes directly, in order: the action script, the grid script, then rule
		// scripts when executeRules is set. The form's rule script is written only if its manager
		// exists and has a file. The language file and base language follow, then the merged
		// bundle when includeAll is set.
		if (addAction) {
			out.println(a.a("")+ JS.getPath(a.a(""))+a.a(""));
		}
		boolean needJGrid = (sys.importAllJSScripts() || importGridCss(elements));

		if (needJGrid) {
			out.println(a.a("")+ JS.getPath(a.a(""))+a.a(""));
		}
		
		if (executeRules) {
			out.println(a.a("")+ JS.getPath(a.a(""))+a.a(""));

			if (form.getRuleJSManager() != null && form.getRuleJSManager().hasJsFile()) {
				out.println(a.a("")+sys.getFlowMethodsManager().getRulesFunctionsName()+a.a(""));
				out.println(a.a("")+form.getRuleJSManager().getJsName(htmli)+a.a(""));
			}
			
			if (sys.getJSManager().hasMakerFlowComponents()) {
				out.println(a.a("")+sys.getJSManager().getJsMakerFlowComponentsName()+a.a(""));
			}
		}
		
		String i18n = resources.getI18NFilePath();
		if (i18n.length() > 0) {
			out.println(a.a("")+i18n+a.a(""));
		}
		
		out.println(a.a("")+sys.getApplicationResources().getBaseLanguage()+a.a(""));
		
		if (includeAll) {
			mergeImports();
		}		
		
	}

	public void printNavigation() throws Exception {
		// WFRNavigation works out from the cursor which moves are possible. Each is written as a
		// flag.
		WFRNavigation navigation = new WFRNavigation(rs, data);
		out.println(a.a("")+navigation.hasFirst()+a.a(""));
		out.println(a.a("")+navigation.hasPrev()+a.a(""));
		out.println(a.a("")+navigation.hasNext()+a.a(""));
		out.println(a.a("")+navigation.hasLast()+a.a(""));
		out.println(a.a("")+data.hasData(rs)+a.a(""));
		out.println(a.a("")+data.hasData(rs)+a.a(""));
		out.println(a.a("") + filterMode + a.a(""));
	}

	public void writeDigitalToStream(String field, String label, byte[] data, String separator, boolean cutAtEnd) throws Exception {
		this.data.writeDigitalToStream(field, label, data, separator, cutAtEnd, form, rs);
	}

	/**
	 * Builds elements once. Later calls only rebind every element to the current result set, so
	 * that they see cursor moves and reloads. To force a rebuild, elements must be set to null
	 * first, as delete does.
	 */
	public void createElements() throws Exception {
		if (elements == null) {
			edtelements = new ArrayList<>();
			tabs = new HashMap<>();
			elements = new ArrayList<>();
			List sortedTabs = form.getSortedtabs();
			elemsByCom = new HashMap<>();
			elemsByName = new HashMap<>();
			for (int i = 0; i < sortedTabs.size(); i++) {
				WFRTab tab = (WFRTab) sortedTabs.get(i);
				List coms = tab.getComponents();
				List<HTMLElement> tabElements = new ArrayList<>();
				tabs.put(a.a("") + tab.hashCode(), tabElements);
				Iterator itComs = coms.iterator();
				while (itComs.hasNext()) {
					WFRComponent com = (WFRComponent) itComs.next();
					// Only allowed components of this form instance become elements. The factory
					// can return null, and such components are skipped.
					if (isAllowedComponent(com) && isAllowedField(com)) {
						boolean ownComponent = com.getForm() == form;
						HTMLElement elem;
						if (ownComponent && (elem = HTMLElementFactory.getInstance(htmli, data, com, sys, rs, out)) != null) {
							if (elem instanceof HTMLDetailPanel) {
								lastTab = Functions.translate(tab.getName(), form, sys.getApplicationResources());
							}
							elemsByName.put(com.getName(), elem);
							elemsByCom.put(com, elem);
							elem.setOffSetTop(top);
							elem.setOffSetLeft(left);
							elem.setParentForm(this);
							elem.setHttpServletRequest(request);
							elem.setHttpServletResponse(response);
							elements.add(elem);
							tabElements.add(elem);
							// Only input types that are not read-only are kept as editable
							// elements.
							if (permit(elem) && !elem.isReadOnly()) {
								edtelements.add(elem);
							}
						}
					}
				}
				// Each tab's elements keep their natural order.
				Collections.sort(tabElements);
			}
			Collections.sort(edtelements);
			// a detail grid is placed after its master grid
			Collections.sort(elements, new Comparator<HTMLElement>() {
				@Override
				public int compare(HTMLElement first, HTMLElement second) {
					// Grids linked as master and detail by component code are ordered so that the
					// detail comes after its master. Every other pair uses the elements' natural
					// order.
					if (first instanceof HTMLGrid && second instanceof HTMLGrid) {
						HTMLGrid firstGrid = (HTMLGrid) first;
						HTMLGrid secondGrid = (HTMLGrid) second;
						if (firstGrid.getMasterGridComponent() != null
								&& firstGrid.getMasterGridComponent().getCode() == secondGrid.getComponent().getCode()) {
							return 1;
						}
						if (secondGrid.getMasterGridComponent() != null
								&& secondGrid.getMasterGridComponent().getCode() == firstGrid.getComponent().getCode()) {
							return -1;
						}
					}
					return first.compareTo(second);
				}
			});
		} else {
			for (Iterator it = elements.iterator(); it.hasNext(); ) {
				((HTMLElement) it.next()).setResultSet(rs);
			}
		}
	}

	public int getOffSetLeft() {
		return left;
	}

	/**
	 * Same as the named variant, but passes flag to each element's design.
	 */
	public void designJsComponents(String name, boolean flag) throws Exception {
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			HTMLElement elem = elements.get(i);
			elem.designJsComponent(flag);
			if (!elem.securityPermissionRemoveInvisibleFields()) {
				out.println(name + a.a("")+elem.getComponent().getCode()+a.a(""));
				addOnLoad(elem);
			}
		}
	}

	public void refreshPK() throws Exception {
		// An embedded form rebuilds its data through create with its component id, which loads the
		// data again. Other forms reload only the current row.
		if (comID != null) {
			create(htmli, sys, id, comID, data, out, filter, false, request);
			setResultSet(rs);
		} else {
			refreshRow();
		}
	}

	private boolean permit(HTMLElement elem) throws Exception {
		// Only edit, combo box, lookup, checkbox, memo, radio group and detail panel elements that
		// are not read-only are editable.
		return !elem.isReadOnly() && (elem instanceof HTMLEdit || elem instanceof HTMLComboBox || elem instanceof HTMLLookup
				|| elem instanceof HTMLCheckbox || elem instanceof HTMLMemo || elem instanceof HTMLRadioGroup
				|| elem instanceof HTMLDetailPanel);
	}

	public int getTabTop() {
		return tabTop;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public boolean findRichText(List<HTMLElement> elems) throws Exception {
		// Builds each detail panel's elements before searching them. A memo counts when its rich
		// text property is 1 or 2. A value that is not numeric makes Integer.parseInt throw.
		for (HTMLElement elem : elems) {
			if (elem instanceof HTMLDetailPanel) {
				HTMLDetailPanel detail = HTMLDetailPanel.class.cast(elem);
				detail.getCreationForm().createElements();
				if (findRichText(detail.getCreationForm().getElements())) {
					return true;
				}
				continue;
			}
			if (elem instanceof HTMLMemo) {
				HTMLMemo memo = HTMLMemo.class.cast(elem);
				String richText = memo.getComponent().getProperty(ComponentProperty.TEXTO_RICO).trim();
				if (richText.length() > 0) {
					int richTextType = Integer.parseInt(richText);
					if (richTextType == 1 || richTextType == 2) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setHTMLInterface(HTMLInterface htmli) {
		this.htmli = htmli;
	}

	public void create(HTMLInterface interf, WFRSystem wfr_system, String id, WFRData wfr_data, PrintWriter interf_saida, Criteria filter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
		// Shared setup for the filter constructors. Permissions are checked before any data is
		// loaded. Without loadData, the result set stays null and search and action are not
		// created.
		this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
		htmli = interf;
		this.id = id;
		sys = wfr_system;
		data = wfr_data;
		out = interf_saida;
		showMenu = menu;
		developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);
		this.request = request;
		top = 0;
		left = 0;
		this.filterMode = true;
		if (filter == null) {
			filter = Criteria.BLANK_CRITERIA;
		}
		this.filter = filter;
		form = wfr_system.getForm(id, wfr_data.connection());
		verifySecurity();
		defineInvisibleFields(request);
		rs = null;
		if (loadData) {
			// A data rule takes priority and refreshes only when asked. Otherwise the stored
			// result set is reused only without refresh and with an unchanged filter; any other
			// case queries again with the new filter.
			if (form.getActions(a.a("")) != null) {
				rs = onGetDataResultSet(refresh);
			} else if (!refresh) {
				if (wfr_data.getFormFilter(form.getCodeStr()).equals(filter)) {
					rs = wfr_data.getFormResultSet(form.getCodeStr(), request);
				} else {
					rs = wfr_data.getFormResultSet(form, filter, request);
				}
			} else {
				rs = wfr_data.getFormResultSet(form, filter, request);
			}
			// Moves off the position after the last row. Errors, for example on a null result set,
			// are ignored.
			try {
				if (this.rs.isAfterLast()) {
					this.rs.previous();
				}
			} catch (Exception e) {
			}
			search = new HTMLFormSearch(this, this.rs, wfr_system, id, wfr_data, interf_saida, request);
			action = new HTMLAction(wfr_data, wfr_system, form, this.rs, null);
		}
		includeMode = wfr_data.isInInsert(rs);
		editMode = wfr_data.isInEdit(rs);
		wasIncludeMode = includeMode;
		wasEditMode = editMode;
		// A form that is inserting, or that has neither the alter nor the include button enabled,
		// does not start in browse mode.
		if (includeMode || !editable()) {
			this.browseMode = false;
		}
		loadTime = (System.currentTimeMillis()-tini);
	}

	private WFRAccessPermission getPerm(String tab) throws Exception {
		// Returns the form-level permission for this user.
		return getFormPermission();
	}

	public void afterInsertClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}

	public void afterDeleteClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}

	public void design() throws Exception {
		// Writes the whole page in order: head and stylesheets, locale settings, form and system
		// identity, element ids, client handlers, body layout, navigation and tabs, then the
		// on-load script. Elements are built first because the import and rich text checks read
		// them.
		createElements();
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		// The loading indicator is written unless the advanced property reads as true.
		if (!Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) {
			Functions.createLoading(out, htmli.getSkin().getDir(), false, resources);
		}
		out.println("");
		out.println(a.a("") + Functions.stringToHTMLString(form.getDescription()) + a.a(""));
		out.println(a.a("") + Settings.CHARSET + a.a(""));
		designImports();
		designCss();
		out.println(a.a(""));
		out.println("");
		out.println(a.a("") + resources.getDecimalSymbols().getDecimalSeparator() + a.a(""));
		out.println(a.a("") + resources.getDecimalSymbols().getGroupingSeparator() + a.a(""));
		out.println(a.a("") + resources.getDatePattern() + a.a(""));
		boolean richText = findRichText(elements);
		out.println(a.a("") + richText + a.a(""));
		boolean popup = true;
		if (form.getProperty(ComponentProperty.POP_UP).length() > 0) {
			popup = form.getProperty(ComponentProperty.POP_UP).equalsIgnoreCase("");
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a(""));
		out.println(a.a("") + id + a.a(""));
		out.println(a.a("") + form.getGuid() + a.a(""));
		out.println(a.a("") + popup + a.a(""));
		boolean mainForm = sys.getProperty(ComponentProperty.CODIGO_FORM).equals(form.getCodeStr());
		out.println(a.a("") + mainForm + a.a(""));
		if (mainForm) {
			out.println(a.a(""));
			List preLoadForms = new ArrayList();
			// Lists the forms that Boolean.parseBoolean reads as pre-loaded and not pop-up. Only
			// the main form writes their open commands.
			Iterator itForms = sys.getForms().keySet().iterator();
			while (itForms.hasNext()) {
				String key = (String) itForms.next();
				WFRForm f = sys.getForms().get(key);
				if (Boolean.parseBoolean(f.getProperty(ComponentProperty.PRE_LOAD))
						&& !Boolean.parseBoolean(f.getProperty(ComponentProperty.POP_UP))) {
					preLoadForms.add(f);
				}
			}
			out.println(a.a(""));
			for (Iterator it = preLoadForms.iterator(); it.hasNext(); ) {
				WFRForm f = (WFRForm) it.next();
				out.println(a.a(""));
				out.println(getFormOpenCommand(f, null));
				out.println(a.a(""));
			}
		}
		boolean loginForm = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN).equals(form.getCodeStr());
		out.println(a.a("") + loginForm + a.a(""));
		if (!id.equals(sys.getProperty(ComponentProperty.CODIGO_FORM))
				&& !id.equals(sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN))) {
			if (popup) {
				out.println(a.a(""));
				out.println(a.a("") + form.getDescription() + a.a(""));
			}
		} else {
			out.println(a.a(""));
			out.println(a.a("") + sys.getDescription() + a.a(""));
		}
		// The second parameter is read only when the first one is present. Both are passed through
		// Functions.stringToJs.
		String firstParam = request.getParameter(a.a(""));
		if (firstParam != null) {
			String secondParam = request.getParameter(a.a(""));
			out.println(a.a("") + Functions.stringToJs(firstParam) + a.a(""));
			out.println(a.a("") + Functions.stringToJs(secondParam) + a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		List designElements = getElements();
		Iterator itElems = designElements.iterator();
		while (itElems.hasNext()) {
			HTMLElement elem = (HTMLElement) itElems.next();
			String elemId = a.a("") + elem.getComponent().getCode();
			out.print(a.a(""));
			out.print(elemId);
			out.print(a.a(""));
			out.print(elemId);
			out.println(a.a(""));
			// isAssignableFrom holds only when the element's class is HTMLDetailPanel or a
			// supertype of it. Children of matching panels are listed one level deep.
			if (elem.getClass().isAssignableFrom(HTMLDetailPanel.class)
					&& ((HTMLDetailPanel) elem).getCreationForm() != null) {
				List detailElements = ((HTMLDetailPanel) elem).getCreationForm().getElements();
				for (Iterator it = detailElements.iterator(); it.hasNext(); ) {
					HTMLElement detailElem = (HTMLElement) it.next();
					elemId = a.a("") + detailElem.getComponent().getCode();
					out.print(a.a(""));
					out.print(elemId);
					out.print(a.a(""));
					out.print(elemId);
					out.println(a.a(""));
				}
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("")
				+ !sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) + a.a(""));
		// Compares the user against DEFAULT_USER by reference.
		out.println(a.a("") + (htmli.getAcessUser() != WFRAccessUser.DEFAULT_USER) + a.a(""));
		out.println("");
		prepareComponents();
		String bgColor = "";
		if (form.getColor() != null && form.getColor().length() > 0) {
			bgColor = a.a("") + form.getColor() + a.a("");
		}
		// The image path must be set here, because designJsTabs, called later, reads it.
		if (form.getProperty(ComponentProperty.IMAGEM).length() > 0
				&& !form.getProperty(ComponentProperty.IMAGEM).equals("")) {
			image = a.a("") + sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getProperty(ComponentProperty.IMAGEM);
		}
		out.print(a.a("") + bgColor);
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a(""));
		out.println(a.a("") + form.getCode() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + getRow() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		if (popup) {
			out.print(a.a("") + bgColor + a.a("") + bgColor + a.a("") + form.getWidth() + a.a(""));
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			// Centering needs the property to read as true with Boolean.parseBoolean. The form
			// width and height are written for it.
			if (Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO))) {
				out.println(a.a("") + form.getWidth() + a.a(""));
				out.println(a.a(""));
			}
			if (Boolean.parseBoolean(form.getProperty(ComponentProperty.CENTRALIZADO_VERTICAL))) {
				out.println(a.a("") + form.getHeight() + a.a(""));
				out.println(a.a(""));
			}
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println("");
		} else {
			out.print(a.a("") + bgColor + a.a("") + bgColor + a.a(""));
			out.println(a.a(""));
		}
		if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		if (image.length() > 0) {
			ImageType imageType = null;
			if (form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
				imageType = ImageType.getByDescription(form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
			}
			// A known image type other than STRETCH becomes a background style. STRETCH or an
			// unknown type uses an image element instead; in one navigation case its height is the
			// form height minus 62, so 438 for a 500 high form.
			if (imageType != null && imageType != ImageType.STRETCH) {
				String repeat = a.a("");
				if (imageType.getCssKey().equals(a.a(""))) {
					repeat = a.a("");
				}
				String style = "";
				style = style + a.a("") + image + a.a("");
				style = style + a.a("") + repeat + a.a("");
				style = style + a.a("") + imageType.getCssKey() + a.a("");
				out.println(a.a("") + style + a.a(""));
			} else {
				if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
					out.println(a.a("") + (form.getHeight() - 62) + a.a(""));
				} else {
					out.println(a.a(""));
				}
				out.println(a.a("") + image + a.a(""));
				out.println(a.a(""));
			}
		}
		out.println("");
		addFormLoadInformations();
		if (access == AccessType.PERMISSION) {
			out.print(a.a(""));
			out.print(sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getWidth() + a.a("")
					+ tabTop + a.a(""));
			out.println(Functions.stringToJs(form.getDescription()) + a.a("") + form.getWindowHeight() + a.a(""));
			if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
				out.println(a.a(""));
			}
			out.println(a.a(""));
		}
		out.println(a.a(""));
		designJsMakerController();
		out.println(a.a("") + Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))) + a.a(""));
		out.println(a.a("") + sys.getSecurityVersion() + a.a(""));
		out.println(a.a(""));
		// Navigation, tabs and cursor flags are written only when the form shows its menu.
		if (showMenu) {
			designJsNavigation();
			designJsTabs();
			printNavigation();
		}
		if (access == AccessType.PERMISSION) {
			out.println(a.a(""));
		}
		designOnload();
		designFlashInteraction();
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
	}

	public void designExecuteRule(String methodToExec, String prefix, String suffix) throws Exception {
		// Writes a client call for each script rule attached to the event. A rule counts as a
		// script when its type parameter matches, or, with no type, when the form's rule manager
		// says so.
		List actions = form.getActions(methodToExec);
		if (actions != null) {
			Iterator itActions = actions.iterator();
			while (itActions.hasNext()) {
				WFRAction act = (WFRAction) itActions.next();
				// only actions with code 12 are written as client calls
				if (act.getCode() == 12) {
					String ruleName = act.getParam(a.a(""));
					boolean jsRule = true;
					String ruleType = act.getParam(a.a(""));
					if (ruleType != null && ruleType.length() > 0) {
						jsRule = ruleType.equals("");
					} else {
						jsRule = form.getRuleJSManager().isJSRule(ruleName);
					}
					if (jsRule) {
						// Parameters are split by newline. Each is tested as a literal first,
						// which gives its value through Functions.stringToJs; then as a component
						// name, which gives that component's code; then as a field, which gives
						// the code of the first component bound to it. A parameter that matches
						// nothing adds no value but still gets a separator.
						List params = Functions.stringToList(act.getParam(a.a("")), "\n", a.a(""));
						StringBuilder args = new StringBuilder();
						args.append("");
						Iterator itParams = params.iterator();
						while (itParams.hasNext()) {
							String param = (String) itParams.next();
							Matcher literalMatcher = literalPattern.matcher(param);
							if (literalMatcher.find()) {
								args.append(a.a("")).append(Functions.stringToJs(literalMatcher.group(1))).append(a.a(""));
							} else {
								Matcher noDBAwareMatcher = fieldNoDBAwarePattern.matcher(param);
								if (noDBAwareMatcher.find()) {
									String componentName = noDBAwareMatcher.group(1);
									WFRComponent com = form.getComponentByName(componentName);
									if (com != null) {
										args.append(com.getCode());
									} else {
										args.append(a.a(""));
									}
								} else {
									Matcher fieldMatcher = fieldPattern.matcher(param);
									if (fieldMatcher.find()) {
										String field = fieldMatcher.group(1);
										if (field.length() > 0) {
											List coms = form.getComponentsByField2(field);
											if (coms != null && !coms.isEmpty() && coms.get(0) != null) {
												args.append(((WFRComponent) coms.get(0)).getCode());
											} else {
												args.append(a.a(""));
											}
										} else {
											args.append(a.a(""));
										}
									}
								}
							}
							if (itParams.hasNext()) {
								args.append(a.a(""));
							}
						}
						args.append("");
						// The rule name is shortened by RulesFunctions.reduceVariable before it is
						// written.
						out.println(prefix + a.a("") + sys.getCode() + a.a("") + form.getCode()
								+ a.a("") + RulesFunctions.reduceVariable(ruleName, false) + a.a("") + args
								+ a.a("") + suffix);
					}
				}
			}
		}
	}

	public List<Object> getErrors() {
		// Returns the form's errors plus those of any built elements. Unlike designOnload, subform
		// errors are not included.
		List<Object> errors = new ArrayList<>();
		errors.addAll(form.getErrors());
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				errors.addAll(elements.get(i).getErrors());
			}
		}
		return errors;
	}
}
