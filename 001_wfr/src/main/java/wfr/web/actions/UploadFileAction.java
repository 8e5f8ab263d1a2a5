/*
 * Saves a file posted in a multipart request into an upload directory and writes a response page
 * that reports the saved path, optionally calling a callback rule with it. The directory comes
 * from a request parameter, looked up in the system's upload map in security-version-1 mode, or
 * placed under WFRConfig.dir() when the parameter is empty. Commons FileUpload parses the request
 * with a progress listener kept in the session. Any failure is logged and written into the
 * response with its stack trace.
 */
package wfr.web.actions;

import java.io.File;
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
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;
import wfr.web.UploadProgressBar;

public class UploadFileAction extends Action {
	private static final long serialVersionUID = 6820977806319777371L;
	private final static String CONTENT_TYPE = "";
	private final static Logger logger = Logger.getLogger(UploadFileAction.class);
	
	@Override
	protected void beforeExecute() throws Exception {
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
	}
	
	public UploadFileAction(HttpServletRequest req, HttpServletResponse resp, ServletContext context) throws Exception {
		super(req, resp, context);
	}

	@Override
	protected void execute() throws Exception {		
		final String callback = this.getTrimParameter(a.a(""));		
		String uploadPath = this.getTrimParameter(a.a(""));
		if (this.system.isSecurityVersion1()) {			
			// In this mode the parameter is a key into the system's upload map, not a path.
			uploadPath = this.system.getHtmlUpload().get(uploadPath);
		} else if (uploadPath.length() == 0) {
			uploadPath = WFRConfig.dir() + a.a("");
		}
		final Map<String, String> parametros = new TreeMap<String, String>();
		for (final Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			final String name = (String) e.nextElement();
			// Only parameters with the expected prefix are kept, after conversion from ISO
			// encoding.
			if (name.startsWith(a.a(""))) {
				final String valorParametro = Functions.fromISOtoBASE(request.getParameter(name));
				parametros.put(name, valorParametro);
			}
		}
		response.setContentType(UploadFileAction.CONTENT_TYPE);
		WFRForm wfrForm = this.system.getForm(this.form, this.htmlInterface.getData().connection());
		try {
			String savePath = "";
			final File file = new File(uploadPath);
			// The created directory also serves as the temporary repository for items larger than
			// 1024 bytes.
			file.mkdirs();
			// verifica se a requisicao eh valida
			final boolean isMultipart = ServletFileUpload.isMultipartContent(this.request);
			if (!isMultipart) {
				throw new ServletException(a.a(""));
			}
			final DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(1024);
			factory.setRepository(file);
			final ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setFileSizeMax(Integer.MAX_VALUE);
			upload.setHeaderEncoding(Settings.CHARSET);
			final UploadProgressBar progressBar = new UploadProgressBar(this.resources);
			upload.setProgressListener(progressBar);
			// The progress bar is stored in the session under the form code before parseRequest
			// starts, so it is present there while the upload is parsed.
			this.session.setAttribute("" + this.form, progressBar);
			List fileItems = upload.parseRequest(this.request);
			progressBar.setPercent(100);
			if (fileItems != null) {
				for (final Iterator i = fileItems.iterator(); i.hasNext();) {
					final FileItem fi = (FileItem) i.next();
					String fileName = fi.getName();
					// When the name contains the separator, only the last segment is kept; a name
					// with two separators keeps only the text after the second one.
					if (fileName != null && fileName.indexOf(a.a("")) > -1) { 
						final String parts[] = fi.getName().split(a.a(""));
						fileName = parts[parts.length - 1];
					}
					if (!a.a("").equals(fi.getFieldName())) continue;
					// apenas o primeiro arquivo do campo esperado eh gravado
					final File sysDocs = new File(file, fileName);
					// Extension validation runs before the write; if it throws, nothing is saved
					// and the catch block reports the error.
					this.htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(sysDocs);
					savePath = sysDocs.getAbsolutePath();
					fi.write(sysDocs);
					break;
				}
			}
			// tipoRetorno ends up as 1 or 2: a blank value or a non-number keeps 1, and a parsed 0
			// or 3 is reset to 1.
			int tipoRetorno = 1;
			try {
				final String outputType = this.getParameter(a.a(""));
				if (outputType.trim().length() > 0) { 
					tipoRetorno = Integer.parseInt(outputType);
					if (tipoRetorno < 1 || tipoRetorno > 2)
						tipoRetorno = 1;
				}
			} catch (NumberFormatException nfe) {
			}
			if (tipoRetorno == 1) {
				this.out.println(a.a("") + JS.getPath(a.a("")) + a.a("")); 
				if(wfrForm.getRuleJSManager() != null && wfrForm.getRuleJSManager().hasJsFile()){
					this.out.println(a.a("") + JS.getPath(a.a("")) +  a.a(""));
					this.out.println(a.a("") + this.system.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
					this.out.println(a.a("") + wfrForm.getRuleJSManager().getJsName(this.htmlInterface) +  a.a(""));
				}
				
			}
			if (tipoRetorno == 1) {
				this.out.println("");
				this.out.println(a.a("")); 
			}
			this.out.println(a.a(""));
			if (!callback.equals(a.a("")) && !callback.equals("")) {
				final StringBuilder sb = new StringBuilder();
				// The first branch applies when the callback is a JavaScript rule in a reloadable
				// system, or has no rule class in a non-reloadable one. It prints the path and
				// parameters as separate lines, while the other branch packs them into one call
				// string.
				if (this.system.isReloadable() && this.system.getJSManager().isJSRule(callback) || !this.system.isReloadable() && this.system.getRuleManager().getRuleClass(callback) == null) {
					this.out.println(a.a(""));
					this.out.println(a.a("") + Functions.stringToJs(savePath) + a.a(""));
					// Values are looked up by prefix plus index, so three kept parameters are read
					// as keys ending in 0, 1 and 2; a gap in the numbering gives a null lookup.
					for (int i = 0, j = 0; i < parametros.size(); i++, j++) {
						this.out.println(a.a("") + Functions.stringToJs(parametros.get(a.a("") + j)) + a.a(""));
					}
					sb.append(a.a("")).append(this.system.getCode())
						.append(a.a("")).append(this.form)
						.append(a.a(""))
						.append(Functions.stringToJs(callback)).append(a.a(""));
				} else {
					String param = "";
					for (int i = 0, j = 0; i < parametros.size(); i++, j++) {
						param += a.a("") + Functions.stringToJs(parametros.get(a.a("") + j)) + a.a("");
					}
					sb.append(a.a("")).append(this.system.getCode())
					.append(a.a("")).append(this.form)
					.append(a.a(""))
					.append(Functions.stringToJs(callback))
					.append(a.a(""))
					.append(Functions.stringToJs(savePath))
					.append(a.a("")).append(param)
					.append(a.a("")); 
				}
				if (tipoRetorno == 1)
					this.out.println(a.a(""));
				else if (tipoRetorno == 2)
					this.out.println(a.a(""));
				// The same built string is printed twice, each time with a different prefix.
				this.out.println(a.a("") + sb);
				this.out.println(a.a("") + sb);
			} else { 
				this.out.println(a.a("") + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_SUCCESSFULL_SAVED_FILE)) + a.a(""));
			}
			this.out.println(a.a(""));
			if (tipoRetorno == 1) { 
				this.out.println(a.a("")); 
			}
			this.out.println(a.a(""));
			if (tipoRetorno == 1) {
				this.out.println(a.a(""));
				this.out.println(""); 
			}
		} catch (final Exception e) {
			// Logs the error with the user and system code before echoing it into the response.
			logger.error(this.htmlInterface.getUser(), this.system.getCode(), e);
			this.out.println(a.a("")); 
			this.out.println(a.a(""));
			e.printStackTrace(this.out);
			this.out.println(a.a(""));
			this.out.println(""); 
			this.out.println(a.a("") + Functions.stringToJs(e.getMessage()) + a.a(""));
			this.out.println(a.a("")); 
			this.out.println("");
		}
		// Reached after both the success path and the error path.
		out.close();
	}
}
