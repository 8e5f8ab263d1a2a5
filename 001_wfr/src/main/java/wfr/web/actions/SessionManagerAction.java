/*
 * Reads, sets or removes a session attribute named by a request parameter, either in the caller's
 * HTTP session or, when a boolean flag asks, in the global session through WFRRule. Each branch
 * captures the value held before the call, and that value is printed escaped for JavaScript, or a
 * fixed reply when null. Systems on security version 1 refuse the whole action.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.util.Functions;
import wfr.web.Action;

public class SessionManagerAction extends Action{
	private static final long serialVersionUID = 3003960214254188879L;
	
	@Override
	protected void beforeExecute() throws Exception {
		// searchURLMethodType runs before isGetMethod is consulted; only GET requests switch to
		// the inner writer and disable caching.
		searchURLMethodType();
		if(isGetMethod()){
			isInnerPrintWriter=true;
			isCacheable=false;
		}
		requiresAuthentication=false;
		allowsExternalAccess=true;
		checkFormAuthorization=true;
	}
	
	public SessionManagerAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}
	
	@Override
	protected void execute() throws Exception {
		if(system.isSecurityVersion1()) throw new WFRException(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED);
		Variant name=VariantPool.get(request.getParameter(Texts.get("")));
		Variant value=VariantPool.get(request.getParameter(Texts.get("")));
		boolean globalSession=getBooleanParameter(Texts.get(""));
		String action=getTrimParameter(Texts.get(""));
		Object obj=null;
		// An action value that matches none of the three texts leaves obj null, so the null reply
		// is printed.
		if(Texts.get("").equals(action)) {
			if(globalSession) obj=WFRRule.setGlobalSessionAttribute(name,value);
			else{
				// The old value is read before it is overwritten, so the reply reports the
				// previous value, not the new one.
				obj=request.getSession().getAttribute(name.getString());
				request.getSession().setAttribute(name.getString(),value.getObject());
			}
		}else if(Texts.get("").equals(action)){
			if(globalSession) obj=WFRRule.getGlobalSessionAttribute(name);
			else obj=request.getSession().getAttribute(name.getString());
		}else if(Texts.get("").equals(action)){
			if(globalSession) obj=WFRRule.removeGlobalSessionAttribute(name);
			else{
				obj=request.getSession().getAttribute(name.getString());
				request.getSession().removeAttribute(name.getString());
			}
		}
		if(obj==null) out.print(Texts.get(""));
		else out.print(Texts.get("")+Functions.stringToJs(obj.toString())+Texts.get(""));
	}
}
