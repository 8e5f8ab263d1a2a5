package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * <p>Classe:HTMLTreeViewLevel </p>
 *
 * Rotinas de uma camda da árvore
 *
 */

public class HTMLTreeViewLevel extends HTMLElement
{
  private static final long serialVersionUID = 1L;

  private HTMLTreeview tree;
  private String description, key;
  private String selfRelationship;
  private boolean recursive;
  private String parameter;

  private String SQL;

  public void designLevel(ArrayList chl) throws Exception
  {
     out.println(a.a("") + tree.getComponent().getCode() + a.a(""));
     out.println(a.a(""));
     out.println(a.a(""));

     ResultSet rsSon = tree.getResultsetFilteredByResultSet(this.getComponent(), null);
     String keyFieldSon = this.getComponent().getProperty(ComponentProperty.CAMPO_CHAVE);
     String descFieldSon = this.getComponent().getProperty(ComponentProperty.CAMPO_LISTA);


    insertNodes(this.getComponent(),rsSon, keyFieldSon, descFieldSon, 0, 0, -1, chl);
    DBConnection.close(rsSon);

  }

  /**
   * Construtor do objeto HTMLTreeViewLevel
   * Extrai dados manipulado
   * @param htmli Interface
   * @param wfrData Manipula dados
   * @param system Sistema
   * @param component Handler de componetn (WFRComponent)
   * @param rs ResultSet
   * @param out Saída
   * @exception Exception
   */
  public HTMLTreeViewLevel(HTMLInterface htmli, WFRData wfrData, WFRSystem system, WFRComponent component,
                           ResultSet rs, PrintWriter out) throws Exception
  {
    super(htmli, wfrData, system, component, rs, out);

    SQL = component.getProperty(ComponentProperty.SQL);
    key = component.getProperty(ComponentProperty.CAMPO_CHAVE);
    description = component.getProperty(ComponentProperty.CAMPO_LISTA);
    parameter = component.getProperty(ComponentProperty.PARAMETROS);
    recursive = component.getPropertyAsBool(ComponentProperty.RECURSIVO);
    selfRelationship = component.getProperty(ComponentProperty.CAMPO_PAI);
  }

  /**
   * É recursiva?
   * @return recursiva
   */
  public boolean isRecursive()
  {
    return recursive;
  }

  /**
   * Configura o nome do campo que indica o campo que o preenche também
   * @param selfRel Nome do campo
   */
  public void setSelfRelationship(String selfRel)
  {
    this.selfRelationship = selfRel;
  }

  /**
   * Configura a SQL da camada
   * @param SQL Sql da camada
   */
  public void setSQL(String SQL)
  {
    this.SQL = SQL;
  }

  /**
   * Configura o nome do campo descrição da camada
   * @param desc Nome do campo descrição
   */
  public void setDescription(String desc)
  {
    this.description = desc;
  }

  /**
   * Configura o Tree pai
   * @param treeview Tree pai
   */
  public void setTree(HTMLTreeview treeview)
  {
    this.tree = treeview;
  }

  /**
   * Obtem a SQL de seleção da camada da árvore
   * @return String SQL
   */
  public String getSQL()
  {
    return this.SQL;
  }

  /**
   * Descrição da camada
   * @return Descrição camada
   */
  @Override
  public String getDescription()
  {
    return description;
  }

  public int insertNodes(WFRComponent component, ResultSet rsSon, String keyFieldSon, String descFieldSon, int posChl, int numLevel, int codePai, ArrayList chl) throws SQLException, Exception
  {
    if (rsSon.next())
    {
      if (codePai == -1)
        out.println(a.a("") + numLevel + a.a("") + Functions.stringToJs(rsSon.getString(descFieldSon)) + a.a(""));       // Insere nó superior
      else
        out.println(a.a("") + numLevel + a.a("") + codePai + a.a("") + Functions.stringToJs(rsSon.getString(descFieldSon)) + a.a(""));          // Insere demais nós

      String dsSon = rsSon.getString(descFieldSon);
      String cdSon = rsSon.getString(keyFieldSon);
      out.println(a.a("") + Functions.stringToJs(cdSon) + a.a(""));
      out.println(a.a("") + Functions.stringToJs(dsSon) + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      out.println(a.a("") + numLevel + a.a(""));
      posChl++;
      if (posChl < chl.size() )
      {
        WFRComponent auxChl = (WFRComponent)chl.get(posChl);
        ResultSet rsSon2 = tree.getResultsetFilteredByResultSet(auxChl, rsSon);
        numLevel = insertNodes(auxChl, rsSon2, auxChl.getProperty(ComponentProperty.CAMPO_CHAVE), auxChl.getProperty(ComponentProperty.CAMPO_LISTA), posChl,(numLevel+1),numLevel, chl);
        DBConnection.close(rsSon2);
      }
      posChl--;
     numLevel = insertNodes(component, rsSon, keyFieldSon, descFieldSon, posChl,(numLevel+1),codePai, chl);
    }
    return numLevel;
  }

  public String getParameter()
  {
    return parameter;
  }

  public void setRecursive(boolean res)
  {
    this.recursive=res;
  }

  public String getSelfRelationship()
  {
    return selfRelationship;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public HTMLTreeview getTree()
  {
    return tree;
  }

  public void setParameter(String parameter)
  {
    this.parameter = parameter;
  }
}
