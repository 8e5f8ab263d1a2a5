/*
 * Reports the progress of an upload by looking up an UploadProgressBar in the session under a key
 * built from a progress code parameter and printing its string form. Three response headers are
 * set before any output, one of them a date header with the value 0.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.web.Action;
import wfr.web.UploadProgressBar;

/**
 * Returns the state of an upload progress bar kept in the session.
 */
public class FormProgressBarAction extends Action {
	private static final long serialVersionUID = -1638144362836737489L;

	public FormProgressBarAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		this.response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		this.response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		this.response.setDateHeader(StringDecoder.decode(""), 0);										
		
		String progressCode = this.getParameter(StringDecoder.decode(""));
		Object attribute;
		UploadProgressBar uploadProgressBar;
				
		/*
		 * No more progress bar in the session?
		 */
		if((attribute = this.session.getAttribute("" + progressCode)) == null){
			uploadProgressBar = UploadProgressBar.nullInstance();
		}
		/* 
		 * Get the progress bar from the session
		 */
		else {
			// Class.cast throws ClassCastException if the attribute under that key is not an
			// UploadProgressBar.
			uploadProgressBar = UploadProgressBar.class.cast(attribute);
		}

		// The reply is the bar's toString output, and the writer is flushed and closed right after
		// it.
		this.out.println(uploadProgressBar);
		this.out.flush();
		this.out.close();
	}
}
