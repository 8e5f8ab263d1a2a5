/*
 * Loads a system from a WFREFile only to generate XML from a package, outside the web runtime.
 * create opens the database, reads the system row and its component properties, and sets up
 * translations, flow functions and rule managers. It then validates the license values, runs
 * AutoDeploy and closes the connection. createSystemProperties has to run before loadSystem,
 * because loadSystem reads the values it stored in properties. Forms are loaded on demand through
 * loadForm and cached by id and GUID, while menus, reports, actions and reloads are empty or
 * return null or empty lists.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Classe para ser usada ao carregar um sistema apenas para criar o XML de um arquivo .FRZ.
 * Não deve ser utilizado para rodar na WebRun.
 */
public class CommandLineSystem extends WFRSystem {
  private static final long serialVersionUID = -1930832069020419907L;
  /**
   * The component of type 'S' found among the system's forms, or null; getProperty returns an
   * empty string when it is null.
   */
  protected WFRComponent systemComponent;

  private void createConnection() throws Exception {
    // createSystemProperties queries through db and uses realCode, so both must be set before it
    // runs; create sets realCode before calling this method.
    db = DBConnection.createConnection(file);
    createSystemProperties();
    db.createSubconnections(this);
    // Subconnection data is saved to a path built from the systems directory and this system's
    // code.
    subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + getCode() + a.a(""));

