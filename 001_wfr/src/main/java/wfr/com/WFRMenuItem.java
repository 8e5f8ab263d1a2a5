/*
 * Menu entry that can open a form and shows an image, built from a database row, from XML values
 * or directly; its permission is looked up by its menu code.
 */
package wfr.com;

import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu {
	protected DBConnection db;
	protected WFRForm form = null;
	protected WFRImage image;
	
	public void setForm(WFRForm form){
		this.form = form;
	}
	
	public WFRMenuItem(DBConnection db, ResultSet rs, WFRSystem sis) throws Exception{
		this(sis);
		this.db = db;
		this.code = rs.getString(a.a(""));
		String desc = rs.getString(a.a(""));
		if (desc == null) desc = "";
		this.description = desc.trim().replaceAll(a.a(""),"");
		this.image = new WFRImage(sis,db,rs.getInt(a.a("")));
		// A form is loaded only when the form column is non-null and not zero, so a zero value
		// means the item opens no form.
		if (rs.getString(a.a("")) != null && rs.getInt(a.a(""))!=0){
			String value = rs.getString(a.a(""));
			this.form = sis.getForm(value, db);
		}
	}

	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access)throws Exception{
		return access.getMenuPermission(user,this.code);
	}
	
	public WFRMenuItem(WFRSystem sys,String description, String code, WFRForm form) throws Exception{
		super(sys);
		this.code = code;
		this.description = description.replaceAll(a.a(""),"");
		this.form = form;
	}
	public WFRMenuItem(DBConnection db,String code, String text, String image, String form, WFRSystem sys) throws Exception{
		super(sys);
		this.db = db;
		this.code = code;
		String desc = text;
		if (desc == null) desc = "";
		this.description = desc.trim().replaceAll(a.a(""),"");
		// A null image value becomes image code 0; a non-numeric value makes parseInt throw.
		this.image = new WFRImage(sys,db,(image != null?Integer.parseInt(image):0));
		// form must be numeric text; "0" or null leaves the form unset.
		if (form != null && Integer.parseInt(form)!=0){
			this.form = sys.getForm(form, db);
		}
	}
	
	public WFRMenuItem(WFRSystem sys) {
		super(sys);
	}

	public WFRForm getForm(){
		return this.form;
	}

	public WFRImage getImage() {
		return this.image;
	}
}
