/*
 * Adds or removes a tabable field on the current form, depending on an action parameter. execute
 * builds a WFRTabableField from a code request parameter and hands it to a WFRTabable bound to the
 * HTML interface, which saves or removes it against this.form. beforeExecute requires
 * authentication, turns off caching and selects the inner print writer.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.util.Logger;
import wfr.web.Action;

public class FieldTabeableAction extends Action {	
	private static final long serialVersionUID = -5152732113714450906L;

	/*
	 * Define the current class logger for this action
	 */
	private static final Logger logger = Logger.getLogger(FieldTabeableAction.class);
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}
	
	public FieldTabeableAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
	    /*
	     * Get the action to execute
	     */
		String action;
		action = this.getParameter(StringDecoder.decode(""));
		// A missing action parameter makes the request do nothing at all.
		if(action != null){
			try{
				if(action.equals("")){
					String codigo = request.getParameter(StringDecoder.decode(""));
					WFRTabableField tabableField = new WFRTabableField();
					tabableField.setCodigo(codigo);
					WFRTabable tabable = new WFRTabable(htmlInterface);
					tabable.saveTabableField(this.form, tabableField);
				} 
				
				else if(action.equals("")){
					String codigo = request.getParameter(StringDecoder.decode(""));
					WFRTabableField tabableField = new WFRTabableField();
					tabableField.setCodigo(codigo);
					WFRTabable tabable = new WFRTabable(htmlInterface);
					tabable.removeTabableField(this.form, tabableField);
				}
			} 
			catch(Exception e) {
				// The exception is logged with the current user and system code and not rethrown,
				// so the request completes normally even when the save or remove fails.
				logger.error(this.htmlInterface.getUser(), system.getCode(), e.getMessage(), e);
			}
		}
	}
}
