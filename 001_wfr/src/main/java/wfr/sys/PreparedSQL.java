package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

/**
 * Esta classe representa uma Sql composta por parâmetros.
 * <p>
 * Ela apenas elimina esta notação de parâmetros
 * e guarda em um objeto List os valores dos parâmetros
 * em seus respectivos lugares, a fim de passá-los
 * depois para os setXXX(Param) da classe ResultSet.
 *
 */
public class PreparedSQL {
  private List<String> params = new ArrayList<String>();
  public  static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a("")
  , Pattern.CASE_INSENSITIVE);
  private String SQL;
  private List<Object> values = new ArrayList<Object>();
  private WFRData data;

  /**
   * Preenche os valores dos parâmetros a partir das constantes do sistema
   * ou, nos demais casos, do cache do formulário.
   * @param data WFRData
   * @param form WFRForm
   * @param request HttpServletRequest
   * @throws Exception
   */
  public void addValuesFromCache(WFRData data, WFRForm form,
      HttpServletRequest request
    ) throws Exception {
    for (int i= 0; i < params.size(); i++) {
      String field = params.get(i);
      Matcher m = COMPONENT_PATTERN.matcher(field);
      if ( m.find() )
      {
        String name = getComponentName(m);
        Object val  = data.getSystem().getSystemConstant(data.connection()
              , data.getHtmlInterface(), a.a("")+name
              , request);
        values.set(i, val);
      } else if (field.startsWith(a.a("")) || field.startsWith(a.a(""))) {
        field = field.replace(a.a(""), "");
        field = field.replace(a.a(""), "");

        field = field.replace('_', ':');
        Object val = data.getSystem().getSystemConstant(data.connection()
              , data.getHtmlInterface(), field
              , request);
        values.set(i, val);
      }
      else
        values.set(i, data.getCachedValue(form, params.get(i)));
    }
  }

  public PreparedSQL(String SQL){
    create(SQL);
  }

  /**
   * Indica se existe o indicador do local da cláusula where
   * dentro da SQL.
   * @return boolean
   */
  public boolean hasWherePlaceHolder(){
    return SQL.indexOf(a.a("")) >= 0;
  }

  /**
   * Adiciona os campos de um ResultSet aos valores
   * @param rs ResultSet
   * @param req HttpServletRequest
   * @throws Exception
   */
  public void addValuesFromResultSet(ResultSet rs, HttpServletRequest req) throws Exception {
    for (int i= 0; i < params.size(); i++) {
      String field = params.get(i);
      if ( data != null )
      {
        Matcher m = COMPONENT_PATTERN.matcher(field);
        if ( m.find() )
        {
          String name = getComponentName(m);
          Object val  = data.getSystem().getSystemConstant(data.connection()
              , data.getHtmlInterface(), a.a("")+name
              , req);
          values.set(i, val);
        } else if (field.startsWith(a.a("")) || field.startsWith(a.a(""))) {
          field = field.replace(a.a(""), "");
          field = field.replace(a.a(""), "");
          field = field.replace('_', ':');
          Object val = data.getSystem().getSystemConstant(data.connection()
              , data.getHtmlInterface(), field
              , req);
          values.set(i, val);
        } else {
          if ( rs != null ) {
            if (data.hasData(rs))
              values.set(i, rs.getObject(params.get(i)));
            else
              values.set(i, null);
          }
        }
      } else {
        if ( rs != null )
          values.set(i, rs.getObject(params.get(i)));
      }
    }
  }

  /**
   * Cria uma SQL, fazendo a separação dos parâmetros
   * da SQL propriamente dita.
   * @param SQL A SQL a ser construída passando os
   * parâmetros para lista de parâmetros.
   */
  public void create(String SQL){
    List foundParams = WFRData.getParams(SQL);
    List fakeParams = new ArrayList();

    if ( foundParams != null && foundParams.size() > 0 ) {
      for (int i= 0; i < foundParams.size(); i++) {
        fakeParams.add(null);
      }
    }

    //Substitui os parâmetros na SQL em ordem decrescente de nome
    List reversedParams = new ArrayList(foundParams);
    Collections.sort(reversedParams);
    Collections.reverse(reversedParams);

    for (int i= 0; i < reversedParams.size(); i++) {
      SQL = SQL.replaceAll(""+(String)reversedParams.get(i), a.a(""));
    }

    params.addAll(foundParams);
    values.addAll(fakeParams);
    this.SQL = SQL;
  }

  /**
   * Cria a instância realizando a chamada do método
   * create(String) passando o parâmetro SQL e prepara
   * as matrizes de valores.
   * @param SQL A SQL a ser construída.
   * @param data WFRData
   * @throws Exception
   */
  public PreparedSQL(String SQL, WFRData data) throws Exception {
    this.data = data;
    create(SQL);
    addValuesFromResultSet(null, null);
  }

  /**
   * Cria a instância realizando a chamada do método
   * create(String) passando o parâmetro SQL. Prepara
   * as matrizes de valores com os campos de um ResultSet
   * passados no parâmetro rs, e o container passado
   * como segundo parâmetro.
   * @param SQL String A SQL a ser preparada.
   * @param data WFRData Serve para inserir os valores
   * de parâmetros.
   * @param rs ResultSet
   * @param req HttpServletRequest
   * @throws Exception
   */
  public PreparedSQL(String SQL, WFRData data, ResultSet rs, HttpServletRequest req) throws Exception {
    this.data = data;
    create(SQL);
    addValuesFromResultSet(rs, req);
  }

  /**
   * Seta um novo valor para a SQL exatamente como está. Não altera
   * o tipo de instância.
   * @param SQL String
   */
  public void setSQL(String SQL) {
    this.SQL = SQL;
  }

  private String getComponentName(Matcher m) {
    String name = m.group(1);
    if ( name == null )
      name = m.group(2);
    if ( name == null )
      name = m.group(3);
    if ( name == null )
      name = m.group(4);
    return name;
  }

  /**
   * Indica se existe o indicador do local da cláusula order by
   * dentro da SQL.
   * @return boolean
   */
  public boolean hasOrderPlaceHolder() {
    return SQL.indexOf(a.a("")) >= 0;
  }

  public PreparedSQL(String SQL, WFRData data, WFRForm form, HttpServletRequest request) throws Exception {
    this.data = data;
    create(SQL);
    addValuesFromCache(data, form, request);
  }

  public String getSQL(){
    return SQL;
  }

  public List<Object> getValues(){
    return values;
  }

  /**
   * Obtém a SQL preparada.
   * @return String
   */
  @Override
  public String toString(){
    return SQL;
  }

  public PreparedSQL(String SQL, WFRData data, HttpServletRequest request) throws Exception {
    this.data = data;
    create(SQL);
    addValuesFromResultSet(null, request);
  }

  public String getMainTable() {
    return WFRData.getMainTable(SQL);
  }
}
