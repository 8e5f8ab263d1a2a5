/*
 * Prints or stores a message identified by `key`. Nested `MessageParamTag` children run when the
 * body is invoked and fill the parameters list first. The key is then resolved through
 * `Resources`, or formatted with `Functions.formatMessage` when `useProperties` is false. Optional
 * single-quote replacement and JS escaping follow.
 */
package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;

public class MessageTag extends SimpleTagSupport {
    private String key;
    private boolean useProperties;
	private String var;
	private boolean js=false;
	/**
	 * @return the useSingleQuotes
	 */
	public boolean getUseSingleQuotes() {
		return this.useSingleQuotes;
	}
	/**
	 * @param useProperties the useProperties to set
	 */
	public void setUseProperties(boolean useProperties) {
		this.useProperties=useProperties;
	}
	/**
	 * @return the js
	 */
	public boolean getJs() {
		return js;
	}
	/**
	 * @param js the js to set
	 */
	public void setJs(boolean js) {
		this.js = js;
	}
	/**
	 * Filled only by `addList` while the body runs, and passed as the argument array in the order
	 * the parameter tags ran.
	 */
	private List<String> parameters;
	
	/**
	 * @return the var
	 */
	public String getVar() {
		return this.var;
	}
	private boolean useSingleQuotes=false;
	/**
	 * @param useSingleQuotes the useSingleQuotes to set
	 */
	public void setUseSingleQuotes(boolean useSingleQuotes) {
		this.useSingleQuotes=useSingleQuotes;
	}
	/**
	 * @param s the message parameter to add
	 */
	public void addList(String s) {
		parameters.add(s);
	}
	public MessageTag() {
		super();
		// Messages are looked up in resources unless the attribute turns that off.
		this.useProperties=true;
		parameters=new LinkedList<String>();
	}

	public void setKey(String key) {
		this.key=key;
	}

	public void setVar(String var) {
		this.var=var;
	}
	public String getKey() {
		return key;
	}

	public void doTag() throws JspException, IOException {
		PageContext pCont=(PageContext)this.getJspContext();
		JspWriter out=pCont.getOut();
		
		Resources resources=Resources.getInstance((HttpServletRequest)pCont.getRequest());
		if( getJspBody()!=null) {
			// The body is written to the page output, so any text other than parameter tags
			// appears before the message.
			getJspBody().invoke(out);
		}
		String message=null;
		if(useProperties) {
			if(parameters.size()>0) {
				message=resources.getString(key,parameters.toArray());
			}
			else {
			    message=resources.getString(key);
			}
		}
		else {
			if(parameters.size()>0) {
				message=Functions.formatMessage(key,parameters.toArray());
			}
			else {
				// With properties off and no parameters, the key itself is the message text.
				message=key;
			}
		}
		if(this.useSingleQuotes) {
			message=message.replace(a.a(""), a.a(""));
		}
		if(js) {
			message=Functions.stringToJs(message);
		}
		// Without `var` the message is printed; with `var` it is stored in page scope and nothing
		// is printed.
		if(var==null) {
			out.print(message);
		}
		else {
			pCont.setAttribute(var,message);
		}
		
	}
	public boolean getUseProperties() {
		return useProperties;
	}
}
