/*
 * Accepts a multipart upload meant to hold one captured image and saves it under a folder of the
 * web application. It checks the image's extension and hands it to htmlInterface.updateFile
 * together with a temporary id and an attribute name read from the request. Only the first
 * uploaded file is kept, and any others are deleted from disk.
 */
package wfr.web.actions;

import com.oreilly.servlet.MultipartRequest;

import java.awt.Image;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class WebcamCaptureAction extends Action {

	private static final long serialVersionUID = 8186281506776859572L;
	public PrintWriter out;
	public Image img;
	
	@Override
	protected void beforeExecute() throws Exception {
		// Same access flags as other upload actions: external access allowed, form authorization
		// checked.
		allowsExternalAccess = true;
		checkFormAuthorization = true;
		outputType = 1;
	}

	public WebcamCaptureAction(HttpServletRequest req,
			HttpServletResponse res, ServletContext ctx)
			throws Exception {
		super(req,res,ctx);
	}

	@Override
	protected void execute() throws Exception {
		
    	String tempID = getParameter(a.a(""));
    	String attr = getParameter(a.a(""));
    	
    	// Make sure the upload directory exists under the context path
    	new File(getServletContext().getRealPath("")+a.a("")).mkdirs();
    	
    	MultipartRequest multi = null;
    	// MultipartRequest parses the body and saves every uploaded file into that folder while it
    	// is constructed, with the size limit set to Integer.MAX_VALUE.
    	multi = new MultipartRequest(request, getServletContext().getRealPath("")+a.a(""), Integer.MAX_VALUE);
    	
    	Enumeration<?> files = multi.getFileNames();
    	String name = null;
    	File f = null;
    	
    	if (files.hasMoreElements()){
    		// First uploaded file
    		name = (String)files.nextElement();
    		f = multi.getFile(name);
    	}
    	// Files after the first are neither used nor checked
    	while (files.hasMoreElements()) {
    		File other = multi.getFile((String)files.nextElement());
    		if (other != null) other.delete();
    	}
    	
    	// With no file in the request, f is still null here and is passed on as null to both
    	// calls.
    	htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(f);
    	htmlInterface.updateFile(tempID, attr, f, out, request, response);
    	
	}
	
}
