/*
 * Receives a multipart upload of one or more files for a form, stores them in a target directory
 * and answers with script output that either reports success or hands the saved paths and
 * collected request parameters to a named rule. execute first resolves the directory and gathers
 * prefixed request parameters. It then parses the body with Commons FileUpload while a progress
 * listener kept in the session follows it, and writes each accepted file. Finally it picks the
 * output by the mode parameter and by whether the rule is a script rule or a Java rule. Failures
 * inside that stage are logged and reported in the same output, which is closed at the end.
 */
package wfr.web.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.WFRConfig;
import wfr.web.Action;
import wfr.web.UploadProgressBar;

public class UploadMultipleFilesAction extends Action {

	private static final long serialVersionUID = 6820977806319777371L;
	private static final String CONTENT_TYPE = "";
	private static final Logger logger = Logger.getLogger(UploadMultipleFilesAction.class);
	
	/**
	 * Sets the base Action's flags: external access is allowed and form authorization is checked.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		allowsExternalAccess = true;
		checkFormAuthorization = true;
	}
	
	@Override
	protected void execute() throws Exception {
		// ruleName selects what runs after the upload; an empty value, or one equal to a fixed
		// name, later leads to the plain success message instead.
		String ruleName = getTrimParameter(a.a("")),
			   dir = getTrimParameter(a.a(""));
		
		// Under security version 1 the dir parameter is only a key into the system's upload
		// directory map, so the path comes from that map; otherwise the parameter is the path
		// itself, and an empty one falls back to a folder under the configured base directory.
		if (system.isSecurityVersion1()) {
			dir = system.getHtmlUpload().get(dir);
		}
		else {
			if (dir.length() == 0) {
				dir = WFRConfig.dir()+a.a("");
			}
		}
		
		String param;
		// TreeMap keeps the collected parameters sorted by name; each value is converted with
		// Functions.fromISOtoBASE before it is stored.
		Map<String, String> params = new TreeMap<String, String>();
	
		Enumeration<String> param_names = request.getParameterNames();
		while (param_names.hasMoreElements()) {
			param = param_names.nextElement();
			if (param.startsWith(a.a(""))) {
				String value = Functions.fromISOtoBASE(request.getParameter(param));
				params.put(param, value);
			}
		}
		
		response.setContentType(CONTENT_TYPE);
		
		// The form is loaded before the try block, so a failure here is not handled by the catch
		// below.
		WFRForm wfrForm = system.getForm(form, htmlInterface.getData().connection());
		try {
						
			File dirf = null;
	        List<String> files = null;
	        
	        ServletFileUpload uploader = null;
	        DiskFileItemFactory fileFactory = new DiskFileItemFactory();
	        
	        dirf = new File(dir);
	        // mkdirs also creates missing parent folders; its result is ignored, so an existing
	        // directory does not stop the upload.
	        dirf.mkdirs();
	        
	        // Non-multipart requests are rejected before any parsing, and the exception lands in
	        // the catch block below.
	        if(!ServletFileUpload.isMultipartContent(request))
	            throw new ServletException(a.a(""));
	        
	        // Items larger than 1024 bytes are buffered as temporary files inside the target
	        // directory itself instead of in memory.
	        fileFactory.setSizeThreshold(1024);
	        fileFactory.setRepository(dirf);
	        
	        uploader = new ServletFileUpload(fileFactory);
	        // Both the per-file and the whole-request limits are set to Integer.MAX_VALUE, so
	        // neither stops uploads below roughly 2 GB.
	        uploader.setFileSizeMax(Integer.MAX_VALUE);
			uploader.setSizeMax(Integer.MAX_VALUE);
	        
			UploadProgressBar progress_bar = new UploadProgressBar(resources);
			uploader.setProgressListener(progress_bar);
			// The listener is placed in the session under the form value turned into a string,
			// where it stays visible while parsing runs.
			session.setAttribute(""+form,progress_bar);
			
	        List<FileItem> files_item = uploader.parseRequest(request);
	        // Progress is forced to 100 once parsing returns, whatever the listener last reported.
	        progress_bar.setPercent(100);
	        
	        // files stays null if parsing returns null, and a null list later skips the file-list
	        // output.
	        if (files_item != null) {
	        	files = new ArrayList<String>(files_item.size());
	        	Iterator<FileItem> i = files_item.iterator();
				while (i.hasNext()) {
		            FileItem file_item = i.next();
		            String name = file_item.getName();
		            if (name == null)
		                continue;
		            	
		            // Items without a client file name, whether null or blank, are skipped.
		            if (name.trim().length() == 0)
		                continue;
		           
		            // Keep only the last path segment of the client file name
		            if(file_item.getName().indexOf(a.a("")) > -1) {
		                String [] tmp = file_item.getName().split(a.a(""));
		                name = tmp[tmp.length - 1];
		            }
		            
		            // The form-field check comes after the name handling, so it only sees items
		            // that carried a file name.
		            if (file_item.isFormField())
	            		continue;
		            
		            // Only items whose field name matches the pattern are saved; the file goes
		            // into dirf under its last-segment name, its extension is validated before
		            // anything is written, and its absolute path is recorded just before the
		            // write.
		            if (file_item.getFieldName().matches(a.a(""))) {
			            File file = new File(dirf,name);
			            htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(file);
			            files.add(file.getAbsolutePath());
			            file_item.write(file);
		            }
		        }
	        }
			
			String mode_str = getParameter(a.a(""));
			// Mode defaults to 1, and only 1 or 2 are kept: "2" gives 2, while "3", "0" or "abc"
			// all end as 1, the last through the ignored NumberFormatException.
			int mode = 1;
			if (mode_str.trim().length() > 0) {
				try {
					mode = Integer.parseInt(mode_str);
					if (mode < 1 || mode > 2)
						mode = 1;
				}
				catch (NumberFormatException e) {}
			}
			
			// In mode 1, script includes for the form's rule file are written only when the form
			// has a rule manager that reports a script file.
			if (mode == 1 && wfrForm.getRuleJSManager() != null && wfrForm.getRuleJSManager().hasJsFile()) {
				out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
				out.println(a.a("")+system.getFlowMethodsManager().getRulesFunctionsName()+a.a(""));
				out.println(a.a("")+wfrForm.getRuleJSManager().getJsName(htmlInterface)+a.a(""));
			}
			
			// Mode 1 also writes a fixed header block; mode 2 leaves out all of these wrapper
			// lines.
			if (mode == 1) {
				out.println(a.a("")+JS.getPath(a.a(""))+a.a(""));
				out.println("");
				out.println(a.a(""));
			}
			
			out.println(a.a(""));
			
			// A rule name equal to the fixed name, or an empty one, means no rule is run; only the
			// localized saved-file message is written, escaped through stringToJs.
			if (ruleName.equals(a.a("")) || ruleName.equals("")) {
    			out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_SAVED_FILE))+a.a(""));
    		}
			else {
				StringBuilder js = new StringBuilder();
				// && binds tighter than ||, so this branch runs when the system is reloadable and
				// the rule is a script rule, or when it is not reloadable and no Java rule class
				// exists; for example, reloadable with a non-script rule falls to the Java branch.
				if (system.isReloadable() && system.getJSManager().isJSRule(ruleName) || !system.isReloadable() && system.getRuleManager().getRuleClass(ruleName) == null) {
					out.println(a.a(""));
					
					if (files != null) {
						// The saved absolute paths are joined into one string and written as an
						// escaped script literal.
						String list = Functions.listToString(files,"");
						out.println(a.a("")+Functions.stringToJs(list)+a.a(""));
					}
					int i = 0;
					// Walks indexes 0 to size-1 and looks up each value by the prefix plus the
					// index, so with three collected parameters it reads the keys built from 0, 1
					// and 2.
					while (i < params.size()) {
						out.println(a.a("")+Functions.stringToJs(params.get(a.a("")+i))+a.a(""));
						i++;
					}
					// The call text is built from the system code, the form and the escaped rule
					// name; it is printed later, after the mode-specific line.
					js.append(a.a("")).append(system.getCode()).append(a.a(""));
		        	js.append(form).append(a.a("")).append(Functions.stringToJs(ruleName)).append(a.a(""));
				}
				else { // Rule exists and is Java
					// For Java rules the parameters are joined into one argument string that
					// becomes part of the call text, instead of being printed as separate lines.
					String s_params = "";
					int i = 0;
					while (i < params.size()) {
						s_params += a.a("")+Functions.stringToJs(params.get(a.a("")+i))+a.a("");
						i++;
					}
					
					out.println(a.a(""));
					out.println(a.a(""));
					if (files != null) {
						String list = Functions.listToString(files,"");
						out.println(a.a("")+Functions.stringToJs(list)+a.a(""));
					}
					
					js.append(a.a("")).append(system.getCode()).append(a.a(""));
					js.append(form).append(a.a("")).append(Functions.stringToJs(ruleName)).append(a.a(""));
					js.append(a.a("")).append(s_params).append(a.a(""));
				}
				
				// Mode 1 and mode 2 each add a different line before the call text.
				if (mode == 1) {
					out.println(a.a(""));
				}
				else if (mode == 2) {
					out.println(a.a(""));
				}
				
				// The same call text is printed twice, each time behind a different fixed prefix.
				out.println(a.a("")+js);
				out.println(a.a("")+js);
			}
			
			out.println(a.a(""));
			
			// The closing lines are written only in mode 1, matching the header written earlier.
			if (mode == 1) {
				out.println(a.a(""));
			}
				
			out.println(a.a(""));
			
			if (mode == 1) {
				out.println(a.a(""));
				out.println("");
			}
			
		}
		catch (Exception e) {
			// On failure the error is logged with the user and the system code, then the stack
			// trace and the escaped message are written into the response, so the client receives
			// them in the same output.
			logger.error(htmlInterface.getUser(), system.getCode(), e);
			out.println(a.a(""));
			out.println(a.a(""));
			e.printStackTrace(out);
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("")+Functions.stringToJs(e.getMessage())+a.a(""));
			out.println(a.a(""));
			out.println("");
		}	
		
        // The writer is closed once the try block finishes, whether normally or through the catch.
        out.close();
	}

	/**
	 * Only forwards the request, response and context to Action.
	 */
	public UploadMultipleFilesAction(HttpServletRequest req,
			HttpServletResponse res, ServletContext ctx)
			throws Exception {
		super(req, res, ctx);
	}
	
}
