package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 * <p>Título: HTMLTree</p>
 *
 * <p>Descrição: Classe para criar arvore de menus do WFRRunTime</p>
 */

public class HTMLTree
{
  private int indexMenu=1;

  private WFRSystem sys;
  private String parentCode="";
  private PrintWriter out;
  private AccessType access;
  private HTMLInterface htmli;

  @Deprecated
  private class Int
  {
    private int value=0;
    public Int(int value)
    {
     this.value=value;
    }
    @Deprecated
    public void inc()
    {
     value++;
    }
    @Deprecated
    public int getValue()
    {
     return value;
    }
    @Deprecated
    public void setValue(int value)
    {
      this.value=value;
    }
  }

  @Deprecated
  public HTMLTree(HTMLInterface anHTMLInterface, WFRSystem aSys, Writer out)
  {
     this.out = new PrintWriter(out);
     this.htmli = anHTMLInterface;
     sys=aSys;
  }

  public void setAccess(AccessType access)
  {
     this.access = access;
  }

  /**
   * Gera o código Javascript para gerar a árvore de menus.
   *
   * Procura na lista de menus e filtra as que possuem
   * permissão de acesso e devem estar visíveis ou não
   * (isto é feito atravéz de menu.getPermission().getVisible())
   *
   * Dentro da árvore é gerado um menu como aplicação ou
   * pasta caso possua sub-menus
   *
   * @param menus Lista de submenus do menu principal como list.get("code").submenu
   * @exception Exception
   * @deprecated
   */

  public void design(List menus) throws Exception
  {

    //  ******************** Inicializa o Script **************************************
    //
    out.println("");

    out.println(
        a.a(""));

    out.println(a.a(""));

    out.println(a.a(""));

    out.println(a.a("") +
                htmli.getSkin().getDir() + a.a(""));
    out.println(a.a("") +
                htmli.getSystem().getCode() +
                a.a(""));

    // ************************* Incializa controle de indentação *****************************
    Int level=new Int(0);



    // **************************** Gera o código Javascript ***********************************************************
    // Percorre o menu principal setando um por um
    for (int index=0,i = index; i < menus.size(); i = ++index) {
      parentCode="";      //menu principal não tem pai, portanto a variável deve estar "vazia"
      WFRMenu menu = (WFRMenu) menus.get(index); //recupera menu
      WFRAccessPermission acc=menu.getPermission(
          htmli.getAcessUser(), sys.getAccess());
      boolean visible=acc.getVisible();
      if (menu.getManager() && !htmli.isManager())
        visible=false;

      // Menus de modo de acesso só aparecem em acesso de permissão;
      // em acesso de permissão todos são visíveis
      if (menu.getAccessMode() && access != AccessType.PERMISSION)
        visible=false;

      if (visible || access == AccessType.PERMISSION)
      {
        boolean readonly = false;
        // Menu off-line
        if ((acc.getEnabled() == false || acc.getReadOnly()) &&
            access != AccessType.PERMISSION)
          readonly = true;

        //*** Se possui menus associados e não é somente leitura, é uma pasta ***
        if (menu.getSubMenus().size() > 0 && !readonly) {
          // **** Insere a pasta ****
          out.println(a.a("") +
                      indexMenu +
                      a.a("") +
                    Functions.stringToJs(
                        menu.getDescription()) +
                      a.a("") +
                      menu.getCode() + a.a("") +
                      parentCode +
                      a.a("") +
                      Functions.stringToJs(menu.getDescription().replace(
                        a.a(""), a.a(""))) +
                      a.a(""));
          indexMenu++; //Indice do próximo elemento
          parentCode = menu.getCode();
          designSubFolders(menu.getSubMenus(), level, true);
        }
        else
        //  *** Caso contrário, é uma aplicação ***
        {
          out.println(a.a("") +
                      Functions.stringToJs(menu.getDescription()) +
                      a.a("") +
                      menu.getCode() + a.a("") +
                      parentCode +
                      a.a("") +
                      Functions.stringToJs(menu.getDescription().replace(
                a.a(""), a.a(""))) +
                      a.a(""));
        }
      }
    }
    //Fecha aplicação do menu
    out.println(a.a(""));

    out.println(
        a.a(""));


    out.println("");
  }


  /**
   * Gera o código Javascript dos itens do menu, independentemente
   * do tipo.
   *
   * Foram considerados 3 tipo de elementos:
   *
   * <BR>- Pasta:  Item de menu que possui sub-menus</BR>
   * <BR>- Aplicação: Item de menu que não possui sub-menus</BR>
   * <BR>- Separador: Item de menu destinado a organizar os menus visualmente
   *
   * @param menus Lista de submenus
   * @param level Nível do menu (para indentação)
   * @param parentLevel Indica se é o primeiro nível de submenus
   * @exception Exception
   * @deprecated
   */

