/*
 * Renders one form component as JavaScript statements written to a PrintWriter, and reads and
 * writes that component's value for the server side. Values come from the bound ResultSet when one
 * is set, with current or old row values, and from the WFRData per-form cache when it is not;
 * multi-field components combine their parts into one composite value. designJsComponent is the
 * entry point: it runs designJs, which writes the object script, event handlers gathered from
 * HTMLAction, state flags, decoration, masks, tab order and dependences, and it stores any
 * exception in errors instead of rethrowing it. Access permissions decide visibility, read-only
 * and enabled state except in PERMISSION access mode, and subclasses override the object script,
 * the refresh output and the navigation hooks.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * compareTo orders elements by tabIndex, so sorting a list of elements gives their tab order;
 * equal indexes compare as equal and keep whatever order the sort leaves them in.
 */
@SuppressWarnings("deprecation")
public abstract class HTMLElement implements Comparable<HTMLElement>, Cloneable, Serializable, WFRGridShowInterface {

	private static final long serialVersionUID = 7434101934140084726L;


	/**
	 * One logger shared by every element; designJsComponent and isTabable log through it with the
	 * interface user and system code.
	 */
	protected static Logger logger = Logger.getLogger(HTMLElement.class);


	/**
	 * Interface session. It supplies the access type, the users and the per-form tabable-field
	 * cache; the first constructor accepts null and then skips the permission lookup, but most
	 * rendering methods dereference it.
	 */
	protected HTMLInterface htmli;

	/**
	 * Supplies hasData for the ResultSet, the per-form value cache used when rs is null, and the
	 * database connection used by setValue(property, value).
	 */
	protected WFRData data;

	protected WFRSystem sys;

	/**
	 * Both names point to the same component after the first constructor; the no-argument
	 * constructor leaves both null.
	 */
	protected WFRComponent com, component;

	/**
	 * Receives every generated statement; setPrintWriter swaps it, which getGridCommand does to
	 * capture a hidden copy's output.
	 */
	protected PrintWriter out;

	/**
	 * When non-null, values are read from and written to this row source; when null, the WFRData
	 * cache is used instead, so setResultSet switches between the two modes.
	 */
	protected ResultSet rs;

	/**
	 * Built in the first constructor even without a component; processEvents pulls event fragments
	 * from it and hasRuleAction asks it about rule actions.
	 */
	protected HTMLAction action;

	/**
	 * Only used to decide browse mode; without a parent the element never counts as browsing.
	 */
	protected HTMLForm parentForm;

	/**
	 * Starts at 0 and is set from the TABULACAO property in the first constructor; compareTo sorts
	 * on it.
	 */
	protected Integer tabIndex;

	protected boolean enabled = true;

	protected boolean visible;

	/**
	 * Set by setReadOnly and ORed into isReadOnly, so it can make an element read-only but never
	 * editable.
	 */
	protected boolean forceReadonly;

	/**
	 * When true, designJs writes one extra statement for the component.
	 */
	protected boolean report;

	/**
	 * Starts from the TABULAR property; designJsComponent(boolean) and designJsInit can only turn
	 * it off, never back on.
	 */
	protected boolean tabable;

	/**
	 * -1 means no override, so getZIndex and setZIndexJS fall back to the ORDEM property.
	 */
	protected int fzIndex;

	/**
	 * -1 means no override, so getX uses the component's stored X.
	 */
	protected int fX;

	/**
	 * -1 means no override, so getY uses the component's stored Y.
	 */
	protected int fY;

	/**
	 * Offset added to the X position in getX, whether or not fX is overridden.
	 */
	protected int left;

	/**
	 * Offset added to the Y position in getY, whether or not fY is overridden.
	 */
	protected int top;

	/**
	 * Container name passed to designJsInit; empty until setDiv is called.
	 */
	protected String div;

	/**
	 * Start time in milliseconds; reset by designJsComponent so the development-mode timing
	 * statement covers one render.
	 */
	protected long tini;

	/**
	 * Single-character component type codes; getField compares the component's type against
	 * LOOKUP.
	 */
	public static final char COMBOBOX = 'C';

	public static final char LABEL = 'L';

	public static final char EDIT = 'E';

	public static final char MEMO = 'M';

	public static final char CHECKBOX = 'H';

	public static final char IMAGE = 'I';

	public static final char CHART = 'A';

	public static final char DUALLIST = 'U';

	public static final char TREEVIEWLEVEL = 'N';

	public static final char GRID = 'G';

	public static final char LOOKUP = 'K';

	public static final char DETAILPANEL = 'D';

	public static final char HIDDEN = 'Z';

	public static final char BUTTON = 'B';

	public static final char RADIOGROUP = 'R';
	
	public static final char BEVEL = 'V';
	
	/**
	 * Values of the CONTEUDO property, parsed in the first constructor and switched on in
	 * designJsMask to choose a client mask.
	 */
	public static final int CONTENT_TYPE_FREE = 0;

	public static final int CONTENT_TYPE_NUMBER = 1;

	public static final int CONTENT_TYPE_DATE = 2;

	public static final int CONTENT_TYPE_UPPERCASE = 3;

	public static final int CONTENT_TYPE_LOWERCASE = 4;

	public static final int CONTENT_TYPE_NUMBER_TWO_DECIMALS = 5;

	protected HttpServletRequest request;

	/**
	 * Built from the component code in the first constructor and empty in the no-argument
	 * constructor; setName replaces it.
	 */
	protected String name;

	/**
	 * Whether the element appears as a grid column; true unless setGridShow changes it.
	 */
	private boolean gridshow;

	/**
	 * Column width in a grid, set to the component width when a component is given, otherwise 0.
	 */
	protected int grid_width;

	/**
	 * When true, designJsComponent refuses to render a component that is not bound to a query
	 * field and records that as an error.
	 */
	protected boolean dBAware;

	/**
	 * One of the CONTENT_TYPE values; CONTENT_TYPE_FREE unless CONTEUDO holds a number.
	 */
	protected int contentType;

	protected HttpServletResponse response;

	/**
	 * HTMLError entries collected by designJsComponent; callers read them through getErrors
	 * because rendering failures are not rethrown.
	 */
	protected List<Object> errors;

	/**
	 * Set by cancel, post and error; nothing in this class clears it.
	 */
	protected boolean cancelEdit;

	/**
	 * True after include and false after cancel, post or error.
	 */
	protected boolean includeMode;

	/**
	 * Per-user permission for this component; stays null when there is no component or interface,
	 * and the access checks then use their defaults.
	 */
	protected WFRAccessPermission perm;

	/**
	 * Script fragments for click events, filled by addOnClick and processEvents and written by
	 * doJsEvent.
	 */
	protected List<String> onClick;

	protected List<String> onDblClick;

	protected List<String> onKeyPress;

	protected List<String> onChange;

	/**
	 * Not a separate list: both constructors point it at onChange, so getOnChange returns the live
	 * onChange list including fragments added later.
	 */
	protected List<String> onChangeIsolated;

	protected List<String> onBlur;

	protected List<String> onFocus;

	/**
	 * Fragments for the data-list event, filled by processEvents; doJsEvent never writes this
	 * list.
	 */
	protected List<String> onGetDataList;

