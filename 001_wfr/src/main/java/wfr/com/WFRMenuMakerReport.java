/*
 * Menu entry for a form-based report, with link text built once in the constructor and a form
 * created on the first getForm call; its empty createSubMenus keeps it a leaf when loading from
 * the database.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuMakerReport extends WFRMenu{
	private int formCode = -1;
	private WFRForm form;
	private String link = "";
	
	public void reload(){
		this.form = null;
	}
	
	public int getDBCode(){
		return this.formCode;
	}
	
	public WFRMenuMakerReport(WFRSystem system,int menuCode, int formCode, String description) throws Exception{
		super(system);
		this.description = description;
		this.code = String.valueOf(menuCode);
		this.formCode = formCode;
		link = a.a("")+system.getCode()+a.a("")+formCode+a.a("")+Functions.stringToJs(Functions.stringToJs(description))+a.a("");
		// o formulário só é carregado em getForm
		if (form != null) system.addForm(form);
	}

	public void createSubMenus(DBConnection db,WFRSystem sys) throws Exception{
		//No se cargan los submenús
	}
	
	/**
	 * Rechecking inside the lock means only one thread builds the form; reload clears it so that
	 * the next call rebuilds it.
	 */
	public WFRForm getForm(DBConnection dbConnection)throws Exception{
		  if (this.form == null){
			  synchronized(this){
				  if (this.form == null){
					  this.form = new WFRDBForm(this.system,dbConnection, this.formCode);
				  }
			  }
		  }
		  return this.form;
	}

	
	public String jsLink(){
		return link;
	}

	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access)throws Exception{
		// Access is checked as a report permission on formCode, not on the menu code.
		return access.getReportPermission(user, String.valueOf(this.formCode));
	}
}
