/*
 * Renders a checkbox component as client script. designJsObject prints one script line carrying
 * position, size, tip, current value and the checked and unchecked values. innerHTML prints a
 * value update only when the component is DB-aware. The grid methods build the cell markup and
 * event command used when the checkbox sits inside a grid. Current and old show values are trimmed
 * so that padding does not break comparisons.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {

	private static final long serialVersionUID = 2769074306566322486L;
	/**
	 * Read once in the constructor from a system advanced property. When true, grid cells also get
	 * a command string carrying the grid code, component code, column and row.
	 */
	boolean executeEventsOnGrid;

	/**
	 * Current row number of the element's result set, or -1 when there is no result set or reading
	 * the row throws.
	 */
	public int getRow() {
		int row = -1;
		try {
			if(rs!=null)
				row = rs.getRow();
		} catch(Exception e){
		}
		return row;
	}
	
	public String getGridClickAndChangeCommand(HTMLElement grid, int column, int row) throws Exception {
		return getGridClickAndChangeCommand(grid, column, row, true);
	}
	
	@Override
	public void innerHTML(WFRPrintWriter out, String param) throws Exception {
		if(component.isDBAware()){
			this.out.println(a.a("")+component.getCode()+a.a("")+
					getJsShowValue()
					+a.a(""));
		}
	}
	
	/**
	 * Trimmed so that padded stored values still match VALOR_CHECK and VALOR_UNCHECK in
	 * getGridShowValue.
	 */
	@Override
	public String getShowValue(){
		return super.getShowValue().trim();
	}

	@Override
	public void designJsObject() throws Exception{
		StringBuilder strb = new StringBuilder();
		strb.append(a.a(""));
		strb.append(component.getCode());
		strb.append(a.a(""));
		strb.append(getClass().getSimpleName());
		strb.append(a.a(""));
		strb.append(component.getForm().getSystem().getCode());
		strb.append(a.a(""));
		strb.append(component.getForm().getCode());
		strb.append(a.a(""));
		strb.append(component.getCode());
		strb.append(a.a(""));
		strb.append(getX());
		strb.append(a.a(""));
		strb.append(getY());
		strb.append(a.a(""));
		strb.append(getWidth());
		strb.append(a.a(""));
		strb.append(getHeight());
		strb.append(a.a(""));
		String tip = component.getDescription();
		strb.append(Functions.stringToJs(tip));
		strb.append(a.a(""));
		strb.append(getJsShowValue());
		strb.append(a.a(""));
		strb.append(component.getProperty(ComponentProperty.VALOR_CHECK));
		strb.append(a.a(""));
		strb.append(component.getProperty(ComponentProperty.VALOR_UNCHECK));
		strb.append(a.a(""));
		strb.append(a.a(""));
		this.out.println(strb);
	}
	
	public HTMLCheckbox(HTMLInterface htmlInterface, WFRData data, WFRSystem system, WFRComponent component, ResultSet rsSelf, PrintWriter out) throws Exception{
		super(htmlInterface, data, system, component, rsSelf, out);
		this.executeEventsOnGrid = Functions.stringToBoolean(system.getAdvancedProperty(a.a(""),""));
	}
	
	/**
	 * Gathers the events of two actions while rule type 1 is set, then restores the default rule
	 * type before building the grid command, so the temporary setting does not affect later action
	 * lookups.
	 */
	public String getGridClickAndChangeCommand(HTMLElement grid, int column, int row, boolean addChangeCommand) throws Exception {
		action.setExecuteRuleType(1);
		ArrayList evtList = new ArrayList<>();
		evtList.addAll(action.getAction(a.a("")));
		evtList.addAll(action.getAction(a.a("")));
		evtList.trimToSize();
		action.setExecuteRuleTypeAsDefault();
		return getGridCommand(grid, evtList, column, row, addChangeCommand);
	}
	
	@Override
	public String getGridShowValue(HTMLElement grid, int column, int row){
		// Three-state cell value: 1 when the trimmed show value equals VALOR_CHECK ignoring case,
		// 0 when it equals VALOR_UNCHECK, 2 otherwise. For example, with check "S" and uncheck
		// "N", a value "s" gives 1 and "X" gives 2. The check test runs first, so it wins if both
		// stored values match.
		int value = 2;
		if(component.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(this.getShowValue()))
			value = 1;
		else if(component.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(this.getShowValue()))
			value = 0;
		String commands = "";
		if(this.executeEventsOnGrid)
			commands = a.a("")+grid.getComponent().getCode()+a.a("")+component.getCode()+a.a("")+column+a.a("")+row+a.a("");
		String s = a.a("")+grid.getComponent().getCode()+a.a("")+value+a.a("")+a.a("")+Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_CHECK))+a.a("")+a.a("")+Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_UNCHECK))+a.a("")+component.getCode()+a.a("")+getRow()+a.a("")+getGridJSONProperties()+commands+a.a("");
		return s;
	}
	
	@Override
	public String getOldShowValue() {
		return super.getOldShowValue().trim();
	}
	
}
