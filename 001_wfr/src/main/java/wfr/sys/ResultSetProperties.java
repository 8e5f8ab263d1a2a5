package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;

import wfr.database.DBConnection;

/**
 * Esta class representa os editores de resultSets, ou
 * seja, contém os objetos JDBC necessários para a manipulação
 * dos resultSets com property do bean WFR.
 *
 */
public class ResultSetProperties implements Serializable, ResultSetModes
{
  private boolean cached;
  private static final long serialVersionUID = 5547951247548098544L;
  private DBConnection con;
  private ResultSet rs;
  private Criteria link = Criteria.BLANK_CRITERIA;
  private Criteria filter = Criteria.BLANK_CRITERIA;
  private int mode;
  private int refreshMode;

  /**
   * Seta um valor de modo de atualização para o resultSet.
   * Estes modos vão determinar o comportamento do resultSet
   * em relação à atualização de dados.
   * @param newRefreshMode int
   */
  public void setRefreshMode(int newRefreshMode)
  {
    refreshMode = newRefreshMode;
  }

  /**
   * Fecha o ResultSet associado por meio da conexão.
   */
  public void close(){
    con.syncClose(rs);
  }

  /**
   * Retorna o criteria responsável pelo link desta propriedade de resultSet com
   * o resultSet parent.
   * @return a criteria de filtragem do link.
   */
  public Criteria getLink()
  {
    return link;
  }

  /**
   * Retorna o ResultSet associado a esta propriedade de resultSet.
   * @return ResultSet
   */
  public ResultSet getResultSet()
  {
    return rs;
  }

  /**
   * Indica se o ResultSet está em modo de edição.
   * @return boolean True se o resultSet está em modo de edição, ou
   * False caso contrário.
   */
  public boolean isInEditMode()
  {
    return mode == EDIT_MODE;
  }

  /**
   * Seta um valor para o modo atual do banco de dados.
   * @param newMode int campo a ser atualizado. Devem ser usados os
   * valores especificados em ResultSetModes
   */
  public void setMode(int newMode)
  {
    mode = newMode;
  }

  /**
   * Indica se esta propriedade de resultSet está cacheável.
   * @return boolean
   */
  public boolean isCached()
  {
    return cached;
  }

  /**
   * Indica se o ResultSet está em modo de inclusão.
   * @return boolean True se o resultSet está em modo de inclusão, ou
   * False caso contrário.
   */
  public boolean isInIncludeMode()
  {
    return mode == INCLUDE_MODE;
  }

  /**
   * Retorna o modo de atualização deste ResultSet
   * @return int
   */
  public int getRefreshMode()
  {
    return refreshMode;
  }

  /**
   * Seta um filtro para este ResultSet.
   * @param newFilter Criteria
   */
  public void setFilter(Criteria newFilter)
  {
    filter = newFilter;
  }

  /**
   * Cria um novo objeto de propriedades de resultSet.
   * @param con DBConnection conexão utilizada para execução do resultSet.
   * @param rs ResultSet
   */
  public ResultSetProperties(DBConnection con, ResultSet rs)
  {
    this.rs = rs;
    this.con = con;
  }

  /**
   * Indica se o ResultSet está em modo de navegação.
   * @return boolean True se o resultSet está em modo de navegação, ou
   * False caso contrário.
   */
  public boolean isInBrowseMode()
  {
    return mode == BROWSE_MODE;
  }

  /**
   * Seta o valor para se o "resultSet" será cacheado ou não.
   * @param newCached boolean
   */
  public void setCached(boolean newCached)
  {
    cached = newCached;
  }

  /**
   * Retorna o filtro atual deste ResultSet.
   * @return Criteria Um filtro genérico associado a este ResultSet.
   */
  public Criteria getFilter()
  {
    return filter;
  }

  /**
   * Seta um link para um ResultSet origem para este ResultSet propriedade.
   * @param newLink Criteria
   */
  public void setLink(Criteria newLink)
  {
    link = newLink;
  }

  /**
   * Obtém o modo atual de um resultSet.
   * @return int
   */
  public int getMode()
  {
    return mode;
  }
}
