/*
 * Receives a file for a form field and reports the outcome to the browser as a script block.
 * execute picks one of three paths by a mode parameter: a multipart upload stored under the
 * servlet context directory, a clearing path that passes a null file to updateFile, or a Base64
 * payload passed to updateDigital. After a stored upload, the file's absolute path and its MD5 are
 * written back with the field name and a success flag. Any exception instead writes the stack
 * trace and the escaped message into the response. beforeExecute requires form authorization and
 * allows external access.
 */
package wfr.web.actions;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

import wfr.util.Functions;
import wfr.web.Action;

public class FileUploadAction extends Action {			
	private static final long serialVersionUID = -8227471945131027502L;

	public FileUploadAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	@Override
	protected void execute() throws Exception {	
		String componentCode = this.getParameter(StringDecoder.decode(""));
		String fieldName = this.getParameter(StringDecoder.decode(""));
		String mode = this.getParameter(StringDecoder.decode(""));
		
		// An empty mode is replaced by a default mode, so the branch chain below still picks a
		// path.
		if (mode.length() == 0) mode = StringDecoder.decode("");
		
		String path = "";
		boolean success = true;
		
		try {
			// Both modes tested here take the multipart path, but only the one checked again below
			// also updates the field through updateFile.
			if (mode.equals(StringDecoder.decode("")) || mode.equals(StringDecoder.decode(""))) {
				/*
				 * Make sure the upload directory exists
				 */
				File uploadDir = new File(this.getServletContext().getRealPath("") + StringDecoder.decode(""));
				uploadDir.mkdirs();
				
				// With Integer.MAX_VALUE as the size limit, MultipartRequest sets no practical cap
				// of its own on the upload.
				MultipartRequest multi = new MultipartRequest(this.request,
						this.getServletContext().getRealPath("") + StringDecoder.decode(""), Integer.MAX_VALUE);
				
				/*
				 * Take the first uploaded file
				 */
				Enumeration files = multi.getFileNames();
				File file = null;
				
				// Only the first file name is used. With no file, file stays null and is still
				// passed to the extension check.
				if (files.hasMoreElements()) {
					String name = (String) files.nextElement();
					file = multi.getFile(name);
				}
				
				/*
				 * Violation of the security properties maybe ...
				 */
				this.htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(file);
				
				if (mode.equals(StringDecoder.decode(""))) {
					this.htmlInterface.updateFile(componentCode, fieldName, file, out, request, response); 
				}
				 				 					
				if (file != null){
					path = file.getAbsolutePath();
				}
			} 
			else if (mode.equalsIgnoreCase(StringDecoder.decode(""))) {
				this.htmlInterface.updateFile(componentCode, fieldName, null, out, request, response);
				// This path reports success as false, and path stays empty, so no MD5 is computed.
				success = false;
			} 
			else {
				// One pattern in the payload parameter is replaced by newlines before Base64
				// decoding. embedAttachment is true only when the flag parameter equals the
				// literal compared against it.
				byte[] buf = Base64Decoder.decodeToBytes(request.getParameter(StringDecoder.decode("")).replaceAll(StringDecoder.decode(""),"\n"));
				String fileName = request.getParameter(StringDecoder.decode(""));
				boolean embedAttachment = "".equals(request.getParameter(StringDecoder.decode("")));
				this.htmlInterface.updateDigital(componentCode, fieldName, buf, fileName, embedAttachment, out, request, response);
			}
			
			String MD5 = "";
			
			// The MD5 is computed only when a file was stored and still exists on disk, which
			// happens only on the multipart path with a file present.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				MD5 = Functions.MD5AsString(Functions.getBytesFromFile(path));
			}
			
			out.println("");
			out.println(StringDecoder.decode(""));

			out.println(StringDecoder.decode("") + fieldName + StringDecoder.decode("") + success + 
							StringDecoder.decode("") + Functions.stringToJs(path) + StringDecoder.decode("") + MD5 + 
								StringDecoder.decode(""));
			
			out.println(StringDecoder.decode(""));
			out.println(StringDecoder.decode(""));			
			out.println("");			
		} 
		catch (Exception e) {
			// On failure, the stack trace and the JavaScript-escaped message go into the response,
			// so the client receives the error in place of the result line.
			out.println(StringDecoder.decode(""));
			out.println(StringDecoder.decode(""));
			e.printStackTrace(out);
			out.println(StringDecoder.decode(""));
			out.println("");			
			out.println(StringDecoder.decode(""));
			
			out.println(StringDecoder.decode("") + Functions.stringToJs(e.getMessage())
					+ StringDecoder.decode(""));

			out.println(StringDecoder.decode(""));
			out.println("");		
		}
		
		// The writer is closed after both the success and the failure output, because the catch
		// block does not rethrow.
		this.out.close();
	}

	@Override
	protected void beforeExecute() throws Exception {
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}	
}
