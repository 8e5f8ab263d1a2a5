/*
 * Renders a button component, either as a designer JavaScript object, as a click handler on a live
 * form, or as the value of a grid cell. doFilterEvent adds a command to onClick that opens the
 * button's target form. When the button has parameters, they are parsed against the current record
 * into a filter typed for that form. Grid rendering clears onClick first and rebuilds it for each
 * cell.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLButton extends HTMLElement
{
	private static final long serialVersionUID = -7103713876894782942L;
	private boolean optmizeGridComponents ;
	
	public void doFilterEvent() throws Exception {
		// Acts only for an editable, enabled button with a positive target form code, on a record
		// that exists and is not being inserted. A non-numeric form code makes parseInt throw.
		if(!isReadOnly() && isEnabled() && component.getProperty(ComponentProperty.CODIGO_FORM).length()>0 && Integer.parseInt(component.getProperty(ComponentProperty.CODIGO_FORM)) >0 && data.hasData(rs) && !data.isInInsert(rs)) {
			WFRForm form = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM),data.connection());
			String filter = null;
	    	String parameter = null;
	    	if((parameter= component.getProperty(ComponentProperty.PARAMETROS)).length()>0){
	    		Criteria criterio = data.parseFilter(rs, parameter, request,false);
	    		criterio.updateFieldsType(form);
	    		filter = criterio.toString();
	    	}
	    	
	    	
	    	String jsCode = HTMLForm.getFormOpenCommand(form, filter);
	    	onClick.add(jsCode);
		}
	}
	
	
	public HTMLButton(HTMLInterface html,WFRData data,WFRSystem sys,WFRComponent com,ResultSet rs, PrintWriter out) throws Exception {
		super(html, data, sys, com, rs, out);
		// Read once at construction from an advanced system property; it switches grid cells to
		// the short reference form.
		optmizeGridComponents = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));

	}
	
	public String getGridShowValue(HTMLElement elem, int rowID, int colID) {
		String txt = null;
		
		String imagem = null;
		
		try {
			if(component.getProperty(ComponentProperty.IMAGEM).length() >0 &&  !component.getProperty(ComponentProperty.IMAGEM).equals("") ){
				imagem = a.a("")+sys.getCode()+a.a("")+component.getForm().getCodeStr()+a.a("")+component.getProperty(ComponentProperty.IMAGEM)+a.a("");
			}else {
				imagem = a.a("");
			}
			
			// Cleared so handlers from a previously rendered cell do not carry over into this one.
			onClick.clear();
			
			processEvents();
	    	
	    	doFilterEvent();

	    	// The optimised form carries only the grid, button, row and column codes instead of
	    	// the full click command from getGridClickCommand.
	    	if (optmizeGridComponents) {
	    		txt = a.a("")+elem.getComponent().getCode()+a.a("")+component.getCode()+a.a("")+rowID+a.a("")+colID+a.a("");
	    	} else {
		    	txt = getGridClickCommand(elem, rowID, colID);
	    	}

	    	return a.a("")+elem.getComponent().getCode()+a.a("")+txt+a.a("")+component.getCode()+a.a("")+imagem+a.a("")+getGridJSONProperties()+a.a("");
	    }catch(Exception ex) {
	    	return a.a("")+elem.getComponent().getCode()+a.a("")+imagem+a.a("")+getGridJSONProperties()+a.a("");
	    }		
	}
	
	public void innerHTML(WFRPrintWriter out, String txt) throws Exception {
		
		if(!isReadOnly() && isEnabled()) {
        	processEvents();
        	
        	doFilterEvent();
        	
        	doInnerJsEvent(a.a(""), onClick);
		}
	}
	
	/**
	 * Empty, so a button emits no z-index script here.
	 */
	protected void setZIndexJS() {
		
	}
	
	@Override
	public void setPrintWriter(PrintWriter out) {
		super.setPrintWriter(out);
	}
	
	public void designJsObject() throws Exception {
		StringBuilder js = new StringBuilder();
		js.append(a.a("")).append(component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
	  	js.append(component.getForm().getSystem().getCode()).append(a.a(""));
		js.append(component.getForm().getCode()).append(a.a(""));
		js.append(component.getCode()).append(a.a(""));
		js.append(getX()).append(a.a(""));
		js.append(getY()).append(a.a(""));
		js.append(getWidth()).append(a.a(""));
		js.append(getHeight()).append(a.a(""));
		js.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		
		if(component.getProperty(ComponentProperty.IMAGEM).length() >0 && !component.getProperty(ComponentProperty.IMAGEM).equals("")){
			js.append(a.a("")+sys.getCode()+a.a("")+component.getForm().getCodeStr()+a.a("")+component.getProperty(ComponentProperty.IMAGEM)+a.a(""));
		}else {
			js.append(a.a(""));
		}
		
		js.append(a.a(""));
		
		out.println(js);
		
		// Runs after the designer object is printed, adding the form-open command to onClick.
		doFilterEvent();
	}
}
