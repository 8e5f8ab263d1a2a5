/*
 * Models one form component: it gathers the component's properties, the SQL parameters those
 * properties name, its actions grouped by event key, and column metadata for its SQL, which is
 * built only when first asked for. Constructors either load properties and actions from the
 * database using the component and form codes, take a ready property map, or build a hidden
 * field-only component whose code is hashed from the form GUID and field name. Three of the five
 * constructors then run create, which keeps the raw properties, copies the recognized ones into
 * the enum-keyed map and collects parameters. Getters read that map with defaults, and the
 * data-source property falls back to the form's value. addEvent merges each action's dependent
 * fields so canChange can report them.
 */
package wfr.com;

import java.io.IOException;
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

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRComponent implements Cloneable, Serializable, ComponentInterface {
	
    /**
     * Column metadata keyed by upper-cased column name; stays null until createSQLMetaData builds
     * it.
     */
    protected Map<String, WFRMetaData> SQLMetaData;

    /**
     * Cache filled by getName on first call; later property changes do not update it.
     */
    protected String name;

    protected WFRImage image;

    /**
     * Event key to actions, looked up without regard to case; create replaces this map with the
     * one it is given.
     */
    protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);
	
    protected String[] tables;
    
    protected boolean onlyManager;

    public static final Map<String, List<WFRAction>> EMPTY_ACTIONS = Collections.emptyMap();
	
	public void setTables(final String[] tables) {
		this.tables = tables;
	}

	public String getDescriptionPrincipal() {
		return Functions.translate(getProperty(ComponentProperty.DESCRICAO_PRINCIPAL), form, form.getSystem().getApplicationResources());
	}

	public int getCode() {
		return code;
	}

	public int getHeight() {
		// Uses toInt with default 0, so a missing or empty height property gives 0.
		return toInt(ComponentProperty.ALTURA);
	}

    public int getPropertyAsInt(final ComponentProperty property) {
        return getPropertyAsInt(property, 0);
    }
	
    public boolean hasFormReference() {
        // getProperty returns an empty string for a missing property, so this is true only when a
        // form code is present and non-empty.
        return getProperty(ComponentProperty.CODIGO_FORM).length() != 0 && !getProperty(ComponentProperty.CODIGO_FORM).equals(""); //$NON-NLS-1$
    }

    public String getName() {
        // A blank name property falls back to a fixed prefix followed by the numeric code, and the
        // result is cached in name.
        if (name == null) {
            name = getProperty(ComponentProperty.NOME);
            if (name.length() == 0) {
                name = a.a("") + code;
            }
        }
        return name;
    }
    
    public boolean onlyManager() {
        return onlyManager;
    }
	
    public static WFRComponent getComponent(final WFRForm form, final char type) throws Exception {
        // The map is empty, so the new component's code is hashed from the form GUID joined with
        // the text "null", because Java string concatenation turns a null field into that text.
        final Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
        return new WFRComponent(form, properties, type);
    }

    public void setRequired(final boolean required) {
        this.required = required;
    }
    
    public boolean canChange(final String field){
        // The loop does not stop early: the result is true if the field is a dependent field of
        // any action or, ignoring case, one of this component's own fields. Hidden 'Z' components
        // always answer false.
        boolean canChange = dependentFields.contains(field);
        for(final String f : getFields()){
            canChange = canChange || f.equalsIgnoreCase(field);
        }
        return type != 'Z' && canChange;
    }
    
    protected int toInt(final ComponentProperty property) {
        return toInt(property, 0);
    }
	
	public String getDescriptionSelecionados() {
		return Functions.translate(getProperty(ComponentProperty.DESCRICAO_SELECIONADOS), form, form.getSystem().getApplicationResources());
	}
    
    public WFRField getDataField(final String field) {
        // The match is exact and case-sensitive; with no match the first data field, or null, is
        // returned instead.
        for (final WFRField dataField : fields) {
            if (dataField.getField().equals(field)) {
                return dataField;
            }
        }
        return getDataField();
    }
    
    public char getType() {
        return type;
    }

    public void setDataFields(final WFRField[] fields) {
        this.fields = fields;
    }

	// Carrega as propriedades reconhecidas e extrai parametros, fonte, cor e flags do tipo.
	private void createProperties(final WebrunProperties propriedades) throws Exception {
		// Keys with no matching ComponentProperty are skipped before every other check, so they
		// add no parameters and set no font, colour or flags.
		final Iterator<?> it = propriedades.keySet().iterator();
		while (it.hasNext()) {
			final String key = (String) it.next();
			final ComponentProperty property = ComponentProperty.getByDescription(key);
			if (property == null) {
				continue;
			}
			properties.put(property, propriedades.getString(key));
			// Parameters named in the SQL text are appended to the list; nothing removes
			// duplicates found across several properties.
			if (key.equalsIgnoreCase("SQL")) { //$NON-NLS-1$
				parameters.addAll(WFRData.getParams(propriedades.getString(key)));
			}
			if (key.equalsIgnoreCase(a.a(""))) {
				parameters.addAll(WFRData.getParams(propriedades.getString(key)));
			}
			if (key.equalsIgnoreCase(a.a(""))) {
				parameters.addAll(WFRData.getParams(propriedades.getString(key)));
			}
			if (key.equalsIgnoreCase(a.a(""))) {
				font = WFRAppearance.getFont(propriedades.getString(key));
				// A font equal to fixed face and size values, with an empty colour and no bold,
				// italic, strikeout or underline, is dropped so getFont returns null for it.
				if (font != null && font.FONT.length() > 0 && font.FONT.equals(a.a(""))
						&& font.SIZE.length() > 0 && font.SIZE.equals(a.a("")) && font.COLOR != null
						&& font.COLOR.length() == 0 && !font.BOLD && !font.ITALIC && !font.STRIKEOUT
						&& !font.UNDERLINE) {
					font = null;
				}
			}
			if (key.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
				color = WFRAppearance.getColor(propriedades.getString(key));
				// An empty parsed colour becomes null; if the colour key never appears, color
				// keeps its initial empty string.
				if (color != null && color.length() == 0) {
					color = null;
				}
			}
			if (key.equalsIgnoreCase(ComponentProperty.TIPO.getDescription()) && propriedades.getString(key) != null
					&& propriedades.getString(key).startsWith("")) {
				// Each of the three flags is set by whether the type value contains its own marker
				// text, so one type string can set several flags.
				cript = propriedades.getString(key).contains(a.a(""));
				onlyRootManager = propriedades.getString(key).contains(a.a(""));
				onlyManager = propriedades.getString(key).contains(a.a(""));
			}
		}
		// Runs after the loop because it reads the parameter properties through getProperty, which
		// need the map filled first.
		findMoreParameters();
	}
	
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
	
    public void setReadOnly(final boolean ro) {
        this.ro = ro;
    }
	
    public String[] getFields() {
        // A missing field property splits to a one-element array holding an empty string, so
        // getField returns "" and isMultipleField is false.
        return getProperty(ComponentProperty.CAMPO).split(a.a(""));
	}
	
	public void defineParentForm(final WFRForm form) {
		// Replaces the fallback that getProperty uses when the component has no data source of its
		// own.
		formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
	}
	
    public boolean isMultipleField() {
        return getFields().length > 1;
    }
	
    public boolean getDependence() {
        return hasDependence;
    }

    public void setDependence(final boolean dependence) {
        hasDependence = dependence;
    }
	
    @Override
    public String getProperty(final ComponentProperty key) {
        // The default is "" rather than null, so callers can call length or trim on the result
        // directly.
        return getProperty(key, ""); //$NON-NLS-1$
    }

    @Override
	public List<WFRAction> getActions(final String key) {
		// Returns null when no action is registered for the key.
		return actions.get(key);
	}
	
	public void findParameters() {
		// Replaces the whole list with the SQL parameters only, dropping those collected from the
		// other properties; the cast expects getParams to return an ArrayList.
		parameters = (ArrayList<String>) WFRData.getParams(getProperty(ComponentProperty.SQL));
	}
    
    public String getField(){
        if(getFields().length > 0){
            return getFields()[0];
        }
        return ""; //$NON-NLS-1$
    }
    
    public int getPropertyAsInt(final ComponentProperty property, final int valorDefault) {
        final String value = getProperty(property, null);
        // Blank values give the default; other values are trimmed and parsed, so " 12 " gives 12
        // and non-numeric text throws NumberFormatException.
        if ((value == null) || (value.trim().length() == 0)) {
            return valorDefault;
        }
        return Integer.parseInt(value.trim());
    }
	
    protected WebrunProperties createComponentProperties() throws Exception {
		final WebrunProperties cp = new WebrunProperties();
		ResultSet rs = null;
		try {
			// Needs db, code and formCode set beforehand; each row maps a trimmed key column to
			// its value column.
			rs = db.getResultSetParameterized(a.a(""), code, formCode);
			while (rs.next()) {
				cp.put(rs.getString(a.a("")).trim(), rs.getString(a.a("")));
			}
		} finally {
			// Closing in finally releases the result set even when reading a row throws.
			DBConnection.close(rs);
		}
		return cp;
	}
	
	public WFRComponent(final String campo, final WFRForm form) throws Exception {
		final WebrunProperties propriedades = new WebrunProperties();
		code = getGenCode(form, campo);
		// Type 'Z' marks this synthesized field component, and canChange always answers false for
		// it.
		type = 'Z';
		this.form = form;
		formCode = form.getCode();
		propriedades.put(ComponentProperty.CAMPO.getDescription(), campo);
		propriedades.put(ComponentProperty.NOME.getDescription(), campo);
		create(db, form, propriedades, EMPTY_ACTIONS);
		// Set after create because create resets hidden to false.
		hidden = true;
    }

    public List<String> getParameters() {
        return parameters;
    }
    
    public boolean containsSQLMetaData(final String campo) {
        // False before the metadata is built; the key is upper-cased to match how
        // createSQLMetaData stores it.
        return SQLMetaData != null && SQLMetaData.containsKey(campo.toUpperCase());
    }
    
    public String getDescription() {
        return Functions.translate(getProperty(ComponentProperty.DESCRICAO), form, form.getSystem().getApplicationResources());
    }
	
    public int getWidth() {
		// -1 marks a missing or empty size. Then the width is the sum of the metadata grid widths,
		// for example 80 + 120 = 200, or 0 when there is no metadata.
		int width = toInt(ComponentProperty.TAMANHO, -1);
		if (width == -1) {
			if (metadatas != null) {
				width = 0;
				for (final WFRMetaData meta : metadatas) {
					width += meta.getGridWidth();
				}
			} else {
				width = 0;
			}
		}
		return width;
	}

	public void setMetaDatas(final WFRMetaData[] metadatas) {
		this.metadatas = metadatas;
	}
    
    protected static synchronized int getGenCode(final WFRForm form, final String campo) {
        // The code is the absolute value of the hash of GUID plus field name. Values below
        // 90000000 are raised by it, so a hash of -12345 gives 12345 and then 90012345.
        int gen = Math.abs((form.getGuid()+campo).hashCode());
        if (gen < HIDDEN_FIELDS_INC_VALUE) {
            gen += HIDDEN_FIELDS_INC_VALUE;
        }
        return gen;
    }

    public WFRComponent(final DBConnection db, final WFRForm form, final int id, final char tipo) throws Exception {
        // db, code and formCode must be assigned before the two loaders run, because both query
        // with them.
        code = id;
        type = tipo;
        formCode = form.getCode();
        this.db = db;
        this.form = form;
        final WebrunProperties propriedades = createComponentProperties();
        // createComponentActions fills the actions field through addEvent and returns that same
        // map, which create then assigns back.
        final Map<String, List<WFRAction>> actions = createComponentActions();
        create(db, form, propriedades, actions);
    }

	public String getColor() {
		return color;
	}

	public int getSQLTypeProperty() {
        return toInt(ComponentProperty.TIPO_SQL, 0);
    }

	public boolean getHidden() {
		return hidden;
	}
	
	public int getY() {
		// top is reset to 0 by create, so unless changed the result is the stored vertical
		// position.
		return toInt(ComponentProperty.POSICAO_Y) + top;
	}

	public int getTab() {
		return tab;
	}

    @SuppressWarnings("deprecation")
	public Map<String, WFRMetaData> createSQLMetaData(DBConnection dbconnection) {		
        String sql = ""; //$NON-NLS-1$
    	
    	if(SQLMetaData == null){
    		if (getProperty(ComponentProperty.SQL).length() == 0) {
    			SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);;		
    		} else if (dbconnection != null) {
    			SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
    			ResultSet rs;   		
				try {
					String env = getProperty(ComponentProperty.FONTEDEDADOS);
					
					// Switches to the connection named by the component's data source, which may
					// be inherited from the form.
					dbconnection = dbconnection.getDBConnection(env);
					sql = getProperty(ComponentProperty.SQL);
					rs = dbconnection.getResultSet4Metadata(sql);
					
					 try {
						for (int i=1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // Binary columns are skipped, so they never get metadata and
                            // getSQLMetaData returns null for them.
                            if (!WFRData.isBinary(rs, rs.getMetaData().getColumnName(i))) {
									final WFRField df;
									// With a data source name, the table used for the field lookup
									// is prefixed with that name and a separator.
									if (env.length() > 0) {
										df = form.getSystem().getField(rs.getMetaData().getSchemaName(i), env + "" + rs.getMetaData().getTableName(i), rs.getMetaData().getColumnName(i));
									} else {
										df = form.getSystem().getField(rs.getMetaData().getSchemaName(i), rs.getMetaData().getTableName(i), rs.getMetaData().getColumnName(i));
									}
									
									String descricao = rs.getMetaData().getColumnName(i);
									// Without a matching system field, the raw column name serves
									// as the description.
									if (df != null) {
										descricao = df.getDescription();
									}				
									
									final WFRMetaData meta = new WFRMetaData(rs.getMetaData().getColumnName(i), descricao, rs.getMetaData().getColumnDisplaySize(i), getProperty(ComponentProperty.SQL), rs, env);										
									meta.setDataType(form.getSystem(), rs);
									SQLMetaData.put(rs.getMetaData().getColumnName(i).toUpperCase(), meta);
                            }
						}
					} finally {
						DBConnection.close(rs);
					}
				} catch (final Exception e) {
					logger.info("", getForm().getSystem().getCode(), sql); //$NON-NLS-1$
                    logger.error("", getForm().getSystem().getCode(), e); //$NON-NLS-1$
				}
    		}
    		
    	}
    	return SQLMetaData;
    	
	}
	
	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return actions;
	}

	public boolean isEnabled(){		
		// A blank value means enabled; any other value is compared, after trim and lower-casing,
		// with a fixed literal.
		final String value = getProperty(ComponentProperty.HABILITADO).trim().toLowerCase();
		if (value.length() == 0) {
			return true;
		} else {
			return  value.equals("");
		}
	}
	
	/**
	 * Recupera o valor da propriedade em formato inteiro.
	 * @param key Chave do componente.
	 * @return Valor inteiro da propriedade.
	 */
    protected int toInt(final ComponentProperty key, final int defaultValue) {
        // Unlike getPropertyAsInt this does not trim, so a value with surrounding spaces throws
        // NumberFormatException.
        String value = properties.get(key);
        if (value == null || value.length() == 0) {
            value = "" + defaultValue; //$NON-NLS-1$
        }
        final int i = Integer.parseInt(value);
        return i;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }
	
    public WFRMetaData[] getMetaDatas() {
		return metadatas;
	}
	
    @Override
    public WFRForm getForm() {
		return form;
	}
	
    public String[] getTables() {
		return tables;
	}
	
    public List<String> getDependentFields() {
		return dependentFields;
	}
	
	public String getProperty(final ComponentProperty property, final String defaultValue) {
	    // A blank data source of the component's own falls back to the form's, so an empty string
	    // of its own still gives the form's source.
	    if(property == ComponentProperty.FONTEDEDADOS) {
	        final String value = properties.get(property);
	        if (value != null && value.trim().length() != 0) {
	        	return value;
	        } else {
	        	return formConnectionProperty;
	        }
	    }
        final String value = properties.get(property);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }
	
	public boolean getPropertyAsBool(final ComponentProperty property) {
        return getPropertyAsBool(property, false);
    }

	public WFRComponent(final WFRForm form, final Map<ComponentProperty, String> properties, final char type) throws Exception {
	    // Does not call create, so no parameters are extracted, the actions map stays empty and
	    // componentProperties stays null.
	    visible = true;
	    onlyManager = false;
	    onlyRootManager = false;
	    parameters=new ArrayListCI<String>();
	    this.properties= new HashMap<ComponentProperty, String>();
	    tab = 1;
	    top=0;
	    left=0;
	    ro=false;
	    code = getGenCode(form, properties.get(ComponentProperty.CAMPO));
	    formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
	    // formCode takes the generated component code here, not the form's code.
	    formCode = code;
	    this.form = form;
	    image = null;
	    this.type = type;
	    // The caller's map is stored as given, so later changes to it show up in this component.
	    this.properties = properties;
	}

	public WebrunProperties getComponentProperties() {
		return componentProperties;
	}

	public boolean isVisible() {
		// Same rule as isEnabled: a blank value means visible.
		final String value = getProperty(ComponentProperty.VISIVEL).trim().toLowerCase();
		if (value.length() == 0) {
			return true;
		} else {
			return value.equals("");
		}
	}

	public void setTab(final int tab) {
		this.tab = tab;
	}

	public boolean getPropertyAsBool(final ComponentProperty property, final boolean valueDefault) {
        // Blank values give the default; other values are trimmed and compared with a fixed
        // literal, ignoring case.
        final String value = getProperty(property, null);
        if ((value == null) || (value.trim().length() == 0)) {
            return valueDefault;
        }
        return value.trim().equalsIgnoreCase("");
    }

	protected void create(final DBConnection db, final WFRForm form, final WebrunProperties propriedades, final Map<String, List<WFRAction>> actions) throws Exception {
		this.db = db;
		// Resets layout offsets and flags, so anything set before create is lost; constructors set
		// hidden after this call.
		top = 0;
		left = 0;
		ro = false;
		hidden = false;

		formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);

		// The image is built from an integer read from the raw properties under a fixed key.
		image = new WFRImage(form.getSystem(), db, propriedades.getInt(a.a("")));
		
		// A fresh list is made before createProperties fills it, so calling create again does not
		// add parameters twice.
		parameters = new ArrayList<String>();

		this.componentProperties = propriedades;
		createProperties(propriedades);
		// Actions are assigned last, after properties and parameters are in place.
		this.actions = actions;
	}

    private static final int HIDDEN_FIELDS_INC_VALUE = 90000000;
	
    private static final long serialVersionUID = -2926302044046636030L;
	
	private static Logger logger = Logger.getLogger(WFRComponent.class);
	
    public WFRComponent(final DBConnection conn, final WFRForm form, final WebrunProperties propriedades) throws Exception {
        // The code is hashed from the field name in the raw properties, as for the other
        // field-based constructors.
        code = getGenCode(form, propriedades.getString(ComponentProperty.CAMPO.getDescription()));
        this.form = form;
        formCode = form.getCode();
        create(conn, form, propriedades, new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER));
	}
	
	public Boolean isTabable(HTMLInterface htmlInterface) {
		ArrayList<WFRTabableField> tabables = null;
		
		Boolean listTabable = true;
		try {
			// Tabable lists are cached per form code in the interface's map and loaded on the
			// first request.
			tabables = (ArrayList<WFRTabableField>) htmlInterface.getTabableFieldMap().get(getForm().getCodeStr());

			// An empty cached list counts as missing, so forms with no entries reload on every
			// call.
			if (tabables == null || tabables.isEmpty()) {
				tabables = new ArrayList<WFRTabableField>();
				final WFRTabable tabableClass = new WFRTabable(htmlInterface);
				tabableClass.loadTabableFieldMap(tabables, getForm().getCodeStr(), getForm().getSystem().getCode());
				htmlInterface.getTabableFieldMap().put(getForm().getCodeStr(), tabables);
			}
			
			final WFRTabableField t = new WFRTabableField();
			t.setCodigo(getCodeStr());
			
			// The component is tabable unless an entry with its code is in the list; the check
			// depends on WFRTabableField.equals.
			if (tabables.contains(t)){
				listTabable = false;
			}
		} catch (IOException e) {
			logger.error(htmlInterface.getUser(), getForm().getSystem().getCode(), e.getMessage(), e);
		}

	
		return listTabable;
	}    
    
    protected boolean onlyRootManager;
    public void setOnlyRootManager(final boolean onlyRootManager) {
        this.onlyRootManager = onlyRootManager;
    }
    
    public WFRMetaData getSQLMetaData(final String field) {
        // Needs createSQLMetaData to have built the map; keys are upper-cased on both store and
        // lookup.
        return SQLMetaData.get(field.toUpperCase());
    }

    public void setOnlyManager(final boolean onlyManager) {
        this.onlyManager = onlyManager;
    }
    
    protected void findMoreParameters() {
        Map<String,String> map;
        // Each parameter property is split into newline-separated entries; a value containing the
        // marker keeps only the text after its first occurrence, so a marker at index 3 leaves
        // value.substring(4).
        if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
            map = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS), "\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
            for(String value : map.values()) {
                if (value.indexOf(a.a("")) != -1) {
                    value = value.substring(value.indexOf(a.a("")) + 1);
                }
                parameters.add(value);
            }
        }
        
        if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
            map = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_PRINCIPAL), "\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
            for(String value : map.values()) {
                if (value.indexOf(a.a("")) != -1) {
                    value = value.substring(value.indexOf(a.a(""))+1);
                }
                parameters.add(value);
            }
        }
        
        if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
            map = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_SELECIONADOS), "\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
            for(String value : map.values()) {
                if (value.indexOf(a.a("")) != -1) {
                    value = value.substring(value.indexOf(a.a(""))+1);
                }
                parameters.add(value);
            }
        }
        
        // Trims spare capacity once all three properties have been read.
        parameters.trimToSize();
	}
	
	public void setProperty(final ComponentProperty property, final String value) {
	    if(properties == null) {
	        properties = new HashMap<ComponentProperty, String>();
	    }
        properties.put(property, value);
        // Also writes the raw property so getComponentProperties stays in step; parameters, font
        // and flags are not derived again.
        if(componentProperties != null) {
            componentProperties.put(property.getDescription(), value);
        }
    }

	protected Map<String, List<WFRAction>> createComponentActions() throws Exception {
		ResultSet rs = null;
		try {
			// The outer query lists this component's actions; for each row a second query loads
			// that action's properties.
			rs = db.getResultSetParameterized(a.a(""), code, formCode);	
			while (rs.next()) {
				final WebrunProperties p = new WebrunProperties();
				
				ResultSet rs2 = null;
				try {
					rs2 = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")), formCode, code, rs.getString(a.a("")));
					
					while (rs2.next()) {
							p.put(rs2.getString(a.a("")), rs2.getString(a.a("")));
					}
				} finally {
					DBConnection.close(rs2);
				}				
				
				boolean enabled = true;
				
				// A rule-execution action needs a third lookup keyed by one of its properties; if
				// that finds no row, enabled becomes false and the action is not registered.
				if(ActionType.getByCode(rs.getInt(a.a(""))) == ActionType.EXECUTE_RULE) {
				    ResultSet rs3 = null;
					try {
						rs3 = db.getResultSetParameterized(a.a(""), p.getString(a.a("")));
						if(rs3.next()) {
						  p.put(a.a(""), rs3.getString(a.a("")));
						} else {
						  enabled = false;
						}
					} finally {
						DBConnection.close(rs3);
					}
                }
				
				if(enabled){
				    final WFRAction action = new WFRAction(ActionType.getByCode(rs.getInt(a.a(""))), rs.getString(a.a("")), p);
                    // Registered under the event-key column, which also merges the action's
                    // dependent fields.
                    addEvent(rs.getString(a.a("")), action);
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return actions;
	}
	
	public boolean isPassword() {
		// True if the type flag was set or either the crypt or password property matches a fixed
		// literal, ignoring case.
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("") || getProperty(ComponentProperty.SENHA).trim().equalsIgnoreCase("");
	}
	
	public boolean isRequired() {
		return required;
	}

	public WFRAppearance.WFRFont getFont() {
		return font;
	}
	
    public WFRField getDataField() {
        if (fields != null && fields.length > 0) {
            return fields[0];
        }
        return null;
    }
    
    /**
     * Determina se um componente possui propriedades DB Aware
     */
    public boolean isDBAware() {
        // Relies on getFields returning at least one element; an empty first field means not
        // data-bound.
        return !(getFields()[0].length() == 0);
    }
    
    
    /**
     * Percorrer os parametros do componente procurando algum que seja DBAware
     * @return <code>true</code> caso seja encontrado um parametro DBAware do componente.<br>
     *         <code>false</code> caso nao seja encontrado nenhum parametro DBAware.
     */
    public boolean hasDBAwareParamsDependence() {
        boolean dependence = false;
        
        for (final String param : getParameters()) {
            if (param != null && param.trim().length() > 0) {
                
                
                // A non-blank parameter that does not match the component pattern counts as a
                // data-bound dependence, and the loop stops at the first one.
                final Matcher m = Criteria.COMPONENT_PATTERN.matcher(param.trim());
                if (!m.find()) {
                    dependence = true;
                    break;
                }
            }
        }
        
        return dependence;
    }
	
	protected int code;
	
	protected int formCode;
	
	protected DBConnection db;

	protected char type;
	
	protected String color = "";
	
	protected String formConnectionProperty = "";
	
	protected boolean ro;
	
	protected boolean hidden;
	
	protected int top;
	
	protected int left;
	
	protected int tab = 1;
	
	protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
	
	protected boolean required;
	
	protected boolean cript;
	
	protected WebrunProperties componentProperties;
	
	protected ArrayList<String> parameters = new ArrayListCI<String>();
	
	protected WFRField[] fields;

	protected WFRMetaData[] metadatas;

	protected WFRForm form;	
	    
	protected WFRAppearance.WFRFont font;
	
	protected ArrayList<String> dependentFields = new ArrayListCI<String>();

	protected boolean hasDependence = false;
	
    public void addEvent(final String key, final WFRAction action) {
        // The list for a key is created on the first action added under it.
        List<WFRAction> actions = this.actions.get(key);
        if(actions == null) {
            actions = new ArrayList<WFRAction>();
            this.actions.put(key, actions);
        }
        actions.add(action);
        
        // Dependent fields are appended so canChange can report them.
        this.dependentFields.addAll(action.getDependentFields());
        this.dependentFields.trimToSize();
    }
	
	public boolean visible = true;

	public WFRField[] getDataFields() {
		return fields;
	}

	public WFRComponent() {
		// Leaves code at 0 and form null, so methods that read the form need it set first.
		visible = true;
		onlyManager = false;
		onlyRootManager = false;
		parameters=new ArrayListCI<String>();
		properties= new HashMap<ComponentProperty, String>();
		tab = 1;
	}

	public int getX() {
		return toInt(ComponentProperty.POSICAO_X) + left;
	}

    public double getPropertyAsDouble(final ComponentProperty property, final double valueDefault) {
        // Blank values give the default; otherwise the trimmed text is parsed, and bad text throws
        // NumberFormatException.
        final String value = getProperty(property, null);
        if ((value == null) || (value.trim().length() == 0)) {
            return valueDefault;
        }
        return Double.parseDouble(value.trim());
    }
	
	   public boolean isReadOnly() {
	        // True if the read-only property matches a fixed literal, ignoring case, or if
	        // setReadOnly turned on the ro flag.
	        return getProperty(ComponentProperty.APENAS_LEITURA).trim().compareToIgnoreCase(a.a("")) == 0 || ro;
	    }

	public boolean isCrypt() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("");
	}
	
	public boolean onlyRootManager() {
		return onlyRootManager;
	}

    public double getPropertyAsDouble(final ComponentProperty property) {
        return getPropertyAsDouble(property, 0);
    }
}