  private void designSubFolders(List menus, Int level, boolean parentLevel) throws Exception
  {
    level.inc(); //incrementa nível
    int indexMenuAux=indexMenu-1;
    String parentCodeAux=parentCode; //pai dos itens deste nível

    // Percorre os menus
    for (int index=0,i = index; i < menus.size(); i = ++index) {
      // Recupera o menu criando

      WFRMenu menu;
      // é separador?
      if (((WFRMenu) menus.get(index)).getDescription().trim().equals(a.a("")))
        menu = new WFRMenuSeparator();
      // Não, recupera
      else
        menu = (WFRMenu) menus.get(index);
      WFRAccessPermission acc=menu.getPermission(
          htmli.getAcessUser(), sys.getAccess());
      boolean visible=acc.getVisible();
      if (menu.getManager() && !htmli.isManager())
        visible=false;

      // Menus de modo de acesso só aparecem em acesso de permissão;
      // em acesso de permissão todos são visíveis
      if (menu.getAccessMode() && access != AccessType.PERMISSION)
        visible=false;

      if (visible || access == AccessType.PERMISSION)
      {
        boolean readonly = false;
        // Menu off-line
        if ((acc.getEnabled() == false || acc.getReadOnly()) &&
            access != AccessType.PERMISSION)
          readonly = true;


        // Acesso de permissão? Consulta as restrições do menu (resultado não utilizado)
        if (access == AccessType.PERMISSION)
          if (sys.getAccess().hasMenuRestrictions(menu.getCode()) ==
              false) {}
            ;
        // Dispara a geração dod menu dependendo do tipo
        if (menu instanceof WFRMenuItem)
        {

          WFRMenuItem item = (WFRMenuItem) menus.get(index);

          // Não possui submenus: aplicação
          if (item.getSubMenus().size() == 0)
          {
            out.println(a.a("") +
                        (parentLevel ? indexMenuAux : indexMenuAux) +
                        a.a("") +
                        Functions.stringToJs(item.getDescription()) +
                        a.a("") +
                        item.getCode() + a.a("") +
                        parentCode + a.a("") +
                        Functions.stringToJs(item.getDescription().replace(a.a(""), a.a(""))) +
                        a.a(""));
          }
          else
          {
            out.println(a.a("") +
                        indexMenu + a.a("") +
                        (parentLevel ? indexMenuAux: indexMenuAux)+ a.a("") +
                        Functions.stringToJs(item.getDescription()) +
                        a.a("") +
                        item.getCode() + a.a("") +
                        parentCode + a.a("") +
                        Functions.stringToJs(item.getDescription().replace(a.a(""), a.a(""))) +
                        a.a(""));
            indexMenu++;

          }

          if (item.getSubMenus().size() > 0 && !readonly)
          {
            parentCode = item.getCode();
            designSubFolders(item.getSubMenus(), level, false);
            parentCode = parentCodeAux;
          }
        }
        else
        if (menu instanceof WFRMenuSeparator)
        {
          WFRMenuSeparator item = (WFRMenuSeparator) menus.get(index);
          out.println(a.a("") +
                      (indexMenu-1) + a.a("") +
                      item.getCode() + a.a("") +
                      parentCode + a.a(""));
          out.println(
              a.a(""));
        }
        else
        if (menu instanceof WFRMenuReport)
        {
          WFRMenuReport item = (WFRMenuReport) menus.get(index);

          // Não tem pasta
          if (item.getSubMenus().size() == 0)
          {
          out.println(a.a("") +
                      indexMenuAux + a.a("") +
                      Functions.stringToJs(item.getDescription()) +
                      a.a("") +
                      item.getCode() + a.a("") +
                      parentCode + a.a("") +
                      Functions.stringToJs(item.getDescription().replace(a.a(""), a.a(""))) +
                      a.a(""));

          out.println(
              a.a(""));
          }
          else
          {
          out.println(a.a("") +
                      indexMenu + a.a("") +
                      indexMenuAux + a.a("") +
                      Functions.stringToJs(item.getDescription()) +
                      a.a("") +
                      item.getCode() + a.a("") +
                      parentCode + a.a("") +
                      Functions.stringToJs(item.getDescription().replace(a.a(""), a.a(""))) +
                      a.a(""));
           indexMenu++;;
          }

          if (item.getSubMenus().size() > 0 && !readonly)
          {
            parentCode = item.getCode();
            designSubFolders(item.getSubMenus(), level, false);
            parentCode = parentCodeAux;
          }
         }
      }
    }
  }
}
