/*
 * Writes one line into the JSP output for a script import. The line is built from the trimmed
 * version attribute and the value `JS.getPath` returns for the trimmed `src` attribute. A missing
 * or blank `src` aborts the tag with a localized `JspException`, and a null or blank version falls
 * back to the default.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

public class ImportTag extends SimpleTagSupport {
	private String src;
	private static final String DEFAULT_VERSION="JavaScript1.2";
	private String version=DEFAULT_VERSION;
	public void setVersion(String newVersion) {
		version=newVersion;
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	public String getSrc() {
		return src;
	}
	public void doTag() throws JspException, IOException {
		PageContext pCont=(PageContext)this.getJspContext();
		JspWriter out=pCont.getOut();
		
		Resources resources=Resources.getInstance((HttpServletRequest)pCont.getRequest());
		// The check runs before anything is written, so a bad `src` leaves the page output
		// untouched.
		if(src==null || src.trim().length()==0) {
			throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));
		}
		if(version==null || version.trim().length()==0) {
			version=DEFAULT_VERSION;
		}
		out.println(
			a.a("")
			+ version.trim()
			+ a.a("")
			+ JS.getPath(src.trim())
			+ a.a(""));

	}
	
	public void setSrc(String newSrc) {
		src=newSrc;
	}
}
