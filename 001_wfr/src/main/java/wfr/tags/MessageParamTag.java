/*
 * Supplies one parameter to the enclosing `MessageTag`. It takes the value attribute or its body
 * text, optionally replaces it with the localized string it names, and optionally escapes it with
 * `Functions.stringToJs`. It then appends the result to the ancestor's list, so parameters appear
 * in the order these tags run.
 */
package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;

public class MessageParamTag extends SimpleTagSupport {
	private String value;
	private boolean useProperties;
	public void setUseProperties(boolean useProperties) {
		this.useProperties=useProperties;
	}
	public boolean getUseProperties() {
		return useProperties;
	}
	private boolean js=false;
	/**
	 * @param js the js to set
	 */
	public void setJs(boolean js) {
		this.js = js;
	}
	public MessageParamTag() {
		super();
		useProperties=false;
	}

	public void setValue(String value) {
		this.value=value;
	}

	public String getValue() {
		return value;
	}

	public void doTag() throws JspException, IOException {
		PageContext pCont=(PageContext)this.getJspContext();
		Resources resources=Resources.getInstance((HttpServletRequest)pCont.getRequest());
		// Must sit inside a `MessageTag` at any depth; otherwise a localized `JspException` is
		// raised and nothing is added.
		MessageTag messageTag=(MessageTag)findAncestorWithClass(this,MessageTag.class);
		if(messageTag==null) {
			throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));
		}
		
		// a non-blank body overrides the value attribute
		String v=value;
		if( getJspBody()!=null) {
			Writer wr=new StringWriter();
			getJspBody().invoke(wr);
			if(wr.toString().trim().length()>0) {
				v=wr.toString().trim();
			}
		}
		// Lookup comes before escaping: the raw value is the resource key, and the looked-up text
		// is what gets escaped.
		if(useProperties) {
			v=resources.getString(v);
		}
		if(js) {
			v=Functions.stringToJs(v);
		}
		messageTag.addList(v);
		
	}
	/**
	 * @return the js
	 */
	public boolean getJs() {
		return js;
	}
}
