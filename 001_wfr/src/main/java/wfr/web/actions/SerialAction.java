/*
 * Registers the system with a client name and a registration code entered in five pieces. After
 * validation, the joined code goes to setSerial along with the request, and a short block of
 * output containing the system's code is printed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Texts;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRSystemExpired;
import wfr.web.Action;

public class SerialAction extends Action {
	private static final long serialVersionUID = 3051757564644933691L;

	public SerialAction(HttpServletRequest request,HttpServletResponse response, ServletContext app)throws Exception{
		super(request,response,app);
	}

	@Override
	protected void execute() throws Exception {
		String serial1=getParameter(Texts.get(""));
		String serial2=getParameter(Texts.get(""));
		String serial3=getParameter(Texts.get(""));
		String serial4=getParameter(Texts.get(""));
		String serial5=getParameter(Texts.get(""));
		String name=getParameter(Texts.get(""));
		// A name that is empty or only whitespace is rejected before the code length is checked.
		if(name.trim().length()==0) throw new WFRSystemExpired(ExceptionMessage.ERROR_FILL_CLIENT_NAME,name);
		// Only the combined length is checked: for example, five pieces of five characters pass,
		// and so do 20, 5, 0, 0 and 0.
		if((serial1.length()+serial2.length()+serial3.length()+serial4.length()+serial5.length())!=25) throw new WFRSystemExpired(ExceptionMessage.ERROR_INVALID_REGISTER_CODE,name);
		system.setSerial(request,name,serial1+serial2+serial3+serial4+serial5);
		out.println("");
		out.println(Texts.get(""));
		out.println(Texts.get(""));
		out.println(Texts.get("")+system.getCode()+Texts.get(""));
		out.println(Texts.get(""));
		out.println("");
	}
}
