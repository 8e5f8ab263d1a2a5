/*
 * Builds menu trees for a system, either from database rows or from an XML menu file read with
 * JDOM. The database path starts at getListMenu, which turns each top-level row into a subclass
 * instance through getMenu by a one-letter type and then calls createSubMenus, which queries each
 * menu's children by its code and recurses. The XML path walks nested elements with createMenuList
 * and adds each new entry straight into its parent's subMenus list.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRMenu{
	protected WFRSystem system;
	protected String code = "";
	private   static Logger logger = Logger.getLogger(WFRMenu.class);
	/**
	 * Children in display order; getSubMenus returns this same list rather than a copy, so callers
	 * and createMenuList add into it directly.
	 */
	protected ArrayList<WFRMenu> subMenus;
	protected String description = "";
	protected boolean manager;
	protected boolean accessmode;

	public boolean getAccessMode(){
		return this.accessmode;
	}
	
	/**
	 * Loads depth-first: each child row becomes a menu whose own children are loaded before it is
	 * added, so one call reads the whole subtree.
	 */
	public void createSubMenus(DBConnection db,WFRSystem sys) throws Exception{
		ResultSet rs = null;
		WFRMenu subMenu = null;
		try{
			rs = db.getResultSet(a.a("")+this.code+a.a(""));
			while (rs.next()){
				String desc = rs.getString(a.a(""));
				if (desc == null) desc = "";
				// A row whose column matches a fixed value, ignoring case, first adds a separator
				// and is still passed to getMenu below.
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("")==0){
					WFRMenuSeparator awfrMenuSeparator = new WFRMenuSeparator(sys,rs.getString(a.a("")));
					subMenus.add(awfrMenuSeparator);
				}
				// A row with an unknown or null type gives null and adds nothing beyond any
				// separator.
				subMenu = WFRMenu.getMenu(db, rs, sys);
				if (subMenu!=null){
					subMenu.createSubMenus(db, sys);
					subMenus.add(subMenu);
				}
			}
	      subMenus.trimToSize();
		}finally{
			DBConnection.close(rs);
		}
	}
	
	public WFRMenu(){
		this.subMenus = new ArrayList<WFRMenu>();
		this.manager = false;
		this.accessmode = false;
	}
	
	public WFRMenu(WFRSystem system,String description,String code){
		this.subMenus = new ArrayList<WFRMenu>();
		this.manager = false;
		this.accessmode = false;
		this.system = system;
		this.description = description.replaceAll(a.a(""),"");
		this.code = code;
	}
	
	public WFRMenu(WFRSystem system){
		this.subMenus = new ArrayList<WFRMenu>();
		this.manager = false;
		this.accessmode = false;
		this.system = system;
	}
	
	public String getCode(){
		return this.code;
	}
	
	public WFRMenu addSubMenu(WFRMenu menu){
		this.subMenus.add(menu);
		return this;
	}
	
	public String getDescription(){
		if (this.system != null)
			return Functions.translate(this.description,(String)null,this.system.getApplicationResources());
		else
			return this.description;
    }
	
	public void clear(){
		this.subMenus.clear();
	}
	
	/**
	 * Returns 0 for null or non-numeric text, so "12" gives 12 and "abc" gives 0.
	 */
	private static int getCode(String text){
		try{
			return Integer.parseInt(text);
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Each element becomes a separator, a form item, a report or a plain item, checked in that
	 * order, and is appended to parent; then its nested elements are processed into the new menu's
	 * subMenus.
	 */
	private static void createMenuList(DBConnection con,WFRSystem sis,List<Element> subElements,List<WFRMenu> parent) throws Exception{
		for (Element e: subElements){
			WFRMenu menu = null;
			if ("".equals(e.getAttributeValue(a.a("")))){
				menu = new WFRMenuSeparator();
			}else{
				if (e.getChild(a.a(""))!=null){
					// The code attribute goes through getCode here, so a non-numeric value becomes
					// "0", while the plain-item branch keeps the attribute as written.
					menu = new WFRMenuItem(con,String.valueOf(getCode(e.getAttributeValue(a.a("")))), e.getChild("").getValue(), null, e.getChild(a.a("")).getValue(), sis);
				}else{
					if (e.getChild(a.a(""))!=null){
						menu = new WFRMenuReport(sis,getCode(e.getAttributeValue(a.a(""))),Integer.parseInt(e.getChild(a.a("")).getValue()),e.getChild("").getValue());
					}else{
						menu = new WFRMenuItem(con,e.getAttributeValue(a.a("")), e.getChild("").getValue(), null,null, sis);
					}
				}
			}
			parent.add(menu);
			createMenuList(con,sis,e.getChildren(a.a("")),menu.getSubMenus());
		}
	}
	
	private static WFRMenu getMenu(DBConnection db,ResultSet rs,WFRSystem system) throws Exception{
		char type = ' ';
		if (rs.getString(a.a("")) != null) type = rs.getString(a.a("")).charAt(0);
		switch (type){
			case 'F': return new WFRMenuItem(db,rs,system);
			case 'M': return new WFRMenuMakerReport(system,rs.getInt(a.a("")),rs.getInt(a.a("")),rs.getString(a.a("")));
			case 'R': return new WFRMenuReport(system,rs.getInt(a.a("")),rs.getInt(a.a("")),rs.getString(a.a("")));
			case 'S': return new WFRMenuItem(db,rs,system);
			default:return null;
	
		}
	}
	
	/**
	 * Top-level rows are selected by the system's real code; any exception from the query or from
	 * a submenu propagates after the result set is closed.
	 */
	public static List<WFRMenu> getListMenu(DBConnection db,WFRSystem system) throws Exception{
		ArrayList<WFRMenu> children = new ArrayList<WFRMenu>();
		WFRMenu menu = null;
		ResultSet rs = null;
		try{
			rs = db.getResultSetParameterized(a.a(""),new Object[]{system.getRealCode()});
			while (rs.next()){
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("")==0)
					continue;
				menu = getMenu(db,rs,system);
		    	if (menu!=null){
	   	    	    menu.createSubMenus(db,system);
	   	    	    children.add(menu);
		    	}	
		    }
		    children.trimToSize();
		}finally{
			 DBConnection.close(rs);
		}
		return children;
	}
	
	public static List<WFRMenu> getListMenu(DBConnection db,WFRSystem system,String fileName) throws Exception{
		ArrayList<WFRMenu> children = new ArrayList<WFRMenu>();
		File menuFile = null;
		Document menuDocument = null;
		SAXBuilder builder = null;
		List<Element> rootChildren = null;
		try{
			builder = new SAXBuilder();
			menuFile = new File(Functions.classFolder(system.getClass())+a.a(""));
			menuDocument = builder.build(menuFile);
			rootChildren = menuDocument.getRootElement().getChildren(a.a(""));
			createMenuList(db,system,rootChildren,children);
		}catch (Exception e){
			logger.error("",system.getCode(), e);
		}
		children.trimToSize();
		return children;
	}
	
	public void setAccessMode(boolean value){
		this.accessmode = value;
	}
	public void setManager(boolean value){
		this.manager = value;
	}
	public boolean getManager(){
		return this.manager;
	}

	public List<WFRMenu> getSubMenus() {
		return this.subMenus;
	}
	
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access)throws Exception{
		return access.getDefaultPermission();
	}
}
