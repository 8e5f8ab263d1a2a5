/*
 * Saves an advanced field entry for the current user and form. Each advanced field name of the
 * form is paired with the request parameter whose name ends in that field's list position. The
 * resulting map is saved under a name from another parameter.
 */
package wfr.web.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.web.Action;

public class SaveAdvancedFieldAction extends Action{
	private static final long serialVersionUID = 6921267350992026222L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication=false;
		checkFormAuthorization=true;
		allowsExternalAccess=true;
		isCacheable=false;
		isInnerPrintWriter=true;
	}

	public SaveAdvancedFieldAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		Map<String, String> values=new HashMap<String, String>();
		List<String> fields=htmlInterface.getUserInfo().getAdvancedFieldNames(form);
		int i=0;
		// For example, with three field names, the parameters suffixed 0, 1 and 2 fill the map in
		// list order; a name that occurs twice keeps the later value.
		for(i=0;i<fields.size();i++){
			values.put(fields.get(i),getParameter(Texts.get("")+i));
		}
		String name=getParameter(Texts.get(""));
		htmlInterface.getUserInfo().saveAdvancedField(form, values,name);
	}

}