	/**
	 * Binds the element to its component, data, row source and writer, then derives tab index,
	 * permission, name, action, grid width and content type from the component's properties.
	 */
	public HTMLElement(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception {
		super();
		// Defaults first, so an element without a component still has positions, lists and flags
		// in a usable state.
		this.fzIndex = -1;
		this.fX = -1;
		this.fY = -1;
		this.left = 0;
		this.top = 0;
		this.tabIndex = new Integer("0");
		this.gridshow = true;
		this.errors = new ArrayList<Object>();
		this.tabable = true;
		this.div = "";
		this.tini = System.currentTimeMillis();
		this.visible = true;
		this.contentType = HTMLElement.CONTENT_TYPE_FREE;
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.com = this.component = com;
		this.out = out;
		this.rs = rs;
		this.onClick = new ArrayList<String>();
		this.onDblClick = new ArrayList<String>();
		this.onChange = new ArrayList<String>();
		this.onBlur = new ArrayList<String>();
		this.onFocus = new ArrayList<String>();
		this.onKeyPress = new ArrayList<String>();
		this.onGetDataList = new ArrayList<String>();
		// Aliases the change list instead of copying it.
		this.onChangeIsolated = this.onChange;
		if (com != null) {
			// Property reads only happen with a component; com may be null here and later methods
			// then fail on it.
			this.tabable = com.getPropertyAsBool(ComponentProperty.TABULAR);
			String tab = com.getProperty(ComponentProperty.TABULACAO);
			// Tab index is the TABULACAO value plus 1000 per tab page, counting from 1: "5" on tab
			// 0 gives 5 + 1000 * 1 = 1005, and on tab 2 gives 3005, so every field on an earlier
			// tab sorts first. A non-numeric value throws NumberFormatException.
			if (tab.length() > 0) {
				this.tabIndex = new Integer((Integer.parseInt(tab)) + (1000 * (com.getTab() + 1)));
			}
			// Permission lookup needs the interface user, so it is skipped without htmli and perm
			// stays null.
			if (htmli != null) {
				this.perm = sys.getAccess().getComponentPermission(htmli.getAcessUser(),
						com.getForm().getCodeStr(), com.getCodeStr());
			}
			this.name = a.a("") + com.getCode();
		}
		// The action is created even when com is null.
		this.action = new HTMLAction(data, sys, com, rs, this);
		// getWidth reads the component, so the width is only taken when one exists.
		this.grid_width = com != null ? this.getWidth() : 0;
		String content;
		// A blank or missing CONTEUDO keeps CONTENT_TYPE_FREE; a non-numeric value throws
		// NumberFormatException from the constructor.
		if (com != null && (content = com.getProperty(ComponentProperty.CONTEUDO)) != null
				&& content.trim().length() > 0) {
			this.contentType = Integer.parseInt(content.trim());
		}
	}

	/**
	 * Creates an element with no interface, data, system, component or action; callers must set
	 * whatever later methods dereference before using it.
	 */
	public HTMLElement() {
		super();
		this.fzIndex = -1;
		this.fX = -1;
		this.fY = -1;
		this.left = 0;
		this.top = 0;
		this.tabIndex = new Integer("0");
		this.gridshow = true;
		this.errors = new ArrayList<Object>();
		this.tabable = true;
		this.div = "";
		this.tini = System.currentTimeMillis();
		this.visible = true;
		this.contentType = HTMLElement.CONTENT_TYPE_FREE;
		this.onClick = new ArrayList<String>();
		this.onDblClick = new ArrayList<String>();
		this.onChange = new ArrayList<String>();
		this.onBlur = new ArrayList<String>();
		this.onFocus = new ArrayList<String>();
		this.onKeyPress = new ArrayList<String>();
		this.onChangeIsolated = this.onChange;
		this.name = "";
	}

	public void setReadOnly(final boolean readOnly) {
		this.forceReadonly = readOnly;
	}

	/**
	 * Passing null switches value reads and writes to the WFRData cache.
	 */
	public void setResultSet(final ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Asks the component, not the dBAware field, which only guards designJsComponent.
	 */
	public boolean isDBAware() {
		return this.component.isDBAware();
	}


	public WFRComponent getComponent() {
		return this.component;
	}

	/**
	 * Fills a message template with form description, form code, component description, component
	 * code and the given text, in that order.
	 */
	protected String formatError(final String msg) {
		return Functions.formatMessage(a.a(""),
				this.component.getForm().getDescription(), this.component.getForm().getCodeStr(), this.component.getDescription(),
				this.component.getCodeStr(), msg);
	}

	/**
	 * Always throws, so a call to it never returns normally.
	 */
	protected void showError(final String errMesg) throws Exception {
		throw new Exception(this.formatError(errMesg));
	}

	/**
	 * The DESCRICAO property wins when non-empty; otherwise a DB-aware component lists all its
	 * field names in order, and any other component gets an empty caption.
	 */
	public String getCaption() {
		String result = "";
		if (this.component.getProperty(ComponentProperty.DESCRICAO).length() > 0) {
			result = this.component.getProperty(ComponentProperty.DESCRICAO);
		} else if (this.component.isDBAware()) {
			String name = "";
			for (String field : this.component.getFields()) {
				name = (name.length() > 0 ? name.concat(a.a("")).concat(field) : field);
			}
			result = name;
		}
		return result;
	}

	/**
	 * Reads the current value, never null: a single field gives the row object or "", a
	 * multi-field component gives a composite built from every part. With a ResultSet set but a
	 * component that is not DB-aware, the result stays "".
	 */
	public Object getValue() {
		Object newValue = "";
		if (this.rs != null) {
			if (this.component.isDBAware()) {
				if (!this.component.isMultipleField()) {
					// hasData guards reads from a row source with no current row; the value then
					// stays "".
					if (this.data != null && this.data.hasData(this.rs)) {
						try {
							newValue = this.rs.getObject(this.component.getField());
						} catch (Exception e) {
							newValue = "";
						}

					}
					if (newValue == null) {
						newValue = "";
					}

				} else {

					// Each part is read as a string and empty or null parts become "", so the
					// composite always has one entry per field.
					String[] componentField = this.component.getFields();
					String[] objectValue = new String[componentField.length];
					for (int i = 0; i < componentField.length; i++) {

						if (this.data != null && this.data.hasData(this.rs)) {
							try {
								objectValue[i] = this.rs.getString(componentField[i]);
							} catch (Exception e) {
								objectValue[i] = "";
							}
						}
						if (objectValue[i] == null || objectValue[i].length() == 0) {
							objectValue[i] = "";
						}
					}
					newValue = Functions.createCompositeValue(componentField, objectValue);
				}

			}
		} else if (!this.component.isMultipleField()) {
			if (this.data != null && this.data.getCachedValue(this.component.getForm(), this.component.getField()) != null) {
				newValue = this.data.getCachedValue(this.component.getForm(), this.component.getField());
			}
		} else {
			String[] componentField = this.component.getFields();
			String[] objectValue = new String[componentField.length];
			// When data is null the parts stay null before being combined.
			for (int i = 0; i < componentField.length; i++) {
				if (this.data != null) {
					if (this.data.getCachedValue(this.component.getForm(), componentField[i]) != null) {
						objectValue[i] = this.data.getCachedValue(this.component.getForm(), componentField[i])
								.toString();
					} else {
						objectValue[i] = "";
					}
				}
			}
			newValue = Functions.createCompositeValue(componentField, objectValue);
		}

		return newValue;
	}

	/**
	 * Current value turned into a JavaScript string literal.
	 */
	public String getJsValue() {
		return this.toJs(this.getValue().toString());
	}
	
	/**
	 * Like getValue but reads the row's old values through WFRResultSet, so rs must be one; a
	 * failed cast or read gives "". A single field keeps null when the old value is null, and in
	 * cache mode the result equals the current cached value because the cache holds only one.
	 */
	public Object getOldObjectValue() {
		Object oldObjectValue = null;
		if (this.rs != null) {
			if (this.component.isDBAware()) {
				if (!this.component.isMultipleField()) {
					if (this.data != null && this.data.hasData(this.rs)) {
						try {
							oldObjectValue = ((WFRResultSet) this.rs).getOldObject(this.component.getField());
						} catch (Exception e) {
							oldObjectValue = "";
						}
					}
				} else {
					String[] componentField = this.component.getFields();
					String[] objectValue = new String[componentField.length];
					for (int i = 0; i < componentField.length; i++) {
						if (this.data != null && this.data.hasData(this.rs)) {
							try {
								Object value = ((WFRResultSet) this.rs).getOldObject(componentField[i]);
								objectValue[i] = (value != null) ? value.toString() : null;
							} catch (Exception e) {
								objectValue[i] = "";
							}
						}
						if (objectValue[i] == null || objectValue[i].length() == 0) {
							objectValue[i] = "";
						}
					}
					oldObjectValue = Functions.createCompositeValue(componentField, objectValue);
				}

			}
		} else if (!this.component.isMultipleField()) {
			if (this.data != null && this.data.getCachedValue(this.component.getForm(), this.component.getField()) != null) {
				oldObjectValue = this.data.getCachedValue(this.component.getForm(), this.component.getField());
			}
		} else {
			String[] componentField = this.component.getFields();
			String[] objectValue = new String[componentField.length];
			for (int i = 0; i < componentField.length; i++) {
				if (this.data != null) {
					if (this.data.getCachedValue(this.component.getForm(), componentField[i]) != null) {
						objectValue[i] = this.data.getCachedValue(this.component.getForm(), componentField[i])
								.toString();
					} else {
						objectValue[i] = "";
					}
				}
			}
			oldObjectValue = Functions.createCompositeValue(componentField, objectValue);
		}
		return oldObjectValue;
	}

	/**
	 * Converts the text through the data type, writes it to the current row or to the cache, and
	 * reports whether getValue differs before and after. Example: old value "10", input "10" gives
	 * false; input "12" gives true. In cache mode data must be non-null.
	 */
	public boolean setValue(final String value) throws Exception {
		boolean changed = false;
		if (!this.component.isMultipleField()) {
			final Object oldValue = this.getValue();

			// Conversion happens before the row check, so a value the data type rejects throws
			// even when there is no current row.
			final Object newValue = this.component.getDataField().getDataType().getUpdateObjectValue(value);

			// With a row source but no current row nothing is written, and the method then returns
			// false.
			if (this.rs != null) {
				if (this.data.hasData(this.rs)) {
					this.component.getDataField().getDataType().updateObjectResultSet(this.component.getField(),
							newValue, this.rs);
				}
			} else {
				this.data.setCachedValue(this.component.getForm(), this.component.getField(), newValue);
			}
			changed = !oldValue.equals(this.getValue()) ? true : false;
		} else {

			// The composite is compared as text, so a change in any one part makes the result
			// true.
			final String oldValue = this.getValue().toString();
			// Splits the composite input into field-to-text pairs; a field missing from it yields
			// null, which is passed on to the data type.
			final Map<String, String> map = Functions.extractCompositeValue(value);
			for (final String field : this.component.getFields()) {
				final Object newValue = this.component.getDataField(field).getDataType()
						.getUpdateObjectValue(map.get(field));
				if (this.rs != null) {
					if (this.data.hasData(this.rs)) {
						this.component.getDataField(field).getDataType()
								.updateObjectResultSet(field, newValue, this.rs);
					}
				} else {
					// For the cache, non-empty parts are stored as the data type's update text
					// instead of the converted object; empty or missing parts are stored as given.
					if (map.get(field) != null && !map.get(field).equals("")) {
						map.put(field, this.component.getDataField(field).getDataType()
								.getUpdateValue(map.get(field), true, false));
					}
					this.data.setCachedValue(this.component.getForm(), field, map.get(field));

				}
			}
			changed = !oldValue.equals(this.getValue().toString()) ? true : false;
		}
		return changed;
	}

	/**
	 * Writes a value to the named property of the first component on this form grouped under that
	 * property, and reports whether this element's own value changed. The comparison uses this
	 * element's value, so it only reports true when the written property feeds it.
	 */
	public boolean setValue(final String property, final String value) throws Exception {
		boolean changed = false;
		final Object oldValue = this.getValue();
		// Components are looked up by a key built from the property name and the form code.
		final List<WFRComponent> components = this.component.getForm().getComponentsGroupByField2()
				.get(property + a.a("") + this.component.getForm().getCode());
		if (components != null && components.size() > 0) {
			String newValue = value;
			// A value with a fixed prefix carries an encoded query instead of a literal value.
			if (newValue.startsWith(a.a(""))) {
				// The second part is a Base64 encoded query; the first column of its first row becomes the value
				final String[] splitValue = newValue.split(a.a(""));
				String sql = Base64Decoder.decode(splitValue[1]);
				// An optional third part is substituted into the query; without it the placeholder
				// is removed.
				if (splitValue.length > 2) {
					sql = sql.replaceAll(a.a(""), splitValue[2]);
				} else {
					sql = sql.replaceAll(a.a(""), "");
				}
				ResultSet result = null;
				try {
					// Only the first row's first column is used; no rows gives "".
					result = this.data.connection().getResultSet(sql, 1);
					newValue = "";
					if (result.next()) {
						newValue = result.getString(1);
					}
				} finally {
					// The result is closed even when the query or read fails.
					DBConnection.close(result);
				}
			} else if (newValue.equals(a.a(""))) {
				newValue = Functions
						.MD5AsString(this.rs.getString(a.a("")) + a.a(""));
			}
			for (final WFRComponent component : components) {
				final WFRField field = component.getDataField(property);
				if (field != null) {
					final Object value_ = field.getDataType().getUpdateObjectValue(newValue);

					if (this.rs != null) {
						if (this.data.hasData(this.rs)) {
							field.getDataType().updateObjectResultSet(property, value_, this.rs);
						}
					} else {
						this.data.setCachedValue(component.getForm(), property, value_);
					}
					// Only the first component bound to the field is written
					break;
				}
			}
		}
		changed = !oldValue.equals(this.getValue()) ? true : false;
		return changed;
	}


	/**
	 * Returns the row's old values formatted as text with each data type's date-time pattern,
	 * never null in row mode. In cache mode it returns the cached value, the same as getValue.
	 */
	public Object getOldValue() {
		Object oldValue = "";

		if (this.rs != null) {
			if (this.component.isDBAware()) {

				if (!this.component.isMultipleField()) {
					if (this.data != null && this.data.hasData(this.rs)) {
						try {
							oldValue = WFRResultSet.class.cast(this.rs)
									.getOldString(this.component.getField(),
											this.component.getDataField().getDataType().getDateTimePattern());
						} catch (Exception e) {
							oldValue = "";
						}

					}
					if (oldValue == null) {
						oldValue = "";
					}

				} else {

					String[] componentField = this.component.getFields();
					String[] objectValue = new String[componentField.length];
					for (int i = 0; i < componentField.length; i++) {

						if (this.data != null && this.data.hasData(this.rs)) {
							try {
								// Field names and data fields are matched by position, so
								// getFields and getDataFields must list the same fields in the
								// same order.
								objectValue[i] = WFRResultSet.class.cast(this.rs)
										.getOldString(componentField[i], this.component.getDataFields()[i]
												.getDataType().getDateTimePattern());
							} catch (Exception e) {
								objectValue[i] = "";
							}
						}
						if (objectValue[i] == null || objectValue[i].length() == 0) {
							objectValue[i] = "";
						}
					}
					oldValue = Functions.createCompositeValue(componentField, objectValue);
				}
			}
		} else if (!this.component.isMultipleField()) {
			if (this.data != null && this.data.getCachedValue(this.component.getForm(), this.component.getField()) != null) {
				oldValue = this.data.getCachedValue(this.component.getForm(), this.component.getField());
			}
		} else {
			String[] componentField = this.component.getFields();
			String[] objectValue = new String[componentField.length];
			for (int i = 0; i < componentField.length; i++) {
				if (this.data != null) {
					if (this.data.getCachedValue(this.component.getForm(), componentField[i]) != null) {
						objectValue[i] = this.data.getCachedValue(this.component.getForm(), componentField[i])
								.toString();
					} else {
						objectValue[i] = "";
					}
				}
			}
			oldValue = Functions.createCompositeValue(componentField, objectValue);
		}
		return oldValue;
	}
	
	/**
	 * Current value as shown to the user.
	 */
	public String getShowValue() {
		return this.getShowValue(1);
	}

	/**
	 * Old value as shown to the user.
	 */
	public String getOldShowValue() {
		return this.getShowValue(2);
	}

	// valueType 1 reads the current value, any other value reads the old one
	private String getShowValue(int valueType) {
		// Text after masking; empty when no value can be read.
		String displayValue = "";
		String binaryValue = "";

		if (this.rs != null) {
			if (this.component.isDBAware()) {
				if (!this.component.isMultipleField()) {
					if (this.data != null && this.data.hasData(this.rs)) {
						try {
							Object objectValue = null;
							if (valueType == 1) {
								// Binary columns are turned into text with the platform default
								// charset before masking.
								if (WFRData.isBinary(this.rs, this.component.getField())) {
									binaryValue = new String(this.rs.getBytes(this.component.getField()));
									objectValue = binaryValue;
								} else {
									objectValue = this.rs.getObject(this.component.getField());
								}
							} else {
								// Old values need rs to be a WFRResultSet; a failing cast lands in
								// the catch below and yields "".
								objectValue = WFRResultSet.class.cast(this.rs)
										.getOldObject(this.component.getField());
							}
							// The data type's mask formats the raw object, for example applying a
							// date pattern.
							displayValue = this.component.getDataField().getDataType().getMaskedValue(objectValue);
						} catch (Exception e) {
							displayValue = "";
						}

					}
					if (displayValue == null) {
						displayValue = "";
					}

				} else {

					String[] componentField = this.component.getFields();
					String[] objectValue = new String[componentField.length];
					// Each part is read and masked on its own, and a failure blanks only that
					// part.
					for (int i = 0; i < componentField.length; i++) {
						try {
							Object objectValue_ = null;

							if (valueType == 1) {
								if (WFRData.isBinary(this.rs, componentField[i])) {
									objectValue_ = new String(this.rs.getBytes(componentField[i]));
								} else {
									objectValue_ = this.rs.getObject(componentField[i]);
								}
							} else {
								objectValue_ = WFRResultSet.class.cast(this.rs)
										.getOldObject(componentField[i]);
							}
							objectValue[i] = this.component.getDataFields()[i].getDataType()
									.getMaskedValue(objectValue_);
						} catch (Exception e) {
							objectValue[i] = "";
						}
					}
					displayValue = Functions.createCompositeValue(componentField, objectValue);
				}

			}
		} else {
			if (!this.component.isMultipleField()) {
				Object objectValue = null;
				if (this.data != null && (objectValue = this.data.getCachedValue(this.component.getForm(),
						this.component.getField())) != null) {
					// Masking needs a data field, so components that are not DB-aware show the
					// cached object's plain text.
					if (this.component.isDBAware()) {
						displayValue = this.component.getDataField().getDataType().getMaskedValue(objectValue);
					} else {
						displayValue = objectValue.toString();
					}
				}
			} else {
				String[] componentField = this.component.getFields();
				String[] objectValue = new String[componentField.length];
				for (int i = 0; i < componentField.length; i++) {
					Object objectValue_ = null;
					if (this.data != null) {
						if ((objectValue_ = this.data.getCachedValue(this.component.getForm(),
								componentField[i])) != null) {
							if (this.component.isDBAware()) {
								objectValue[i] = this.component.getDataField().getDataType()
										.getMaskedValue(objectValue_);
							} else {
								objectValue[i] = objectValue_.toString();
							}
						} else {
							objectValue[i] = "";
						}
					}
				}
				displayValue = Functions.createCompositeValue(componentField, objectValue);
			}
			if (displayValue == null) {
				displayValue = "";
			}
		}
		// Encrypted components always return the same fixed text, so their stored content never
		// reaches the page.
		if (this.component.isCrypt()) {
			return a.a("");
		} else {
			// Leading and trailing spaces are removed from every shown value.
			return displayValue.trim();
		}
	}

	/**
	 * Shown value as a JavaScript string literal, used in getDefaultScript and innerHTML.
	 */
	public String getJsShowValue() {
		return this.toJs(this.getShowValue());
	}


	/**
	 * Writes the client input mask and validation expression for single-field components;
	 * multi-field components get nothing. Editable, visible DB-aware fields with a web mask use
	 * the data type's mask, and other editable visible fields use the MASCARA_JS property, falling
	 * back to a default chosen by content type.
	 */
	private void designJsMask() throws Exception {
		String mask_;
		if (!this.component.isMultipleField()) {

			if (!this.isReadOnly() && this.component.isDBAware() && !this.component.getHidden()
					&& this.component.getDataField().getDataType().getWebMask() != null
					&& this.component.getDataField().getDataType().getWebMask().length() > 0) {
				this.out.println(a.a("") + this.component.getCode() + a.a("")
						+ this.component.getDataField().getDataType().getTypeName() + a.a(""));
				this.out.print(a.a("") + this.component.getCode() + a.a(""));

				// Date fields, by data type or by SQL type DATE, use the date pattern when the
				// type has a date mask, and the web mask otherwise.
				if (!this.isDate() && this.component.getSQLTypeProperty() != Types.DATE) {
					// Mask type 1 and every other mask type each get their own statement form.
					switch (this.component.getDataField().getDataType().getMaskType()) {
					case 1:
						this.out.println(a.a("") + this.component.getDataField().getDataType().getWebMask()
								+ a.a(""));
						break;

					default:
						this.out.println(a.a("") + this.component.getDataField().getDataType().getWebMask()
								+ a.a(""));
						break;
					}
				} else {
					if (this.component.getDataField().getDataType().isDateMask()) {
						this.out.println(a.a("") + this.component.getDataField().getDataType()
								.getDatePattern().toLowerCase() + a.a(""));
					} else {
						this.out.println(a.a("") + this.component.getDataField().getDataType().getWebMask()
								+ a.a(""));
					}
				}
			} else if (!this.isReadOnly() && !this.component.getHidden()) {
				mask_ = this.component.getProperty(ComponentProperty.MASCARA_JS);
				// For a date content type an empty mask stays empty; the other typed cases fall
				// back to a default mask. The default branch only writes when MASCARA_JS has a
				// value.
				switch (this.contentType) {
				case CONTENT_TYPE_NUMBER:
					if (mask_ == null || mask_.length() == 0) {
						mask_ = a.a("");
					}

					this.out.println(a.a("") + this.component.getCode() + a.a(""));
					this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));
					break;
				case CONTENT_TYPE_DATE:

					if (mask_ == null || mask_.length() == 0) {
						mask_ = "";
					}

					this.out.println(a.a("") + this.component.getCode() + a.a(""));
					this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));
					break;
				case CONTENT_TYPE_UPPERCASE:

					if (mask_ == null || mask_.length() == 0) {
						mask_ = a.a("");
					}

					this.out.println(a.a("") + this.component.getCode() + a.a(""));
					this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));