    config = WFRConfig.database();
    database = DBConnection.convert(file).getDBType();
  }

  @Override
  public void updateSubconection(Integer handle, String var, WFREFile dbProperties, Boolean test) throws Exception {}

  @Override
  protected void create(WFREFile aFile, boolean createForms) throws Exception {
    file = aFile;

    code = file.getCode();
    // realCode is the first three characters of the code; a code shorter than three characters
    // makes substring throw.
    realCode = code.substring(0, 3);
    
    // The form maps are only replaced when createForms is true; otherwise the existing fields are
    // left as they are.
    if(createForms) {
      forms = new HashMap<String, WFRForm>();
      formsByGuid = new HashMap<String, WFRForm>();
    }

    createConnection();

    applicationResources = new ApplicationResources(this, db);
    applicationResources.generateTranslationsFile();

    flowMethodsManager = new FlowMethodsManager(this);
    flowMethodsManager.setWebrunFunctions(db);
    flowMethodsManager.compileJavaFunctions();
    flowMethodsManager.removeFromSession();
    
    ruleManager = new WFRRuleManager(this);
    jsManager = new WFRRuleJSSystemManager(this);

    // properties was filled by createSystemProperties inside createConnection, so loadSystem can
    // read the license values from it.
    loadSystem(properties);

    this.access.put(a.a(""), new WFRAccess(this, db));

    // AutoDeploy runs while db is still open; closeConnection is reached only if every earlier
    // step in create succeeded.
    new AutoDeploy(this).process();
    db.closeConnection();
  }

  @Override
  public WFRForm getForm() {
    return null;
  }

  @Override
  protected void loadSystem(WebrunProperties props) throws Exception {
    // aux stays true unless the check value has length 25; it decides whether a failed check
    // raises an error.
    boolean aux = true;

    check = props.getString(a.a(""));
    description = props.getString(a.a(""));
    resume = props.getString(a.a(""));

    // The literal comparison is true, so only this first branch runs. A 24-character check passes
    // if extractPassword(check) equals the "Legacy" or the "Extreme" passport computed from
    // realCode, description and resume. A 25-character check sets freePassport and aux to false,
    // so no error is thrown, and any other length leaves freePassport unchanged.
    if("Extreme".equals("Extreme")) {
      if(check.length() == 24) {
        freePassport = passportCalculate("Legacy", this.realCode, this.description, this.resume) == extractPassword(check);
        if(!freePassport) {
          freePassport = passportCalculate("Extreme", this.realCode, this.description, this.resume) == extractPassword(check);
        }
      } else if(check.length() == 25) {
        freePassport = false;
        aux = false;
      }
    } else if("Extreme".equals("Enterprise")) {
      if(check.length() == 24) {
        freePassport = passportCalculate("Legacy", this.realCode, this.description, this.resume) == extractPassword(check);
        if(!freePassport) {
          freePassport = passportCalculate("Enterprise", this.realCode, this.description, this.resume) == extractPassword(check);
        }
        if(!freePassport) {
          freePassport = passportCalculate("Professional", this.realCode, this.description, this.resume) == extractPassword(check);
        }
        if(!freePassport) {
          freePassport = passportCalculate("Standard", this.realCode, this.description, this.resume) == extractPassword(check);
        }
      } else if(check.length() == 25) {
        freePassport = false;
        aux = false;
      }
    } else if("Extreme".equals("Professional")) {
      if((freePassport = passportCalculate("Professional", this.realCode, this.description, this.resume) == extractPassword(check)) != true) {
        freePassport = passportCalculate("Standard", this.realCode, this.description, this.resume) == extractPassword(check);
      }
    } else if("Extreme".equals("Standard")) {
      freePassport = passportCalculate("Standard", this.realCode, this.description, this.resume) == extractPassword(check);
    }

    // With aux true, a check that matched no passport raises ERROR_INVALID_VERSION.
    if(!freePassport && aux) {
      throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "");
    }

    // Systems without a matching passport must define two SQL properties, each longer than three
    // characters after trimming; for example " abc " trims to "abc" (3 characters) and is
    // rejected.
    if(!this.freePassport) {
      this.SQLEntityData = props.getString(a.a(""));
      if(this.SQLEntityData == null || this.SQLEntityData.trim().length() <= 3) {
        throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
      }
      this.SQLLimitDate = props.getString(a.a(""));
      if(this.SQLLimitDate == null || this.SQLLimitDate.trim().length() <= 3) {
        throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
      }
    }
  }

  /**
   * Loads each form returned by the query for realCode through getForm and returns the first own
   * component whose type is 'S', or null if there is none. The finally block closes the result set
   * even on the early return.
   */
  protected WFRComponent createSystemComponent() throws Exception {
    WFRComponent component = null;
    ResultSet rs = null;

    try {
      rs = this.db.getResultSetParameterized(a.a(""), realCode);

      while(rs.next()) {
        List list = getForm(rs.getString(1), this.db).getOwnComponents();

        for(int i = 0; i < list.size(); i++) {
          if(((WFRComponent) list.get(i)).getType() == 'S') {
            component = (WFRComponent) list.get(i);
            return component;
          }
        }
      }
    } finally {
      DBConnection.close(rs);
    }

    return component;
  }

  public synchronized void reloadReport(String var) throws Exception {}

  protected List<WebrunProperties> createSystemDataTypes() throws Exception {
    return Collections.emptyList();
  }

  public String getProperty(ComponentProperty property) {
    if(systemComponent == null) {
      return "";
    } else {
      return systemComponent.getProperty(property);
    }
  }

  /**
   * Guarda algumas propriedades do sistema
   */
  protected void createSystemProperties() throws Exception {
    ResultSet rs = null;
    ResultSet rs1 = null;
    
    // The system component is looked up first, so its properties can be merged in at the end,
    // after the row fields.
    systemComponent = createSystemComponent();

    try {
      rs = db.getResultSetParameterized(a.a(""), realCode);
      if(rs.next()) {

        // This secondary lookup is optional: any failure is swallowed and only its property is
        // skipped.
        try {
          rs1 = db.getResultSet(a.a(""));
          if(rs1.next()) {
            properties.putRsString(a.a(""), rs1);
          }
        } catch(Exception ex) {

        } finally {
          DBConnection.close(rs1);
        }

        properties.putRsString(a.a(""), rs);
        properties.putRsString(a.a(""), rs);
        properties.putRsInt(a.a(""), rs);
        properties.putRsInt(a.a(""), rs);

        properties.putRsString(a.a(""), rs);
        properties.putRsString(a.a(""), rs);
        // This property is copied only when the column exists in the result and holds a non-blank
        // value.
        if(WFRData.hasColumn(a.a(""), rs) && rs.getString(a.a("")) != null && rs.getString(a.a("")).trim().length() > 0) {
          properties.putRsString(a.a(""), rs);
        }

        properties.putRsString(a.a(""), rs);
      } else {
        // No row for realCode means the system is not in the database.
        throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] {this.realCode});
      }
    } finally {
      DBConnection.close(rs);
    }
    
    if(systemComponent != null) {
      properties.putAll(systemComponent.getComponentProperties());
    }
  }

  protected WFRForm loadForm(DBConnection pdm, String formCode) throws Exception {
    int id = -1;

    // A numeric code is used directly as the form id; any other code is resolved to an id by a
    // query, and a missing row raises ERROR_FORM_CODE_NOT_FOUND.
    if(!Functions.isNumeric(formCode)) {
      ResultSet rs = null;

      try {
        rs = pdm.getResultSetParameterized(a.a(""), formCode);

        if(!rs.next()) {
          throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
        }

        id = rs.getInt(a.a(""));
      } finally {
        DBConnection.close(rs);
      }
    } else {
      id = Integer.parseInt(formCode);
    }

    // Each loaded form is cached under its id as a string and under its GUID; loading the same
    // code again replaces both entries.
    WFRForm tmp = new WFRDBForm(this, pdm, id);
    forms.put(String.valueOf(id), tmp);
    formsByGuid.put(tmp.getGuid(), tmp);
    return tmp;
  }

  @Override
  protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
    return Collections.emptyList();
  }

  public List<WFRAction> getActions(String formCode) {
    return null;
  }

  @Override
  public WFRReport getReport(String reportId, DBConnection pdm) throws Exception {
    return null;
  }

  public CommandLineSystem(WFREFile aFile) throws Exception {
    super(aFile);
  }

  @Override
  protected List<WFRMenu> createSystemMenus(DBConnection pdm) throws Exception {
    return null;
  }

  @Override
  protected void afterCreate() throws Exception {}

  @Override
  public synchronized void reloadForm(String code, DBConnection pdm) throws Exception {}

  @Override
  protected List<WFRForm> createFormList() throws Exception {
    return Collections.emptyList();
  }

  @Override
  public Map<String, List<WFRAction>> getAllActions() {
    return null;
  }
}
