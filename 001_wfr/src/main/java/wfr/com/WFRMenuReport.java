/*
 * Menu entry for a report that registers itself with its system when constructed and loads the
 * report lazily through WFRReportFactory on the first getReport call. It stays a leaf because
 * createSubMenus does nothing, and access is checked by the menu code.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu{
	private int reportCode = -1;
	private WFRReport report;
	private String link = "";
	
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access)throws Exception{
		return access.getMenuPermission(user,this.code);
	}

	public void createSubMenus(DBConnection db,WFRSystem sys) throws Exception{
		//No se cargan los submenús
	}
	
	public boolean isLoaded(){
		return this.report != null;
	}
	
	public int getDBCode(){
		return this.reportCode;
	}
	
	public void reload(){
		this.report = null;
	}
	
	public WFRMenuReport(WFRSystem system,int menuCode, int reportCode, String description) throws Exception{
		super(system);
		this.description = description;
		this.code = String.valueOf(menuCode);
		this.reportCode = reportCode;
		link = a.a("")+system.getCode()+a.a("")+reportCode+a.a("")+Functions.stringToJs(Functions.stringToJs(description))+a.a("");
		// Because registration happens in the constructor, every instance, including ones made
		// from XML, is known to the system before its report is loaded.
		system.addReport(this);
	}
	
	public String jsLink(){
		return this.link;
	}

	public WFRReport getReport(DBConnection dbConnection)throws Exception{
		  if (this.report == null ){
			  synchronized(this){
				  if (this.report == null){
					  this.report = WFRReportFactory.getInstance(this.system,String.valueOf(this.reportCode),dbConnection);
				  }
			  }
		  }
		  return this.report;
	}
}
