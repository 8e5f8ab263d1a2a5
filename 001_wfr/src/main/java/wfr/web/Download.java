/*
 * Streams a file to the HTTP response, found either from a path parameter under WFRConfig.dir() or
 * from a registered download request resolved through HTMLDownload.getRequest. For the path
 * parameter, the canonical target path is compared by prefix against the canonical application
 * directory. The request is refused with a 403 or with a localized message in the body when the
 * target falls outside the accepted areas. Download headers for name and length are set except
 * when a non-relative path ends with one of two suffixes. The file bytes are then copied in 1 KB
 * chunks.
 */
package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Permite baixar arquivos armazenados no diretório da aplicação ou referenciados
 * por uma requisição de download registrada.
 */
public class Download extends HttpServlet {

    private static final long serialVersionUID = 8948337422938815258L;
	private static Logger logger = 
		Logger.getLogger(Download.class);
    
    private static final String CONTENT_TYPE = "";
    
	public void init() throws ServletException {
    }
	
    public void destroy() {
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    	Resources resources = Resources.getInstance(request);

        String pathRelative = "";
        File downloadDir = null;
        String fileName = null;
        // Set only by the parameter branch once the prefix check passes; it later decides which
        // content-type branch runs.
        boolean relativePath = false;
        
        // Only a non-null, non-blank converted parameter takes this branch; otherwise the file
        // comes from the registered-request lookup.
        if ((pathRelative = Functions.fromISOtoBASE(request.getParameter(a.a("")))) != null
        		&& !pathRelative.trim().equals("")) {
        	
        	String userDir = WFRConfig.dir();
        	
    		downloadDir = new File(userDir + a.a("") + pathRelative);
    		fileName = downloadDir.getName();
    		
    		// Both sides are canonicalized and lower-cased before the startsWith checks, so ".."
    		// segments, symbolic links and letter case don't change the outcome.
    		String fName = downloadDir.getCanonicalPath().toLowerCase().replace(a.a(""), a.a(""));
    		String dir = new File(userDir).getCanonicalPath().toLowerCase().replace(a.a(""), a.a("")).concat(a.a(""));

    		// A target under either of these prefixes gets a 403 when the configuration value
    		// matches; otherwise it still counts as in context below.
    		boolean isPathInDeploySystemDir = (fName.startsWith(dir + a.a("")) || fName.startsWith(dir + a.a("")));
    		if (isPathInDeploySystemDir && WFRConfig.config().get(a.a(""), a.a(""))
    		.equals("")) {
    			response.sendError(HttpServletResponse.SC_FORBIDDEN);
    			return;
    		}
    		
    		boolean isPathInContext = (fName.startsWith(dir + a.a("")) 
    				|| fName.startsWith(dir + a.a("")) 
    				|| fName.startsWith(dir + a.a("")) 
    				|| isPathInDeploySystemDir);
    		
    		// Targets outside every accepted prefix get a localized message instead of an error
    		// status, and nothing is streamed.
    		if (isPathInContext) {
    			relativePath = true;
    		} else {
    			response.getWriter().write(resources.
	    				getString(ExceptionMessage.INFO_FILE_IN_DIRECTORY_NOT_PERMITTED));
    			return;
    		}
        	
        } else {
        	pathRelative = HTMLDownload.getRequest(request.getParameter(a.a("")));
        	downloadDir = new File(pathRelative);
        	fileName = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        }
        
    	if (!relativePath && (pathRelative.endsWith(a.a("")) || pathRelative.endsWith(a.a("")))) {
            response.setContentType(CONTENT_TYPE);
    	} else {
	        response.setContentType(a.a(""));
	        if (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).
	                equals("")) {
	            response.setHeader(a.a(""), a.a("") + downloadDir.getName() + a.a(""));
	        } else {
	    		if (fileName == null) {
	    			response.setHeader(a.a(""), a.a("")
	  	    			    + request.getParameter(a.a("")) + a.a(""));
	    		} else {
	    			response.setHeader(a.a(""), a.a("") 
	  	    			    + fileName + a.a(""));
	    		}
	        }  
	        
	        // File.length() gives 0 when the file does not exist.
	        response.setHeader(a.a(""), String.valueOf(downloadDir.length()));
    	}
        
        InputStream in = null;
        ServletOutputStream out = null;
        byte[] buffer = new byte[1024];
        int len = 0;

        // An IOException while opening or copying is logged and not rethrown, so the response
        // keeps whatever was already written.
        try {
            in = new FileInputStream(downloadDir);
            out = response.getOutputStream();
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException exc) {
        	logger.error("", "", exc);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
