package wfr.sys;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;

/**
 * Esta classe controla os dados de um formulário associados ao banco de dados.
 * <p><b>Uso apenas interno ao WFR.</b></p>
 * Usadas na atualização e gravação dos dados.
 */
public class WFRFormData
{
  public static final String BEFORE_DELETE  = "Antes de Deletar";
  public static final String AFTER_DELETE   = "Depois de Deletar";
  public static final String AFTER_UPDATE   = "Depois de Gravar";
  public static final String BEFORE_UPDATE  = "Antes de Gravar";
  private boolean cached = false;
  private List<Object> values = new ArrayList<Object>();
  private String SQL = "";
  private List<WFRComponent> components = new ArrayList<WFRComponent>();
  public static final Pattern FIELD_NO_DBAWARE_PATTERN = Pattern.compile(a.a(""));
  private PrintWriter out;
  private WFRData data;
  private HttpServletRequest request;
  private WFRResultSet rs;
  private Map<String,Object> map = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);
  public static final Pattern LITERAL_PATTERN = Pattern.compile(a.a(""));
  public  static final String TRIGGER_BEFORE_INSERT = "_BEFORE_INS";
  public  static final String TRIGGER_BEFORE_DELETE = "_BEFORE_DEL";
  private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
  private WFRForm form;
  public  static final String AFTER_INSERT  = "Depois de Inserir";
  public  static final String BEFORE_INSERT = "Antes de Inserir";
  private List<String> fields = new ArrayListCI<String>();
  private FormFieldItem autoincField;
  public static final Pattern FIELD_PATTERN = Pattern.compile(a.a(""));
  public  static final String TRIGGER_BEFORE_UPDATE = "_BEFORE_UPD";
  private boolean developmentMode =false;

  public boolean executeTrigger(String type, boolean cached) throws Exception
  {
    if ( !cached )
      return data.execTriggerBefore(form, this,  a.a("")+form.getTable()+ type, !type.equals(TRIGGER_BEFORE_DELETE));
    return true;
  }

  public void fill() throws Exception {
    fill(rs);
  }

  public void setPrintWriter(PrintWriter out){
    this.out = out;
  }

  /**
   * Realiza a inicialização dos dados envolvidos
   * neste wfr-formulário, adicionando os campos do resultSet.
   * @param rs WFRResultSet
   * @throws Exception
   */
  public void fill(WFRResultSet rs) throws Exception
  {
    fill(rs, true);
  }

  public void setDevelopmentMode(boolean developmentMode){
    this.developmentMode = developmentMode;
  }

  /**
   * Adiciona um novo item à matriz de items do formulário.
   * @param field String Nome do campo
   * @param value Object Valor base associado
   * @param com Component Componente associado
   * @param setChanged boolean Indica se deve comparar com o resultSet para
   * definir se o item foi alterado.
   * @return FormFieldItem estrutura criada.
   * @throws SQLException
   */
  public FormFieldItem add(String field, Object value, WFRComponent com, boolean setChanged) throws SQLException {
    FormFieldItem item = null;
    boolean autoinc = false;
    if ( rs != null )
    {
      try{
        autoinc = rs.getMetaData().isAutoIncrement(rs.findColumn(field));
      } catch (Exception e ) {
        //Ignore
      }
    }
    item = new FormFieldItem(field, value, com, autoinc);
    if ( rs != null && setChanged ) {
      item.changed = rs.checkChanged(field, Data.getObject(value));
    } else {
      item.changed = true;
    }
    map.put(field, item);
    items.add(item);
    fields.add(field);
    values.add(value);
    components.add(com);
    if ( item.autoinc )
      autoincField = item;
    return item;
  }

  /**
   * Lista de componentes considerados
   * @return List<WFRComponent>
   */
  public List<WFRComponent> getComponents() {
    return components;
  }

  /**
   * Seta os parâmetros do statement com os valores alterados e não autoincrementais.
   * @param stmt PreparedStatement
   * @param buffer StringBuffer
   * @throws SQLException
   */
  public void setParams(PreparedStatement stmt, StringBuffer buffer) throws SQLException
  {
    List statementParams = new ArrayList(items.size());
    for (int i= 0; i < values.size(); i++) {
      if ( !items.get(i).autoinc && items.get(i).changed )
        statementParams.add(values.get(i));
    }
    Functions.setParams(stmt, statementParams, buffer);
  }

  public Variant executeRule(String rule
  ) throws Exception {
    return executeRule(rule, cached);
  }

  public List<String> getFields(){
    return fields;
  }

  /**
   * Atualiza o resultSet base com os valores dos campos que possuem
   * componente e não são autoincrementais.
   * @throws Exception
   */
  public void updateResultSet() throws Exception {
    for (int i = 0; i < fields.size(); i++) {
        if ( components.get(i) != null
              && !items.get(i).autoinc
            ) {
          components.get(i).getDataField(fields.get(i)).getDataType()
              .updateObjectResultSet(fields.get(i), values.get(i), rs);
        }

    }
  }

  public PrintWriter getPrintWriter(){
    return out;
  }

  public FormFieldItem getAutoincField() {
    return autoincField;
  }

  /**
   * Obtém o valor do campo passado no formato SimpleField.
   * Ele será decomposto em seus respectivos itens.
   * @param field SimpleField
   * @return Object Valor genérico obtido, podendo ser convertido
   * um para um o seu formato base.
   * @deprecated
   */
  @Deprecated
  public Object getValue(String field){
    String fields[] = field.split(a.a(""));
    return getValue(fields);
  }

  public WFRForm getForm(){
    return form;
  }

  /**
   * Realiza a inicialização dos dados envolvidos
   * neste wfr-formulário, adicionando os campos do resultSet.
   * @param rs WFRResultSet Base de resultSet a ser utilizado.
   * @param blankNulls boolean Indica se as chamadas de getObject()
   * devem retornar uma string de valor "" se detectarem um null.
   * @param allComponents boolean Indica se deve percorrer todos os
   * componentes que possuam o campo. Se for falso, deve percorrer
   * somente o primeiro encontrado.
   * @throws Exception
   */
  public void fill(WFRResultSet rs, boolean blankNulls, boolean allComponents) throws Exception
  {
    if ( rs != null )
    {
      ResultSetMetaData rsmd = this.rs.getMetaData();
      //Adiciona cada coluna do resultSet, associando-a aos componentes do formulário.
      for (int i= 1; i <= rsmd.getColumnCount(); i++)
      {
        List<WFRComponent> newComponents;
        Object obj = null;
        try{
          obj = this.rs.getObject(i);
        }catch(Exception e){
          //No action...
        }

        if ( obj == null && blankNulls ) {
          obj = "";
        }
        String field = rsmd.getColumnName(i);
        newComponents = form.getComponentsByField2(rsmd.getColumnLabel(i));

        if ( newComponents.isEmpty() ) {
          newComponents = form.getComponentsByField2(field);
        } else {
          field = rsmd.getColumnLabel(i);
        }

        if ( newComponents.isEmpty() )
        {
            /*
             * Armazena o objeto sem componente, pois não
             * há como descobrir o tipo do dado.
             */
            add(field,obj, null);
        } else {
          if ( allComponents )
          {
            for(WFRComponent newComponent : newComponents ) {
              Object value = obj;
              if ( newComponent.getDataField(field) != null && newComponent.getDataField(field).getDataType() != null ) {
                value = new Data(obj, newComponent.getDataField(field).getDataType().getSQLType());
              }
              add(field,value, newComponent);
            }
          } else {
            WFRComponent newComponent = newComponents.get(0);
            Object value = obj;
            if ( newComponent.getDataField(field) != null && newComponent.getDataField(field).getDataType() != null ) {
              value = new Data(obj, newComponent.getDataField(field).getDataType().getSQLType());
            }
            add(field,value, newComponent);
          }
        }
      }
    }
  }

  public WFRFormData(WFRResultSet rs, WFRForm form) throws Exception
  {
    this.rs = rs;
    this.form = form;
    fill(rs);
  }

  /**
   * Obtêm os valores dos itens contidos na lista de items do formulário.
   * @return List<Object>
   */
  public List<Object> getValues(){
    return values;
  }

  /**
   * Adiciona um novo item à matriz de items do formulário.
   * @param field String Nome do campo
   * @param value Object Valor base associado
   * @param com Component Componente associado
   * @return FormFieldItem estrutura criada.
   * @throws SQLException
   */
  public FormFieldItem add(String field, Object value, WFRComponent com) throws SQLException {
    return add(field, value, com, true);
  }

  /**
   * Executa uma regra para o formulário, ou seja, para um componente do
   * formulário. Se o formulário estiver em cache (cached=true), não executa
   * e retorna um valor nulo.
   * @param name String Nome da Regra.
   * @param cached boolean Indica se o formulário já foi ou é cacheado.
   * Isto não deve ser manipulado pelo programador de regras.
   * @return Objeto contendo o seu valor.
   * @throws Exception
   */
  public Variant executeRule(String name, boolean cached) throws Exception
  {
    if ( !cached ) {
      List<WFRAction> acoes = form.getActions(name);
      if ( acoes != null ) {
        for (WFRAction acao : acoes ) {
          //12: ação de execução de regra
          if ( acao.getCode() == 12 ) {
            String ruleName = acao.getParam(a.a(""));
            boolean isJS = true;
            String jsParam = acao.getParam(a.a(""));
            if ( jsParam != null && jsParam.length() > 0 )
              isJS = jsParam.equals("1");
            else
              isJS = form.getSystem().getJSManager().isJSRule(ruleName);
            if ( !isJS )
            {
              Variant[] r = null;
              WFRRuleClient interf = new WFRRuleClient(form.getSystem(), data, out, request);
              WFRRule wfrRule  = form.getSystem().getRuleManager()
                  .getRuleClass(ruleName, interf, data.connection()
                  , this, developmentMode);
              String flow = acao.getParam(a.a(""));
              List flowItems = Functions.stringToList(flow, "\n", a.a("")
                );
              if ( flowItems != null && !flowItems.isEmpty() ) {
                if ( flowItems.size() == wfrRule.getMetaData().size() )
                {
                  r = new Variant[flowItems.size()];
                  for (int i= 0; i < flowItems.size(); i++) {
                    Matcher m = LITERAL_PATTERN.matcher((String)flowItems.get(i));
                    Variant variant=Variant.VARIANT_NULL;
                    if ( m.find() ) {
                      variant = VariantPool.get(m.group(1));
                    } else {
                      m = FIELD_NO_DBAWARE_PATTERN.matcher((String)flowItems.get(i));
                      if ( m.find() ) {
                        String field =m.group(1);
                        Object o = getValue(new String[]{field});
                        if ( o == null ) {
                          WFRComponent com = form.getComponentByName(field);
                          HttpServletRequest req = HTMLInterface.CURRENT_REQUEST.get();
                          if ( com != null && req != null )
                            o = req.getParameter(a.a("")+com.getCode());
                        }
                        if ( o == null )
                          variant =   Variant.VARIANT_NULL;
                        else
                          variant = new Variant(wfrRule.getMetaData().get(i), o.toString());
                      } else {
                        m = FIELD_PATTERN.matcher((String)flowItems.get(i));
                        if ( m.find() ) {
                          String field = m.group(1);
                          if ( field.length() > 0 ) {
                            Object fieldValue = getValue(new String[]{field});
                            if ( fieldValue instanceof Criteria.AutoincValue )
                              variant = new Variant(((Criteria.AutoincValue)fieldValue).getObject());
                            else
                              variant = new Variant(fieldValue);
                          }
                        }
                      }
                    }
                    r[i] = variant;
                  }
                } else {
                  throw new WFRRuleException(
                      ExceptionMessage.ERROR_WRONG_FLOW_PARAMS, ruleName
                    , new Object[] {ruleName, wfrRule.getMetaData().size(), flowItems.size() });
                }
              } else {
                 r = new Variant[wfrRule.getMetaData().size()];
                 for (int i= 0; i < r.length; i++) {
                   r[i] = Variant.VARIANT_NULL;
                 }
              }
              return wfrRule.execute(r);
            }
          }
        }
      }
      return Variant.VARIANT_NULL;
    }
    return Variant.VARIANT_NULL;
  }

  /**
   * Obtêm os items do formulário.
   * @return List<FormFieldItem>
   */
  public List<FormFieldItem> getItems(){
    return items;
  }

  /**
   * Obtêm a Sql associada a este registro.
   * @return String
   */
  public String getSQL(){
    return SQL;
  }

  /**
   * Obtêm o insert sql para o formulário.
   * @return String
   * @throws Exception
   */
  public String getInsertSQL() throws Exception {
    return data.getInsertSQL(form, rs, this);
  }

  /**
   * Atualiza a linha atual do ResultSet com os valores
   * alterados que possuem componente associado.
   * @return List<WFRComponent> Uma lista contendo os componentes
   * cujos valores foram atualizados no resultSet.
   * @param data WFRData
   * @throws Exception
   */
  public List<WFRComponent> updateResultSetWithChanged(WFRData data) throws Exception
  {
    List<WFRComponent> nullFields = new ArrayList<WFRComponent>();
    //Ignora caso o resultSet não possua dados.
    if ( data.hasData(rs) )
    {
      for (int i = 0; i < fields.size(); i++) {
        if ( items.get(i).changed ) {
          WFRComponent com = components.get(i);
          if ( com != null ) {
            com.getDataField(fields.get(i)).getDataType().updateObjectResultSet(fields.get(i),
                values.get(i), rs);
            nullFields.add(components.get(i));
          }
        }
      }
    }
    return nullFields;
  }

  /**
   * Informa se o campo passado já existe neste formulário.
   * @param field String Nome do campo.
   * @return boolean
   */
  public boolean contains(String field){
    return map.containsKey(field);
  }

  /**
   * Altera o valor de um objeto indicado pelo parâmetro fieldName.
   * Este fieldName você pode encontrar dentro do ValueItem ";form.components.my-component.key 1"
   * onde "key 1" é o fieldName.
   * O valor é o novo a ser atribuído ao item correspondente.
   * @param fieldName String Nome do campo cujo valor será redefinido.
   * @param value Object Valor a ser associado a esta propriedade.
   * @throws Exception
   */
  public void changeValue(String fieldName, Object value) throws Exception
  {
    for (int i = 0; i < items.size(); i++) {
      FormFieldItem item = items.get(i);
      if ( item.field.equalsIgnoreCase(fieldName) ) {
        values.set(i, value);
        if ( !item.changed ) {
          item.changed = !Functions.objectEquals(item.value, value);
        }
        item.value = value;
      }
    }
  }

  /**
   * Realiza a inicialização dos dados envolvidos
   * neste wfr-formulário, adicionando os campos do resultSet.
   * @param rs WFRResultSet Base de resultSet a ser utilizado.
   * @param blankNulls boolean Indica se as chamadas de getObject()
   * devem retornar uma string de valor "" se detectarem um null.
   * @throws Exception
   */
  public void fill(WFRResultSet rs, boolean blankNulls) throws Exception
  {
    fill(rs, blankNulls, false);
  }

  public WFRFormData(){
  }

  /**
   * Obtém o valor do campo correspondente ao nome passado, incluindo casos em que o
   * formulário contém um MULTICAMPO, quando retorna o valor composto dos campos.
   * @param fields Nome(s) dos campo(s) deste.
   * @return Object Valor genérico obtido, podendo ser convertido
   * um para um o seu formato base respectivamente.
   */
  public Object getValue(String[] fields)
  {
    if ( fields.length == 1 )
    {
      FormFieldItem item = (FormFieldItem)
        map.get(fields[0]);
      return item != null ? item.value : null;
    }

    String stringValues[] = new String[fields.length];

    for (int i = 0; i < fields.length; i++) {
      FormFieldItem item = (FormFieldItem)
        map.get(fields[i]);
      stringValues[i] = item != null ? item.value.toString() : null;
    }

    return Functions.createCompositeValue(fields, stringValues);
  }

  /**
   * Obtém o componente com o campo.
   * @param field String Nome do campo
   * @return Component
   */
  public WFRComponent getComponent(String field)
  {
    FormFieldItem item = (FormFieldItem)
      map.get(field);
    return item != null ? item.com : null;
  }

  /**
   * Seta o valor de cacheamento para os itens.
   * @param cached boolean
   */
  public void setCached(boolean cached){
    this.cached = cached;
  }

  public boolean executeTrigger(String type)throws Exception
  {
    return executeTrigger(type, cached);
  }

  /**
   * Verifica se o resultSet associado a esta linha está com o resultSet em modo de edição.
   * @return boolean
   * @throws Exception
   */
  public boolean isInEditMode() throws Exception
  {
    if ( rs != null ) {
      return data.isInEdit(rs);
    }
    return false;
  }

  /**
   * Obtém a conexão associada a este FormData.
   * @return DBConnection
   */
  public DBConnection getConnection(){
    return rs.getConnection();
  }

  /**
   * Seta uma nova sql para este registro.
   * @param SQL String
   */
  public void setSQL(String SQL){
    this.SQL = SQL;
  }

  /**
   * Altera o valor de um objeto indicado pelo parâmetro fieldName.
   * Este fieldName você pode encontrar dentro do ValueItem ";form.components.my-component.key 1"
   * onde "key 1" é o fieldName.
   * O valor é o novo a ser atribuído ao item correspondente.
   * @param fieldName String Nome do campo cujo valor será redefinido.
   * @param value Object Valor a ser associado a esta propriedade.
   * @param changed boolean Se falso, marca o item como alterado; se verdadeiro,
   * compara o valor com o resultSet.
   * @throws Exception
   */
  public void changeValue(String fieldName, Object value, boolean changed) throws Exception
  {
    for (int i = 0; i < items.size(); i++) {
      FormFieldItem item = items.get(i);
      if ( item.field.equalsIgnoreCase(fieldName) ) {
        values.set(i, value);
        item.value = value;
        if ( !changed )
          item.changed = true;
        else if ( !item.changed ) {
          item.changed = rs.checkChanged(fieldName, Data.getObject(value));
        }
      }
    }
  }

  /**
   * Verifica se o resultSet associado a esta linha está com o resultSet em modo de inserção.
   * @return boolean
   * @throws Exception
   */
  public boolean isInInsertMode() throws Exception
  {
    if ( rs != null ) {
      return data.isInInsert(rs);
    }
    return false;
  }

  /**
   * Cria um wfr-formulário com base em um resultSet passando o formulário.
   * Uma instância de ResultSet é associada a este wfr-formulário.
   * @param rs WFRResultSet
   * @param request
   * @param form WFRForm
   * @param data WFRData
   * @param out PrintWriter
   */
  public WFRFormData(WFRResultSet rs, HttpServletRequest request, WFRForm form, WFRData data, PrintWriter out)
  {
    this.rs = rs;
    this.form = form;
    this.out = out;
    this.data = data;
    this.request = request;
  }

  /**
   * @param rs
   */
  public WFRFormData(WFRResultSet rs) {
    this.rs = rs;
  }

  /**
   * Obtém a instância do resultSet associado a este registro.
   * @return WFRResultSet
   */
  public WFRResultSet getResultSet(){
    return rs;
  }

  public boolean changed() throws Exception
  {
    for (int i = 0; i < items.size(); i++) {
      if ( items.get(i).changed )
        return true;
    }
    return false;
  }

  /**
   * Representa um item de formulário associado a um registro
   * de banco de dados, informando inclusive o campo, componente
   * e valor associado.
   */
  public class FormFieldItem
  {
    public boolean autoinc = false;
    public Object value;
    public WFRComponent com;
    public String field;
    public boolean changed = false;

    public FormFieldItem(String field, Object value, WFRComponent com, boolean autoinc){
      this.field = field;
      this.value = value;
      this.com = com;
      this.autoinc = autoinc;
    }
  }
}
