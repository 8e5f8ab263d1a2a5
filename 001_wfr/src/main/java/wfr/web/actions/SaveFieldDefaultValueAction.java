/*
 * Loads the action's form definition through the current data connection and stores, through
 * WFRDefaultValue, a default value taken from a request parameter.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.com.WFRDefaultValue;
import wfr.com.WFRForm;
import wfr.web.Action;

public class SaveFieldDefaultValueAction extends Action{
	private static final long serialVersionUID = -3069573140039786544L;

	@Override
	protected void beforeExecute() throws Exception {
		checkFormAuthorization=true;
		allowsExternalAccess=true;
		isCacheable=false;
		isInnerPrintWriter=true;
	}
	
	public SaveFieldDefaultValueAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		WFRForm wfrForm=htmlInterface.getSystem().getForm(form, htmlInterface.getData().connection());
		// The raw servlet parameter is read, so a missing parameter arrives as null; only this
		// value is passed on, and no field name is read here.
		String value=request.getParameter(Texts.get(""));
		new WFRDefaultValue(htmlInterface,wfrForm).setFieldDefaultValue(value);
	}
}