					break;
				case CONTENT_TYPE_LOWERCASE:

					if (mask_ == null || mask_.length() == 0) {
						mask_ = a.a("");
					}

					this.out.println(a.a("") + this.component.getCode() + a.a(""));
					this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));
					break;
				case CONTENT_TYPE_NUMBER_TWO_DECIMALS:

					if (mask_ == null || mask_.length() == 0) {
						mask_ = a.a("");
					}

					this.out.println(a.a("") + this.component.getCode() + a.a(""));
					this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));
					break;

				default:
					if (mask_ != null && mask_.length() > 0) {
						this.out.println(a.a("") + this.component.getCode() + a.a(""));
						this.out.println(a.a("") + this.component.getCode() + a.a("") + mask_ + a.a(""));
					}
				}
			}
			// A REGULAR_EXPRESSION property overrides the data type's expression; only one
			// expression is written.
			String regularExpression = this.component.getProperty(ComponentProperty.REGULAR_EXPRESSION);
			if (regularExpression != null && regularExpression.length() > 0) {
				this.out.println(a.a("") + this.component.getCode() + a.a("")
						+ Functions.stringToJs(regularExpression) + a.a(""));
			} else if (this.component.getDataField() != null && this.component.getDataField().getDataType() != null
					&& this.component.getDataField().getDataType().getRegularExpression().length() > 0) {
				this.out.println(a.a("") + this.component.getCode() + a.a("")
						+ Functions.stringToJs(this.component.getDataField().getDataType()
								.getRegularExpression()) + a.a(""));
			}
		}
	}

	/**
	 * Entry point for rendering: resets the timer, rejects a component that must be bound to a
	 * query field and is not, then runs designJs. Exceptions from those steps are stored as
	 * HTMLError in errors and logged rather than rethrown, so callers check getErrors afterwards.
	 */
	public final void designJsComponent() throws Exception {
		this.tini = System.currentTimeMillis();
		try {
			if (this.dBAware == true && !this.component.isDBAware()) {
				throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD);
			}
			this.designJs();

		} catch (Exception e) {
			final HTMLError error = new HTMLError();
			error.COMPONENT = this.component;
			error.ELEMENT = this;
			error.FORM = this.component.getForm();
			error.EXCEPTION = e;
			this.errors.add(error);
			this.logger.error(this.htmli.getUser(), this.sys.getCode(), e);
		}
	}

	/**
	 * Narrows tab behaviour only: passing false turns tabbing off, passing true keeps the
	 * element's current setting.
	 */
	public final void designJsComponent(final boolean tabable) throws Exception {
		this.tabable = this.tabable && tabable;
		this.designJsComponent();
	}

	/**
	 * Full render including the init statement and dependence handling.
	 */
	public final void designJs() throws Exception {
		this.designJs(true);
	}

	/**
	 * Writes the component's statements in a fixed order: object script, events, state flags,
	 * field data, name, decoration, mask, access flags, z-order, timing, init, hint and
	 * dependences. With init false the init statement and dependence handling are left out.
	 */
	public final void designJs(boolean init) throws Exception {

		// Manager-only and root-manager-only components produce no output at all for other users.
		if ((this.component.onlyManager() && !this.htmli.isManager())
				|| (this.component.onlyRootManager() && !this.htmli.isRootManager())) {
			return;
		}

		// When the security setting removes invisible fields, a component the user may not see is
		// left out entirely.
		if (this.securityPermissionRemoveInvisibleFields()) {
			return;
		}

		// The object script comes first; every later line is a separate statement keyed by the
		// component code.
		this.designJsObject();

		// Action fragments are appended to the event lists; the lists are not cleared, so each
		// call adds the action's fragments again.
		this.processEvents();
		this.doJsEvent(a.a(""), this.onClick);
		this.doJsEvent(a.a(""), this.onKeyPress);
		this.doJsEvent(a.a(""), this.onDblClick);
		this.doJsEvent(a.a(""), this.onChange);
		this.doJsEvent(a.a(""), this.onBlur);
		this.doJsEvent(a.a(""), this.onFocus);

		if (this.component.getDependence() && !this.isReadOnly()) {
			this.out.println(a.a("") + this.component.getCode() + a.a(""));
		}

		// Required flag only for visible DB-aware components, and not for values the database
		// fills in automatically.
		if (this.component.isDBAware() && !this.component.getHidden() && this.component.isRequired()) {
			if (!(this.getObjectValue() instanceof Criteria.AutoincValue)) {
				this.out.println(a.a("") + this.component.getCode() + a.a(""));
			}
		}

		if (this.isReadOnly()) {
			this.out.println(a.a("") + this.component.getCode() + a.a(""));
		}

		if (!this.isVisible()) {
			this.out.println(a.a("") + this.component.getCode() + a.a(""));
		}

		if (!this.isEnabled()) {
			this.out.println(a.a("") + this.component.getCode() + a.a(""));
		}

		if (this.isReport()) {
			this.out.println(a.a("") + this.component.getCode() + a.a(""));
		}

		final String label_ = this.component.getProperty(ComponentProperty.LABEL_POSITION).trim();
		if (label_.length() > 0) {
			this.out.println(a.a("") + this.component.getCode() + a.a("") + label_ + a.a(""));
		}

		// Field names are written unless the security setting hides database names, in which case
		// fixed text is written instead.
		if (this.component.isDBAware()) {

			String field;

			if (this.sys.getSecurityProperties().formRemoveDBName()) {
				field = a.a("");
			} else {
				field = "";
				for (final String field_ : this.component.getFields()) {
					field = field.length() > 0 ? field.concat(a.a("")).concat(field_) : field_;
				}
			}

			this.out.println(a.a("") + this.component.getCode() + a.a("") + field + a.a(""));

			// CPF and CNPJ validation statements depend on the data type name and on the CPF and
			// CNPJ properties; multi-field components skip them.
			if (!this.component.isMultipleField()) {
				if (this.component.getDataField().getDataType().getType()
						.compareToIgnoreCase(a.a("")) == 0
						|| this.component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("")) {
					this.out.println(a.a("") + this.component.getCode() + a.a(""));
				}
				if (this.component.getDataField().getDataType().getType()
						.compareToIgnoreCase(a.a("")) == 0
						|| this.component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("")) {
					this.out.println(a.a("") + this.component.getCode() + a.a(""));
				}
			}
		} else {
			if (this.component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("")) {
				this.out.println(a.a("") + this.component.getCode() + a.a(""));
			}
			if (this.component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("")) {
				this.out.println(a.a("") + this.component.getCode() + a.a(""));
			}
		}

		this.out.println(
				a.a("") + this.component.getCode() + a.a("") + this.component.getName() + a.a(""));
		this.setDecoration();
		this.setFontDecoration();
		this.designJsMask();

		// Permission mode writes an extra flag statement.
		if (this.htmli.getAccess() == AccessType.PERMISSION) {
			this.out.println(a.a("") + this.component.getCode() + a.a("")
					+ (this.htmli.getAccess() == AccessType.PERMISSION) + a.a(""));
		}
		// Restrictions only exist in permission mode, see hasRestrictions.
		if (this.hasRestrictions()) {
			this.out.println(
					a.a("") + this.component.getCode() + a.a("") + this.hasRestrictions() + a.a(""));
		}

		this.setZIndexJS();
		// In development mode the elapsed milliseconds since tini are written, e.g. tini 1000 and
		// now 1042 gives 42.
		if (this.htmli.getAccess() == AccessType.DEVELOPMENT) {
			this.out.println(a.a("") + this.component.getCode() + a.a("")
					+ (System.currentTimeMillis() - this.tini) + a.a(""));
		}

		if (init) {
			this.designJsInit(this.getDiv());
		}

		String hint;
		// The hint is translated with the application resources before being escaped for
		// JavaScript.
		if ((hint = this.component.getProperty(ComponentProperty.DICA)) != null && hint.length() > 0) {
			hint = Functions.translate(hint, this.component.getForm(), this.sys
					.getApplicationResources());
			this.out.println(a.a("") + this.component.getCode() + a.a("")
					+ Functions.stringToJs(hint, false) + a.a(""));
		}
		// Dependence statements need the init statement written above, so both depend on the same
		// flag.
		if (init) {
			this.handleComponentDependence();
		}
	}

	/**
	 * True only when the system removes invisible fields and the permission hides this one.
	 */
	public boolean securityPermissionRemoveInvisibleFields() {
		return this.sys.getSecurityProperties().permissionRemoveInvisibleFields() && !this.accessVisible();
	}

	public void setZIndex(final int zIndex) {
		this.fzIndex = zIndex;
	}

	/**
	 * An explicit z-index from setZIndex wins, then the ORDEM property, else 0; for example ORDEM
	 * "3" gives 3, and after setZIndex(7) the result is 7. A non-numeric ORDEM throws
	 * NumberFormatException.
	 */
	public int getZIndex() {
		if (this.fzIndex != -1) {
			return this.fzIndex;
		}
		final String ordem = this.component.getProperty(ComponentProperty.ORDEM);
		if (ordem != null && !ordem.equals("")) {
			return Integer.parseInt(ordem);
		}
		return 0;
	}

	/**
	 * Same precedence as getZIndex, but nothing is written when neither an override nor ORDEM
	 * exists.
	 */
	protected void setZIndexJS() {
		if (this.fzIndex == -1) {
			final String ordem = this.component.getProperty(ComponentProperty.ORDEM);
			if (ordem != null && !ordem.equals("")) {
				this.out.println(a.a("") + this.component.getCode() + a.a("") + ordem + a.a(""));
			}
		} else {
			this.out.println(a.a("") + this.component.getCode() + a.a("") + this.fzIndex + a.a(""));
		}
	}

	protected String getDiv() {
		return this.div;
	}

	protected void setDiv(final String div) throws Exception {
		this.div = div;
	}

	/**
	 * Returns false when the component is listed among the form's fields excluded from tabbing.
	 * The list is loaded once per form and stored in the interface's map; an empty list counts as
	 * not loaded and is fetched again on the next call.
	 */
	public Boolean isTabable() {
		boolean ok = true;
		List<WFRTabableField> wfrTableFields = this.htmli.getTabableFieldMap().get(
				this.component.getForm().getCodeStr());
		try {
			if (wfrTableFields == null || wfrTableFields.isEmpty()) {
				wfrTableFields = new ArrayList<WFRTabableField>();
				final WFRTabable tabable = new WFRTabable(this.htmli);
				tabable.loadTabableFieldMap(wfrTableFields, this.component.getForm().getCodeStr(), this.sys
						.getCode());
				this.htmli.getTabableFieldMap().put(this.component.getForm().getCodeStr(), wfrTableFields);
			}
			// Membership is tested with a probe holding only the component code, so
			// WFRTabableField equality decides the match.
			final WFRTabableField field = new WFRTabableField();
			field.setCodigo(this.component.getCodeStr());
			if (wfrTableFields.contains(field)) {
				ok = false;
			}
		} catch (IOException e_) {
			this.logger.error(this.htmli.getUser(), this.sys.getCode(), e_.getMessage(), e_);
		}

		return ok;
	}

	public void setTabIndex(final int tabIndex) {
		this.tabIndex = new Integer(tabIndex);
	}

	public Integer getTabIndex() {
		return this.tabIndex;
	}

	/**
	 * Subclasses override this to write their own creation script; the base writes the default
	 * one.
	 */
	public void designJsObject() throws Exception {
		this.out.println(this.getDefaultScript());
	}

	/**
	 * Builds the object creation call from the class's simple name, system, form and component
	 * codes, position, size, description and shown value. The simple name goes into the script, so
	 * renaming a subclass changes the generated call.
	 */
	protected String getDefaultScript() {
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(a.a("")).append(this.component.getCode()).append(a.a(""))
				.append(this.getClass().getSimpleName()).append(a.a(""));
		sBuilder.append(this.component.getForm().getSystem().getCode()).append(a.a(""));
		sBuilder.append(this.component.getForm().getCode()).append(a.a(""));
		sBuilder.append(this.component.getCode()).append(a.a(""));
		sBuilder.append(this.getX()).append(a.a(""));
		sBuilder.append(this.getY()).append(a.a(""));
		sBuilder.append(this.getWidth()).append(a.a(""));
		sBuilder.append(this.getHeight()).append(a.a(""));
		sBuilder.append(Functions.stringToJs(this.component.getDescription())).append(a.a(""));
		sBuilder.append(this.getJsShowValue()).append(a.a(""));
		sBuilder.append(a.a(""));
		return sBuilder.toString();
	}

	protected String toJs(final String value) {
		return Functions.stringToJs(value);
	}

	/**
	 * The tabable-field lookup only runs while tabable is still true, so a value already false is
	 * never queried or turned back on.
	 */
	public void designJsInit(final String name) throws Exception {
		if (this.tabable) {
			this.tabable = this.isTabable();
		}
		this.out.println(a.a("") + this.component.getCode() + a.a("") + name + a.a("") + this.tabable + a.a(""));
	}

	/**
	 * Rewrites the element's value on the client through innerHTML with an empty value.
	 */
	public void refresh() throws Exception {
		this.innerHTML(new WFRPrintWriter(this.out), "");
	}

	/**
	 * The base writes to this.out and ignores both arguments; only DB-aware components get a
	 * statement.
	 */
	public void innerHTML(final WFRPrintWriter writer, final String value) throws Exception {
		if (this.component.isDBAware()) {
			this.out.println(a.a("") + this.component.getCode() + a.a("") + this.getJsShowValue() + a.a(""));
		}
	}

	/**
	 * Collects the action's fragments into seven event lists, one per action event name.
	 */
	public void processEvents() throws Exception {
		this.processEvents(a.a(""), this.onDblClick);
		this.processEvents(a.a(""), this.onClick);
		this.processEvents(a.a(""), this.onBlur);
		this.processEvents(a.a(""), this.onFocus);
		this.processEvents(a.a(""), this.onChange);
		this.processEvents(a.a(""), this.onKeyPress);
		this.processEvents(a.a(""), this.onGetDataList);
	}

	/**
	 * An event the action does not define returns null and leaves the list unchanged.
	 */
	protected void processEvents(final String actionEvent, final List<String> list) throws Exception {
		if (this.action != null) {
			final List<String> listEvent = this.action.getAction(actionEvent);
			if (listEvent != null) {
				list.addAll(listEvent);
			}
		}
	}

	/**
	 * Adds any script fragment to the click handler, not only an earlier one.
	 */
	public void addOnClick(final String oldOnClick) {
		this.onClick.add(oldOnClick);
	}

	public void addOnKeyPress(final String oldOnKeyPress) {
		this.onKeyPress.add(oldOnKeyPress);
	}

	public void addOnChange(final String oldOnChange) {
		this.onChange.add(oldOnChange);
	}

	/**
	 * Returns the live onChange list through its alias.
	 */
	public List<String> getOnChange() {
		return this.onChangeIsolated;
	}

	/**
	 * Writes one handler statement joining every non-empty fragment; nothing is written for an
	 * empty list or empty event name. A list with exactly one entry gets an extra piece of text
	 * before the fragments.
	 */
	protected void doJsEvent(final String eventName, final List<String> list) {
		if (list.size() > 0 && eventName.length() > 0) {
			this.out.print(a.a("") + this.component.getCodeStr() + a.a("") + eventName + a.a(""));
			if (list.size() == 1) {
				this.out.print(a.a(""));
			}
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0) {
					this.out.print(list.get(i) + a.a(""));
				}
			}
			this.out.println(a.a(""));
		}
	}

	/**
	 * Unlike doJsEvent, the else branch still writes a statement for an empty list or event name,
	 * and no single-fragment prefix is added.
	 */
	protected void doInnerJsEvent(final String eventName, final List<String> list) {
		if (list.size() > 0 && eventName.length() > 0) {
			this.out.print(a.a("") + this.component.getCodeStr() + a.a("") + eventName + a.a(""));
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0) {
					this.out.print(list.get(i) + a.a(""));
				}
			}
			this.out.println(a.a(""));
		} else {
			this.out.print(a.a("") + this.component.getCodeStr() + a.a("") + eventName + a.a(""));
		}
	}

	/**
	 * Shown value wrapped in single quotes for a grid cell; sender, row and column are not used.
	 */
	public String getGridShowValue(final HTMLElement sender, final int row, final int col) {
		return '\'' + Functions.stringToJs(this.getShowValue(), true) + '\'';
	}

	/**
	 * Builds the script a grid cell runs for an event; an element that is read-only or disabled
	 * returns "". With a rule action, the sender must be an HTMLGrid, because its creation form
	 * elements are rendered as hidden copies before the action and named again after it. cR
	 * escapes the result as a JavaScript string.
	 */
	public String getGridCommand(final HTMLElement sender, final List<String> list, final int row, final int col,
			final boolean cR) throws Exception {
		if (!this.isReadOnly() && this.isEnabled()) {
			final String action = this.getJsEvent(list);
			final StringBuffer sBuffer = new StringBuffer();
			sBuffer.append(a.a(""));
			if (action != null && !action.equals(a.a(""))) {
				if (this.hasRuleAction()) {
					final HTMLGrid grid = (HTMLGrid) sender;
					final List<HTMLElement> elements = grid.getCreationForm().getElements();
					final List<HTMLElement> alterElements = grid.getSelectedElements();
					// Each allowed element is rendered as a hidden copy before the action runs
					for (final HTMLElement element : elements) {
						if (HTMLGrid.isCommandAllowed(element)) {
							HTMLElement copyElement;
							copyElement = element.getHiddenElement();
							// The copy writes into a capturing writer whose text is read back with
							// getSaida and inlined into the command.
							final WFRPrintWriter out_ = new WFRPrintWriter(this.out, false);
							copyElement.setPrintWriter(out_);
							copyElement.designJsComponent();
							sBuffer.append(out_.getSaida().trim().replaceAll(a.a(""), a.a("")) + a.a(""));

							// Values that are not stored in the row are passed by the grid code,
							// row and the element's position in the selected list.
							if (!element.isDBAware() && alterElements.contains(element)) {
								sBuffer.append(a.a("") + element.getComponent().getCode() + a.a("")
										+ sender.getComponent().getCode() + a.a("") + row + a.a("")
										+ alterElements.indexOf(element) + a.a(""));
							}

						}
					}
					sBuffer.append(action + a.a(""));
					for (final HTMLElement element : elements) {
						if (HTMLGrid.isCommandAllowed(element)) {
							sBuffer.append(a.a("") + element.getComponent().getCode() + a.a(""));
						}
					}
				} else {
					sBuffer.append(action);
				}
			}
			return cR ? Functions.stringToJs(sBuffer.toString().replaceAll(a.a(""), ""))
					: sBuffer.toString().replaceAll(a.a(""), "");
		}
		return "";
	}

	/**
	 * Change command escaped for JavaScript by default.
	 */
	public String getGridChangeCommand(final HTMLElement sender, final int row, final int col) throws Exception {
		return this.getGridChangeCommand(sender, row, col, true);
	}

	public String getGridChangeCommand(final HTMLElement sender, final int row, final int col, final boolean cR)
			throws Exception {
		final String result = this.getGridCommand(sender, this.onChange, row, col, cR);
		return result;
	}

	/**
	 * Click command escaped for JavaScript by default.
	 */
	public String getGridClickCommand(final HTMLElement sender, final int row, final int col) throws Exception {
		return this.getGridClickCommand(sender, row, col, true);
	}

	public String getGridClickCommand(final HTMLElement sender, final int row, final int col, final boolean cR)
			throws Exception {
		final String result = this.getGridCommand(sender, this.onClick, row, col, cR);
		return result;
	}

	public boolean hasRuleAction() {
		return this.action != null && this.action.hasRuleAction();
	}

	/**
	 * Concatenates the non-empty fragments, each followed by fixed text; an empty list returns the
	 * fixed default.
	 */
	protected String getJsEvent(final List<String> list) {
		String result = a.a("");
		if (list.size() > 0) {
			final StringBuffer sBuffer = new StringBuffer();

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).length() > 0) {
					sBuffer.append(list.get(i) + a.a(""));
				}
			}
			result = sBuffer.toString();
		}
		return result;
	}

	/**
	 * Hook with no effect in the base class.
	 */
	public void delete(final boolean includeLastDelete, final Int deleteCount, final WFRForm WFRForm)
			throws Exception {

	}

	public void setPrintWriter(final PrintWriter out) {
		this.out = out;
	}

	/**
	 * Permission mode always reports enabled; otherwise both the user permission and the component
	 * must allow it.
	 */
	protected boolean isEnabled() {
		if (this.htmli.getAccess() != AccessType.PERMISSION) {
			return this.accessEnabled() && this.component.isEnabled();
		}
		return true;
	}

	/**
	 * Permission mode is never read-only. Otherwise the element is read-only when the permission,
	 * the component or setReadOnly says so, or when any bound field of the current row holds a
	 * database-generated value, e.g. a new row whose key is an AutoincValue. Any exception gives
	 * false.
	 */
	protected boolean isReadOnly() {
		try {
			if (this.htmli.getAccess() == AccessType.PERMISSION) {
				return false;
			}

			boolean isAutoinc = false;
			if (this.rs != null && this.data.hasData(this.rs) && this.component.isDBAware()) {
				for (final String field : this.component.getFields()) {
					isAutoinc = isAutoinc || this.rs.getObject(field) instanceof Criteria.AutoincValue;
				}

			}

			return this.accessReadOnly() || this.component.isReadOnly() || this.forceReadonly || isAutoinc;
		} catch (Exception ignore) {
			return false;
		}
	}

	/**
	 * Defaults to visible when there is no permission record or in permission mode.
	 */
	public boolean accessVisible() {
		boolean ok = true;
		if (this.htmli.getAccess() != AccessType.PERMISSION && this.perm != null) {
			ok = this.perm.getVisible();
		}
		return ok;
	}
	
	/**
	 * Defaults to writable when there is no permission record or in permission mode.
	 */
	public boolean accessReadOnly() {
		boolean ok = false;
		if (this.htmli.getAccess() != AccessType.PERMISSION && this.perm != null) {
			ok = this.perm.getReadOnly();
		}
		return ok;
	}

	/**
	 * Defaults to enabled when there is no permission record or in permission mode.
	 */
	public boolean accessEnabled() {
		boolean ok = true;
		if (this.htmli.getAccess() != AccessType.PERMISSION && this.perm != null) {
			ok = this.perm.getEnabled();
		}
		return ok;
	}

	/**
	 * Permission mode always reports visible; otherwise both the permission and the component must
	 * allow it.
	 */
	protected boolean isVisible() {
		if (this.htmli.getAccess() != AccessType.PERMISSION) {
			return this.accessVisible() && this.component.isVisible();
		}
		return true;
	}


	/**
	 * Only meaningful in permission mode; elsewhere it is always false.
	 */
	public boolean hasRestrictions() {
		return this.htmli.getAccess() == AccessType.PERMISSION
				&& this.sys.getAccess().hasComRestrictions(this.component.getForm().getCodeStr(),
						this.component.getCodeStr());
	}

	@Override
	public int getGridWidth() {
		return this.grid_width;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public int compareTo(final HTMLElement en) {
		return this.tabIndex.compareTo(en.getTabIndex());
	}

	public void setHttpServletRequest(final HttpServletRequest request) {
		this.request = request;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void setGridWidth(final int width) {
		this.grid_width = width;
	}

	/**
	 * Null when the element has no interface.
	 */
	public Resources getResources() {
		return (this.htmli == null ? null : this.htmli.getResources());
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	public void setHttpServletResponse(final HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public boolean getGridShow() {
		return this.gridshow;
	}

	@Override
	public void setGridShow(final boolean show) {
		this.gridshow = show;
	}

	// Elements are shared instead of copied
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	public boolean isReport() {
		return this.report;
	}

	public void setReport(final boolean report) {
		this.report = report;
	}

	/**
	 * Like getValue but returns the raw object and keeps null, so callers can detect special
	 * objects such as Criteria.AutoincValue. In multi-field mode null parts become "" while empty
	 * strings are kept.
	 */
	public Object getObjectValue() {
		Object newValue = null;
		if (this.rs != null) {
			if (this.component.isDBAware()) {
				if (!this.component.isMultipleField()) {
					if (this.data != null && this.data.hasData(this.rs)) {
						try {
							newValue = this.rs.getObject(this.component.getField());
						} catch (Exception e) {
							newValue = null;
						}
					}
				} else {
					String[] componentField = this.component.getFields();
					String[] objectValue = new String[componentField.length];
					for (int i = 0; i < componentField.length; i++) {
						if (this.data != null && this.data.hasData(this.rs)) {
							try {
								Object value = this.rs.getObject(componentField[i]);
								objectValue[i] = (value != null) ? value.toString() : null;
							} catch (Exception e) {
								objectValue[i] = "";
							}
						}
						if (objectValue[i] == null) {
							objectValue[i] = "";
						}
					}
					newValue = Functions.createCompositeValue(componentField, objectValue);
				}

			}
		} else if (!this.component.isMultipleField()) {
			if (this.data != null && this.data.getCachedValue(this.component.getForm(), this.component.getField()) != null) {
				newValue = this.data.getCachedValue(this.component.getForm(), this.component.getField());
			}
		} else {
			String[] componentField = this.component.getFields();
			String[] objectValue = new String[componentField.length];
			for (int i = 0; i < componentField.length; i++) {
				Object value;
				if (this.data != null) {
					if ((value = this.data.getCachedValue(this.component.getForm(), componentField[i])) != null) {
						objectValue[i] = value.toString();
					} else {
						objectValue[i] = "";
					}
				}
			}
			newValue = Functions.createCompositeValue(componentField, objectValue);
		}

		return newValue;
	}

	/**
	 * Navigation and editing hooks with no effect here; grid-like subclasses give them behaviour.
	 */
	public void first() throws Exception {
	}

	public void next() throws Exception {
	}

	public void previous() throws Exception {
	}

	public void last() throws Exception {
	}

	public void end() throws Exception {
	}

	public void absolute(final int rows) throws Exception {
	}

	public void startModify() throws Exception {
	}

	public void edit() throws Exception {
	}

	/**
	 * The append flag is not used in the base class.
	 */
	public void include(final boolean append) throws Exception {
		this.includeMode = true;
	}

	/**
	 * Leaves include mode and marks the edit as cancelled.
	 */
	public void cancel() throws Exception {
		this.includeMode = false;
		this.cancelEdit = true;
	}

	public void endDelete() throws Exception {

	}

	/**
	 * Its arguments are unused here; the state ends the same as after cancel.
	 */
	public void post(final boolean inclusionMode, final boolean modifyMode, final int modifyRow,
			final WFRForm WFRForm) throws Exception {
		this.includeMode = false;
		this.cancelEdit = true;
	}

	/**
	 * Same state as after cancel.
	 */
	public void error() throws Exception {
		this.includeMode = false;
		this.cancelEdit = true;
	}


	/**
	 * False for multi-field components or when the field or its data type is missing; otherwise
	 * the data type decides.
	 */
	public boolean isDate() {
		if (!this.component.isMultipleField()) {
			if (this.component.getDataFields() != null && this.component.getDataField() != null) {
				if (this.component.getDataField().getDataType() != null) {
					return this.component.getDataField().getDataType().isDate();
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Same checks as isDate, asking the data type about time values.
	 */
	public boolean isTime() {
		if (!this.component.isMultipleField()) {
			if (this.component.getDataFields() != null && this.component.getDataField() != null) {
				if (this.component.getDataField().getDataType() != null) {
					return this.component.getDataField().getDataType().isTime();
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Same checks as isDate, asking the data type about numeric values.
	 */
	public boolean isNumeric() {

		if (!this.component.isMultipleField()) {
			if (this.component.getDataFields() != null && this.component.getDataField() != null) {
				if (this.component.getDataField().getDataType() != null) {
					return this.component.getDataField().getDataType().isNumeric();
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	public void setOffSetLeft(final int offSet) {
		this.left = offSet;
	}

	public void setOffSetTop(final int offSet) {
		this.top = offSet;
	}

	public void setX(final int x) {
		this.fX = x;
	}

	public void setY(final int y) {
		this.fY = y;
	}

	/**
	 * Override or stored position plus the offset: fX -1, component X 120 and left 10 give 130;
	 * after setX(50) the result is 60.
	 */
	public int getX() {
		if (this.fX != -1) {
			return this.fX + this.left;
		}
		return this.component.getX() + this.left;
	}

	/**
	 * Same rule as getX using fY, the component's Y and top.
	 */
	public int getY() {
		if (this.fY != -1) {
			return this.fY + this.top;
		}
		return this.component.getY() + this.top;
	}

	public int getWidth() {
		return this.component.getWidth();
	}

	public int getHeight() {
		return this.component.getHeight();
	}

	/**
	 * True when any bound field has changed in the row; needs rs to be a non-null WFRResultSet for
	 * DB-aware components, and is always false for the others.
	 */
	public boolean changed() {
		boolean changed = false;
		if (this.component.isDBAware()) {
			for (final String field : this.component.getFields()) {
				if (((WFRResultSet) this.rs).changed(field)) {
					return true;
				}
			}
		}
		return changed;
	}

	protected int getContentType() {
		return this.contentType;
	}

	/**
	 * Returns the first non-null group among groups 1 to 4, or null when none matched; the matcher
	 * must already have found a match.
	 */
	private String getComponentName(Matcher matcher) {
		String name = null;
		name = matcher.group(1);
		if (name == null) {
			name = matcher.group(2);
		}
		if (name == null) {
			name = matcher.group(3);
		}
		if (name == null) {
			name = matcher.group(4);
		}
		return name;
	}

	/**
	 * Writes a dependence statement for every component of the same form that this element's query
	 * or parameter text refers to by name. Each name is written once, even when both sources name
	 * it.
	 */
	public void handleComponentDependence() throws Exception {
		// Series are handled through their chart's own query list, so they write nothing
		// themselves.
		if (this.getClass().isAssignableFrom(HTMLSerie.class)) {
			return;
		}

		List<String> comSqls = new ArrayList<String>();

		if (this.getClass().isAssignableFrom(HTMLGrid.class)) {

			HTMLForm form = ((HTMLGrid) this).getCreationForm();
			String sql = "";
			// A missing creation form or query gives an empty query, which yields no parameters.
			if (form != null && form.getWFRForm() != null && form.getWFRForm().getSQL() != null) {
				sql = form.getWFRForm().getSQL().trim();
			}
			comSqls.add(sql);
		} else if (this.getClass().isAssignableFrom(HTMLDetailPanel.class)) {

			HTMLForm form = ((HTMLDetailPanel) this).getCreationForm();
			String sql = "";
			if (form != null && form.getWFRForm() != null && form.getWFRForm().getSQL() != null) {
				sql = form.getWFRForm().getSQL().trim();
			}
			comSqls.add(sql);
		} else if (this.getClass().isAssignableFrom(HTMLDualList.class)) {
			// A dual list depends on both its main and its selected-items queries.
			String sql = ((HTMLDualList) this).getSQL(ComponentProperty.SQL_PRINCIPAL);
			comSqls.add(sql);

			sql = ((HTMLDualList) this).getSQL(ComponentProperty.SQL_SELECIONADOS);
			comSqls.add(sql);
		} else if (this.getClass().isAssignableFrom(HTMLChart.class)) {
			List<HTMLSerie> series = ((HTMLChart) this).getSeries();
			for (HTMLSerie serie : series) {
				String sql = serie.getComponent().getProperty(ComponentProperty.SQL).trim();
				comSqls.add(sql);
			}
		} else {
			String sql = this.component.getProperty(ComponentProperty.SQL).trim();
			comSqls.add(sql);
		}

		List<String> dependence_names = new ArrayList<String>();

		// Only the first component reference in each parameter is used.
		for (String sql : comSqls) {
			List<String> params = WFRData.getParams(sql);
			if (params.size() > 0) {
				for (String param : params) {
					Matcher matcher = PreparedSQL.COMPONENT_PATTERN.matcher(param);
					if (matcher.find()) {
						String dependence_name = this.getComponentName(matcher);
						if (!dependence_names.contains(dependence_name)) {
							// Names that match no component on this form are skipped and can match
							// again later.
							WFRComponent com = this.component.getForm().getComponentByName(dependence_name);
							if (com != null) {
								dependence_names.add(dependence_name);
								this.out.println(a.a("") + this.component.getCode() + a.a("")
										+ com.getCode() + a.a(""));
							}
						}
					}
				}
			}
		}

		List<String> comParams = new ArrayList<String>();

		if (this.getClass().isAssignableFrom(HTMLGrid.class)) {
			String param = ((HTMLGrid) this).getComponent().getProperty(ComponentProperty.PARAMETROS);
			comParams.add(param);
		} else if (this.getClass().isAssignableFrom(HTMLDetailPanel.class)) {
			String param = ((HTMLDetailPanel) this).getComponent().getProperty(ComponentProperty.PARAMETROS);
			comParams.add(param);
		} else if (this.getClass().isAssignableFrom(HTMLDualList.class)) {
			String param = ((HTMLDualList) this).getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
			comParams.add(param);

			param = ((HTMLDualList) this).getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			comParams.add(param);
		} else if (this.getClass().isAssignableFrom(HTMLTreeview.class)) {
			String param = ((HTMLTreeview) this).getComponent().getProperty(ComponentProperty.PARAMETROS);
			comParams.add(param);
		}

		// Every reference in the parameter text is scanned, and group 1 holds the component name.
		for (final String param : comParams) {
			Matcher matcher = Criteria.COMPONENT_PATTERN.matcher(param);
			while (matcher.find()) {
				String dependence_name = matcher.group(1);
				if (!dependence_names.contains(dependence_name)) {
					WFRComponent com = this.component.getForm().getComponentByName(dependence_name);
					if (com != null) {
						dependence_names.add(dependence_name);
						this.out.println(a.a("") + this.component.getCode() + a.a("") + com.getCode()
								+ a.a(""));
					}
				}
			}
		}
	}

	public boolean isInBrowseMode() {
		if (this.parentForm != null) {
			return this.parentForm.isInBrowseMode();
		}
		return false;
	}

	/**
	 * Dependences are turned off while the parent form is browsing.
	 */
	public boolean getDependence() {
		return isInBrowseMode() ? false : this.component.getDependence();
	}

	public void setParentForm(final HTMLForm parentForm) {
		this.parentForm = parentForm;
	}

	public HTMLForm getParentForm() {
		return this.parentForm;
	}

	/**
	 * Returns the live list, so entries added by later renders appear in it.
	 */
	public List<Object> getErrors() {
		return this.errors;
	}



	/**
	 * Builds the grid cell properties from the enabled and read-only state and the translated
	 * hint.
	 */
	protected String getGridJSONProperties() {

		String hint;
		if ((hint = this.component.getProperty(ComponentProperty.DICA)) != null && hint.length() > 0) {
			hint = Functions.translate(hint, this.component.getForm(), this.sys
					.getApplicationResources());
		}

		final StringBuilder builder = new StringBuilder();
		builder.append(a.a(""));
		builder.append(a.a("")).append(this.isEnabled());
		builder.append(a.a(""));

		builder.append(a.a("")).append(this.isReadOnly());
		builder.append(a.a(""));

		builder.append(a.a("")).append(Functions.stringToJs(hint)).append(a.a(""));
		builder.append(a.a(""));
		return builder.toString();

	}

	/**
	 * The hidden copy shares this element's interface, data, component, row source and writer, so
	 * it reads the same values.
	 */
	public HTMLHidden getHiddenElement() throws Exception {
		return HTMLElementFactory.getHiddenInstance(this.htmli, this.data, this.component, this.sys, this.rs, this.out);
	}


	/**
	 * Parses FONTE_DESCRICAO into font, size, bold, italic, underline or strikeout and color,
	 * writes it as a statement and returns the same text. An empty property gives an empty result
	 * and writes nothing.
	 */
	protected String setFontDecoration() {
		WFRAppearance.WFRFont font = null;
		String structure = "";
		if (this.component.getProperty(ComponentProperty.FONTE_DESCRICAO).length() > 0) {
			font = new WFRAppearance.WFRFont(this.component.getProperty(ComponentProperty.FONTE_DESCRICAO));
		}

		if (font != null) {
			if (font.FONT.length() > 0) {
				structure += a.a("") + font.FONT + a.a("");
			} else {
				structure += a.a("");
			}
			if (font.SIZE.length() > 0) {
				structure += a.a("") + font.SIZE + a.a("");
			} else {
				structure += a.a("");
			}
			if (font.BOLD) {
				structure += a.a("");
			}
			if (font.ITALIC) {
				structure += a.a("");
			}
			String decoration = "";
			if (font.UNDERLINE) {
				decoration += a.a("");
			}
			if (font.STRIKEOUT) {
				decoration += a.a("");
			}
			structure += a.a("") + decoration + a.a("");
			if (font.COLOR.length() > 0) {
				structure += a.a("") + font.COLOR + a.a("");
			} else {
				structure += a.a("");
			}

			this.out.println(a.a("") + this.component.getCode() + a.a("") + structure + a.a(""));

		}
		return structure;
	}

	/**
	 * Builds the same text as setFontDecoration without writing it; the two must be changed
	 * together.
	 */
	protected String getFontDecoration() {
		WFRAppearance.WFRFont font = null;
		String structure = "";
		if (this.component.getProperty(ComponentProperty.FONTE_DESCRICAO).length() > 0) {
			font = new WFRAppearance.WFRFont(this.component.getProperty(ComponentProperty.FONTE_DESCRICAO));
		}

		if (font != null) {
			if (font.FONT.length() > 0) {
				structure += a.a("") + font.FONT + a.a("");
			} else {
				structure += a.a("");
			}
			if (font.SIZE.length() > 0) {
				structure += a.a("") + font.SIZE + a.a("");
			} else {
				structure += a.a("");
			}
			if (font.BOLD) {
				structure += a.a("");
			}
			if (font.ITALIC) {
				structure += a.a("");
			}
			String decoration = "";
			if (font.UNDERLINE) {
				decoration += a.a("");
			}
			if (font.STRIKEOUT) {
				decoration += a.a("");
			}
			structure += a.a("") + decoration + a.a("");
			if (font.COLOR.length() > 0) {
				structure += a.a("") + font.COLOR + a.a("");
			} else {
				structure += a.a("");
			}
		}
		return structure;
	}

	/**
	 * Writes font settings and colors from the component's font object; without a font, only a
	 * non-empty component color is written.
	 */
	protected void setDecoration() {
		if (this.component.getFont() != null) {
			this.out.print(a.a("") + this.component.getCode() + a.a(""));
			this.out.print(a.a("") + (this.component.getFont().FONT.length() > 0 ? this.component.getFont().FONT : "")
					+ a.a(""));
			this.out.print(a.a("") + (this.component.getFont().SIZE.length() > 0 ? this.component.getFont().SIZE : "")
					+ a.a(""));
			this.out.print(this.component.getFont().BOLD + a.a(""));
			this.out.print(this.component.getFont().ITALIC + a.a(""));
			this.out.print(this.component.getFont().UNDERLINE + a.a(""));
			this.out.print(this.component.getFont().STRIKEOUT + a.a(""));
			if (this.component.getColor() != null) {
				this.out.print(a.a("") + (this.component.getColor().length() > 0 ? this.component.getColor() : "")
						+ a.a(""));
			} else {
				this.out.print(a.a(""));
			}
			this.out.print(a.a("") + (this.component.getFont().COLOR.length() > 0 ? this.component.getFont().COLOR : "")
					+ a.a(""));
			this.out.println(a.a(""));
		} else if (this.component.getColor() != null && this.component.getColor().length() > 0) {
			this.out.print(a.a("") + this.component.getCode() + a.a(""));
			this.out.print(a.a("") + this.component.getColor() + a.a(""));
			this.out.println(a.a(""));
		}
	}

	/**
	 * Lookups return their CAMPO_LISTA property; other components return all their field names in
	 * order.
	 */
	public String getField() {
		if (this.component.getType() == LOOKUP) {
			return this.component.getProperty(ComponentProperty.CAMPO_LISTA);
		}
		String field = "";
		for (final String field_ : this.component.getFields()) {
			field = (field.length() > 0 ? field.concat(a.a("")).concat(field_) : field_);
		}
		return field;
	}

	/**
	 * Escapes text for HTML through Functions.stringToHTMLString.
	 */
	public String transHTML(final String s) {
		return Functions.stringToHTMLString(s);
	}

	/**
	 * The grid column is identified by the component name.
	 */
	@Override
	public String getGridField() {
		return this.component.getName();
	}

	@Override
	public String getDescription() {
		return this.component.getDescription();
	}

	/**
	 * Returns the live list, so callers can add fragments directly.
	 */
	public List<String> getOnClick() {
		return this.onClick;
	}

	public List<String> getOnDblClick() {
		return this.onDblClick;
	}

	public List<String> getOnKeyPress() {
		return this.onKeyPress;
	}

}
