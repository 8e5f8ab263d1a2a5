/*
 * Lets server-side rule code drive the browser by writing script commands to a PrintWriter, and
 * gives it access to the request's session. Most UI methods follow one pattern: increaseBuffer,
 * then one or more command calls built from parent(), fixed Strings.decode fragments and the
 * arguments, then flush. Behaviour splits on whether the writer is an InnerPrintWriter; if it is,
 * padding, line brackets, includeJS output and the parent() prefix are all left out. The request
 * is the one passed in or, when none is, the thread's HTMLInterface.CURRENT_REQUEST.
 */
package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import unnamed.Strings;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

public class WFRRuleClient {
	private WFRData data;
	private WFRSystem sys;
	private PrintWriter out;
	/**
	 * Cached on the first successful lookup and never refreshed, even when setRequest later
	 * supplies another request.
	 */
	private String sessionID;
	private HttpServletRequest request;
	
	
	/**
	 * For a plain writer the command gets its own lines before and after; for an InnerPrintWriter
	 * only the wrapped line is written.
	 */
	public void command(String input) {
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		out.println(Strings.decode("") + input + Strings.decode(""));
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}
	
	/**
	 * Returns an empty string rather than null while no session can be found.
	 */
	public String getSessionID() {
		defineSessionID();
		return sessionID != null ? sessionID : "";
	}
	
	
	public void refreshComponent(String component) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode(""));
		out.flush();
	}
	
	public void openTab(String tabName) {
		increaseBuffer();
		command(parent() + Strings.decode("") + tabName + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * Any failure, such as there being no request, leaves sessionID null so a later call tries
	 * again; HttpServletRequest.getSession creates a session when none exists.
	 */
	private void defineSessionID() {
		if (sessionID == null) {
			try {
				sessionID = getRequest().getSession().getId();
			}
			catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * The text passes through Functions.stringToJs before embedding; alertMessage, showWarning and
	 * showProgressBar do the same for their messages.
	 */
	public void setTextProgressBar(String text) {
		increaseBuffer();
		command(parent() + Strings.decode("") + Functions.stringToJs(text) + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * Component names are concatenated as given, so callers must pass names valid where they land;
	 * the boolean prints as true or false.
	 */
	public void setEnabled(String component, boolean value) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + value + Strings.decode(""));
		out.flush();
	}
	
	public PrintWriter getPrintWriter() {
		return out;
	}
	
	public void setRequest(HttpServletRequest input) {
		request = input;
		defineSessionID();
	}
	
	public void setEditMode() {
		increaseBuffer();
		command(parent() + Strings.decode(""));
		out.flush();
	}
	
	public void setBGColor(String component, String color) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + color + Strings.decode(""));
		out.flush();
	}
	
	public void setColor(String component, String color) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + color + Strings.decode(""));
		out.flush();
	}
	
	public void setInsertMode() {
		increaseBuffer();
		command(parent() + Strings.decode(""));
		out.flush();
	}
	
	public void includeJS(String name) {
		// Writes nothing for a null writer or an InnerPrintWriter; the script path comes from
		// JS.getPath.
		if ((out != null) && (!(out instanceof InnerPrintWriter))) out.println(Strings.decode("") + JS.getPath(name) + Strings.decode(""));
	}
	
	/**
	 * Sends three separate commands in order: the component selection, then left, then top. A null
	 * coordinate is written as the text null.
	 */
	public void setPosition(String component, Long left, Long top) {
		increaseBuffer();
		command(Strings.decode("") + parent() + Strings.decode("") + component + Strings.decode(""));
		command(Strings.decode("") + left + Strings.decode(""));
		command(Strings.decode("") + top + Strings.decode(""));
		out.flush();
	}
	
	public void alertMessage(String message) {
		increaseBuffer();
		command(Strings.decode("") + Functions.stringToJs(message) + Strings.decode(""));
		out.flush();
	}
	
	public void openFilteredForm(WFRForm form, String filter) {
		openFilteredForm(form, filter, -1);
	}
	
	public void setNormalMode() {
		increaseBuffer();
		command(parent() + Strings.decode(""));
		out.flush();
	}
	
	public void showError(String error) {
		increaseBuffer();
		command(parent() + Functions.getInteractionErrorMessage(error));
		out.flush();
	}
	
	/**
	 * Math.round gives the nearest long with halves going up: 2.5 becomes 3 and -2.5 becomes -2.
	 */
	public void incProgressBar(double value) {
		increaseBuffer();
		command(parent() + Strings.decode("") + Math.round(value) + Strings.decode(""));
		out.flush();
	}
	
	public void setWidth(String component, Long width) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + width + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * The session ID is resolved before setPrintWriter runs; the three-argument constructor leaves
	 * this to the first getSessionID call.
	 */
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out, HttpServletRequest request) {
		this.sys = sys;
		this.data = data;
		this.request = request;
		defineSessionID();
		setPrintWriter(out);
	}
	
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out) {
		this.sys = sys;
		this.data = data;
		setPrintWriter(out);
	}
	
	/**
	 * A new Random is made on each call, and the command embeds the system code and a number from
	 * 0 to 99999 beside the escaped message; a second command follows before the flush.
	 */
	public void showProgressBar(String message) {
		increaseBuffer();
		Random random = new Random();
		command(parent() + Strings.decode("") + parent() + Strings.decode("") + sys.getCode() + Strings.decode("") + random.nextInt(100000) + Strings.decode("") + Functions.stringToJs(message) + Strings.decode(""));
		command(parent() + Strings.decode("") + parent() + Strings.decode(""));
		out.flush();
	}
	
	public void openForm(WFRForm form, int modality) {
		openFilteredForm(form, "", modality);
	}
	
	/**
	 * The array is sized exactly, so toArray fills it instead of allocating another.
	 */
	public void callJSRule(String method, WFRFormData ignored, List<Variant> parameters) {
		Variant v[] = new Variant[parameters.size()];
		callJSRule(method, ignored, parameters.toArray(v));
	}
	
	/**
	 * Checks each rule variable, then each input. When its name appears in variables, wrapped in
	 * either of two fixed fragment pairs, a line is written assigning its current value via toJS.
	 * Names and values are read from parallel arrays by the same index. The escaped variables
	 * string is written last, and unlike most senders this method does not flush.
	 */
	public void executeJavascript(String variables, WFRRule rule) {
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		
		increaseBuffer();
		out.println(Strings.decode(""));
		out.println(Strings.decode(""));
		
		for (int i = 0; i < rule.getVariableNames().length; i++) 
			if (variables.contains(Strings.decode("") + rule.getVariableNames()[i] + Strings.decode("")) || variables.contains(Strings.decode("") + rule.getVariableNames()[i] + Strings.decode("")))
				out.println(Strings.decode("") + rule.getVariableNames()[i] + Strings.decode("") + rule.getCurrentVariables()[i].toJS() + Strings.decode(""));
		
		for (int i = 0; i < rule.getInputNames().length; i++) 
			if (variables.contains(Strings.decode("") + rule.getInputNames()[i] + Strings.decode("")) || variables.contains(Strings.decode("") + rule.getInputNames()[i] + Strings.decode("")))
				out.println(Strings.decode("") + rule.getInputNames()[i] + Strings.decode("") + rule.getCurrentInputs()[i].toJS() + Strings.decode(""));
		
		out.println(Strings.decode("") + Functions.stringToJs(variables) + Strings.decode(""));
		
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}
	
	public void setVisible(String component, boolean value) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + value + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * Resolves to openFilteredForm(form, "", -1) by way of openForm(form, -1), -1 being the
	 * modality used when none is given.
	 */
	public void openForm(WFRForm form) {
		openForm(form, -1);
	}
	
	/**
	 * Returns null when there is no request; otherwise getSession may create a session just to
	 * read from it.
	 */
	public Object getAttribute(String key) {
		if (getRequest() == null) return null;
		
		return getRequest().getSession().getAttribute(key);
	}
	
	public void removeAttribute(String key) {
		if (getRequest() != null) {
			getRequest().getSession().removeAttribute(key);
		}
	}
	
	/**
	 * An explicitly set request takes precedence over the thread's current one.
	 */
	public HttpServletRequest getRequest() {
		if (request != null) return request;
		return HTMLInterface.CURRENT_REQUEST.get();
	}
	
	// Writes padding to the output before a command
	private void increaseBuffer() {
		// Writes one opening fragment, 500 repetitions of another and a closing line; an
		// InnerPrintWriter gets none of it.
		if (!(out instanceof InnerPrintWriter)) {
			out.print(Strings.decode(""));
			for (int i = 0; i < 500; i++) {
				out.print(Strings.decode(""));
			}
			out.println(Strings.decode(""));			
		}
	}
	
	public void setFocus(String component) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * Builds one call from the parent prefix, the method and the system code. Next comes the form
	 * code of ignored, or a fallback fragment when ignored or its form is null. The parameters
	 * follow as toJS values joined by a separator, or an alternative fragment when there are none.
	 * The result is sent as a single command.
	 */
	public void callJSRule(String method, WFRFormData ignored, Variant... parameters) {
		StringBuilder str = new StringBuilder();
		
		str.append(parent()).append(Strings.decode("")).append(method).append(Strings.decode(""));
		
		str.append(sys.getCode()).append(Strings.decode(""));
		
		if (ignored != null && (ignored.getForm() != null))
			str.append(ignored.getForm().getCode());
		else str.append(Strings.decode(""));
		
		if (parameters != null && parameters.length > 0) {
			str.append(Strings.decode(""));
			for (int i = 0, size = parameters.length; i < size; i++) {
				if (i > 0) str.append(Strings.decode(""));
				str.append(parameters[i].toJS());
			}
			str.append("");
		}
		else str.append(Strings.decode(""));
		
		str.append(Strings.decode(""));
		
		increaseBuffer();
		command(str.toString());
		out.flush();
	}
	
	/**
	 * Interrompe a execução da rule(Inclusive as sud-rules).
	 * @param msg String - Message with the description for the error.
	 * @throws WFRRuleStopException 
	 */
	public void stopRuleExecution(String msg) throws WFRRuleStopException{
		// Never returns normally; the exception carries ERROR_RULE_EXECUTION_FAILED with msg as
		// its detail.
		throw new WFRRuleStopException(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, msg);
	}
	
	public void setDesignMode() {
		increaseBuffer();
		command(parent() + Strings.decode(""));
		out.flush();
	}
	
	public void closeProgressBar() {
		increaseBuffer();
		command(parent() + Strings.decode(""));
		command(parent() + Strings.decode(""));
		out.flush();
	}
	
	/**
	 * Sends code exactly as given, with no escaping, and does not flush.
	 */
	public void executeJavascript(String code) {
		increaseBuffer();
		command(code);
	}
	
	public WFRData getData() {
		return data;
	}
	
	/**
	 * InnerPrintWriter output gets no prefix; every other writer gets the same fixed prefix on
	 * each command.
	 */
	public String parent() {
		return out instanceof InnerPrintWriter ? "" : Strings.decode("");
	}
	
	public void setHeight(String component, Long height) {
		increaseBuffer();
		command(parent() + Strings.decode("") + component + Strings.decode("") + height + Strings.decode(""));
		out.flush();
	}
	
	public void showWarning(String warning) {
		increaseBuffer();
		command(parent() + Strings.decode("") + Functions.stringToJs(warning) + Strings.decode(""));
		out.flush();
	}
	
	public Object getRequestAttribute(String key) {
		if (getRequest() == null) return null;
		
		return getRequest().getAttribute(key);
	}
	
	/**
	 * A null filter throws NullPointerException at toString; HTMLForm builds the open command,
	 * which is prefixed like the others.
	 */
	public void openFilteredForm(WFRForm form, String filter, int modality) {
		increaseBuffer();
		command(parent() + HTMLForm.getFormOpenCommand(form, filter.toString(), modality));
		out.flush();
	}
	
	public void showTab(String tabName, boolean value) {
		increaseBuffer();
		command(parent() + Strings.decode("") + tabName + Strings.decode("") + value + Strings.decode(""));
		out.flush();
	}
	
	public void setAttribute(String key, Object value) {
		if (getRequest() != null) {
			getRequest().getSession().setAttribute(key, value);
		}
	}
	
	/**
	 * A null writer is replaced by one over a StringWriter, so commands are collected in memory
	 * instead of failing. Two script includes are then written, which includeJS skips for an
	 * InnerPrintWriter.
	 */
	public void setPrintWriter(PrintWriter out) {
		this.out = out;
		
		if (this.out == null) {
			this.out = new PrintWriter(new StringWriter());
		}
		
		includeJS(Strings.decode(""));
		includeJS(Strings.decode(""));
	}
	
	public WFRSystem getSystem() {
		return sys;
	}
}
