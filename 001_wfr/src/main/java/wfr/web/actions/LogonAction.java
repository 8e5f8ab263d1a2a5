/*
 * Logs a user on through the HTML interface with a user name and password taken from trimmed
 * request parameters. When a parameter is empty, the matching request attribute is used instead. A
 * third parameter chooses between two logonSys overloads.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.util.Functions;
import wfr.web.Action;

public class LogonAction extends Action {			
	private static final long serialVersionUID = -8915519883892684182L;

	public LogonAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	@Override
	protected void execute() throws Exception {	
		String user = this.getTrimParameter(StringDecoder.decode(""));
		String pass = this.getTrimParameter(StringDecoder.decode(""));
		
		// An attribute only fills in an empty parameter, so a value sent as a parameter always
		// wins.
		if(this.request.getAttribute(StringDecoder.decode(""))!=null && user.length()==0)
			user = this.request.getAttribute(StringDecoder.decode("")).toString();
		
		if(this.request.getAttribute(StringDecoder.decode(""))!=null && pass.length()==0)
			pass = this.request.getAttribute(StringDecoder.decode("")).toString();
		
		/*
		 * An explicit false value selects the logon call with the extra flag turned off
		 */
		String ignoraExcecao = this.getTrimParameter(StringDecoder.decode(""));
		
		// An empty flag counts as not false, so the eight-argument overload is the default.
		if(ignoraExcecao.length()>0 && !Functions.stringToBoolean(ignoraExcecao))		
			this.htmlInterface.logonSys(this.out, user, pass, this.dataConnection, this.request, this.response, true, true, false);
		else 
			this.htmlInterface.logonSys(this.out, user, pass, this.dataConnection, this.request, this.response, true, true);
	}
}
