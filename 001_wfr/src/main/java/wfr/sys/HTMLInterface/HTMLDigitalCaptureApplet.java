/*
 * Runs a fingerprint capture from a web page and returns the results to that page through
 * JavaScript. init reads the locale and calls jbInit. jbInit first calls extractLib, which
 * downloads a native library archive from the code base if needed and unpacks it into directories
 * chosen by winSystemDir. It then builds a single HTMLDigitalCapture configured with a skin file
 * and error texts, runs capture, and evaluates scripts in the browser window that carry the code
 * and image data. Any failure is shown in a dialog and reported to the page by a separate script,
 * and the applet then calls destroy.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import unnamed.Decoder;

public class HTMLDigitalCaptureApplet extends Applet
{
    /**
     * Set by init; jbInit uses only its first two trimmed characters to build the skin file name.
     */
    private String locale;
    BorderLayout borderLayout1;

    private String skinfilename;
    private HTMLDigitalCapture digitalCapture;
    /**
     * Set to true by download once the saved file has been read back.
     */
    private boolean validNativeFiles;

	private static final long serialVersionUID = -5716181331803817715L;
	/**
	 * When false, getParameter(name, default) reads applet parameters instead of system
	 * properties.
	 */
	boolean isStandalone = false;
    /**
     * Guards extractLib so that a repeated jbInit on the same instance does not unpack the archive
     * again.
     */
    private boolean extracted;
    /**
     * Static cache filled on the first call to so() and shared by every instance.
     */
    private static String os = null;
    private long checksum;     

    public String[][] getParameterInfo() {

    	return null;
    }
   
    public String getParameter(String name, String defaultValue)
    {
      // In standalone mode the value comes from System.getProperty. Otherwise the applet parameter
      // is returned, or defaultValue when the parameter is absent (null).
      return (isStandalone)? System.getProperty(name, defaultValue):((getParameter(name) != null)? getParameter(name):defaultValue);
    }
  
    
    /**
     * Does nothing unless isWindows() is true. It builds a local path for the library archive from
     * a system property, downloads the archive from the applet's code base if the file is not
     * there, and unpacks it into winSystemDir() and, when present, into one more directory taken
     * from an environment variable.
     */
    public void extractLib() throws Exception
    {
    	if(HTMLDigitalCaptureApplet.isWindows())
    	{
	        new File( System.getProperty(Decoder.decode("")) 
	        			+ Decoder.decode("")).mkdirs();	    	
	    	
	    	File libFile = new File( System.getProperty(Decoder.decode("")) 
	    					+ Decoder.decode(""));
	    	
	    	System.out.print(libFile.getAbsolutePath());
	    	
	    	System.out.println(Decoder.decode("") + libFile.exists());
	    	    	
	    	// An archive left by an earlier run is reused without downloading it again.
	    	if (!libFile.exists())
	    	{
	    		URL libUrl = new URL( getCodeBase(), Decoder.decode("") );
	    		download(libUrl.toString(), libFile.getPath());
	    	}

	    	String target = "";
	    	
	    	// extract skips entries whose target file already exists, so files already in place
	    	// are never overwritten.
	    	extract(libFile, winSystemDir());	    	
	
	        // The second copy is made only when this environment-based path already exists.
	        if (exists(System.getenv(Decoder.decode("")) + 
	        			Decoder.decode(""))) 
	        {
	            target = System.getenv(Decoder.decode("")) + 
	            			Decoder.decode("");
	            
	            extract(libFile, target);
	        }
    	}
    }
    public void init()
    {
        // Must run before jbInit, because jbInit derives skinfilename from locale.
        locale = getParameter("");

        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Only resets state. Nothing is downloaded or captured until init runs.
     */
    public HTMLDigitalCaptureApplet() {
    	super();
        borderLayout1 = new BorderLayout();
        digitalCapture  = null;
        extracted = false;
        
        locale = null;
        skinfilename = null;
        checksum = 1362068470;
        validNativeFiles = false;

    }

    
    /**
     * Downloads the content of a URL into a local file.
     * @param url      The URL to load 
     * @param filePath The path to the local file that content will be store
     * @throws Exception 
     */
    private void download(String url, String filePath) throws Exception 
    {
		OutputStream  out     = null;				
		InputStream   in      = null;

		// Create a local (to this method) file object to act as the destination for this
        // download. This is a resource that should be closed
        try {
        	        		
        	out = new FileOutputStream ( new File(filePath));        		
            
        	// Get the unbuffered binary stream of data from which we will read the file's
        	// content from the web
            in = (new URL(url)).openStream();

            // Create a buffer that is to be used to temporarily hold data from the source
            byte[] buffer = new byte[32];

            // Holds the number of bytes read into the above buffer
            int bytesRead = -1;

            // Read data into the buffer and write it to the file
            while ((bytesRead = in.read(buffer)) != -1) {
               // Write data to the file
               out.write(buffer, 0, bytesRead);
            }
        }
        finally {
            // Attempt to close the stream to the file
            if (in != null) {
               in.close();
            }
            
            if (out != null){
	            out.flush();
	            out.close();             
             }
        }


        // After the streams above are closed, the file is reopened and read through a
        // CRC32-checked stream before validNativeFiles is set.
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(filePath);
            CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
            
            // The buffer is sized from available(), and read is called only once on it.
            byte[] buffer = new byte[cis.available()];
            
            cis.read(buffer);
            
            validNativeFiles = true;
           
        }
        finally
        {
        	fis.close();
        }
		
	}
  
    public String getAppletInfo()
    {
    	return Decoder.decode("");
    }
    
    /**
     * Reads a system property once and keeps only the text before the first space, so a value "Mac
     * OS X" would be cached as "Mac".
     */
    public static String so() {
		if (os == null) {
			os = System.getProperty(Decoder.decode("os.name"));
			if (os.indexOf(' ') > -1)
				os = os.substring(0, os.indexOf(' '));
		}

		return os;
	}
    

    private void jbInit() throws Exception
    {		
    	// Extraction runs outside the try below. An exception thrown here goes back to init, which
    	// prints it, and destroy is then not reached.
    	if(!extracted)
    		extractLib();
    	
    	extracted = true;    	
    	
    	JSObject window = null;
    	
    	try
    	{
    		// If the browser window cannot be obtained, the failure is ignored and window stays
    		// null. The capture still runs, but no scripts are evaluated.
    		window = JSObject.getWindow(this);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	try {
    		
    		// The capture object is built only once; later calls reuse its skin and error
    		// settings.
    		if (digitalCapture == null)
    		{
    			
    			digitalCapture = new HTMLDigitalCapture(winSystemDir());
    			
    			// Example: locale " pt_BR " trims to "pt_BR", and "pt" is placed between two
    			// decoded fragments. A locale shorter than 2 characters leaves skinfilename null.
    			if (locale != null && locale.trim().length() >= 2) 
    			{
    				String lang = locale.trim().substring(0, 2);
    			    skinfilename = Decoder.decode("") + lang + Decoder.decode("");
    			}

    			
    			digitalCapture.setSkinFileName(skinfilename);
 

    			// Each error text is read from the applet parameter named by the enum's
    			// getValue(), with a decoded default when that parameter is absent.
    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS, 
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS.getValue(), Decoder.decode("")));

    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER,
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER.getValue(), Decoder.decode("")));

    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE,
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE.getValue(), Decoder.decode("")));

    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(), Decoder.decode("")));

    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED,
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED.getValue(), Decoder.decode("")));

    			digitalCapture.addError(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
    					this.getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(), Decoder.decode("")));    			
    			
    		}
    			
    		String code = "";
    		
    		// Default wait argument passed to capture. A parameter value that is not numeric makes
    		// parseInt throw, which the generic Exception handler reports in a dialog.
    		int time = 10000;
    		
    		if(this.getParameter(Decoder.decode("")) != null)
    			time = Integer.parseInt(this.getParameter(Decoder.decode("")));
    	
    		// Mode 2 is used only when the parameter is present and equals the decoded value. A
    		// missing or different value selects mode 1.
    		if(this.getParameter(Decoder.decode("")) != null && 
    				this.getParameter(Decoder.decode("")).equals(Decoder.decode("")))
    		{
    			code = digitalCapture.capture(2, time);
    		}
    		else
    		{
    			code = digitalCapture.capture(1, time);    			
    		}
    		
    		if(window != null)
    		{    		
    			// Each result is passed through replaceAll and spliced into script source that the
    			// page evaluates, in order: code, last image, Base64 image, then a final script.
    			window.eval(Decoder.decode("") + 
    					code.replaceAll(Decoder.decode(""), Decoder.decode("")) + Decoder.decode("")); 
    			
    			window.eval(Decoder.decode("") + 
    					digitalCapture.getLastImg().replaceAll(Decoder.decode(""), Decoder.decode("")) + Decoder.decode(""));       
		    
    			// Line breaks in the Base64 text are replaced before it is embedded in the
    			// evaluated script source.
    			window.eval(Decoder.decode("") + 
    					digitalCapture.getLastImgBase64().replaceAll("\n", Decoder.decode("")) + Decoder.decode(""));
    			
    			window.eval(Decoder.decode(""));
    			
    		}

    	} catch (HTMLDigitalCapture.DigitalCaptureTimeoutException e) {
    		e.printStackTrace();
    		// A null parent centres the dialog without attaching it to the applet.
    		JOptionPane.showMessageDialog(null, e.getMessage(), Decoder.decode(""), JOptionPane.ERROR_MESSAGE);
    		
    		if(window != null)
    		{    		
    			window.eval(Decoder.decode(""));
    		}
    	} catch (HTMLDigitalCapture.DigitalCaptureCancelException e) {
    		e.printStackTrace();    		
    		JOptionPane.showMessageDialog(null, e.getMessage(), Decoder.decode(""), JOptionPane.ERROR_MESSAGE);
    		
    		if(window != null)
    		{
    			window.eval(Decoder.decode(""));
    		}    		
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		JOptionPane.showMessageDialog(null, e.getMessage(), Decoder.decode(""), JOptionPane.ERROR_MESSAGE);
    		
    		if(window != null)
    		{
    			window.eval(Decoder.decode(""));
    		}
    	}
    	catch(Error e)
    	{
    		e.printStackTrace();
    		JOptionPane.showMessageDialog(null, e.getMessage(), Decoder.decode(""), JOptionPane.ERROR_MESSAGE);
    		
    		if(window != null)
    		{
    			window.eval(Decoder.decode(""));
    		}
    	}
    	// Reached after success and after every caught failure, so one init call performs exactly
    	// one capture attempt.
    	destroy();
}   

    /**
     * Tries two environment-based directories in order and returns the first that exists.
     * Otherwise it returns a third path without checking that it exists.
     */
    public String winSystemDir()
    {
    	String dir = "";
    	
        if (exists(System.getenv(Decoder.decode("")) + 
        			Decoder.decode(""))) {
            dir = System.getenv(Decoder.decode("")) + 
        			Decoder.decode("");
        } else if (exists(System.getenv(Decoder.decode("")) + 
        		Decoder.decode(""))) {
            dir = System.getenv(Decoder.decode("")) + 
        			Decoder.decode("");
        } else {
            dir = System.getenv(Decoder.decode("")) + 
        			Decoder.decode("");
        }
    
    	return dir;
    }
    
    /**
     * Copies every file entry of the archive into dest, keeping entry names as relative paths.
     * Directories and files already present are skipped. A failure on one entry is printed and the
     * loop continues with the next entry.
     */
    private void extract(File jarFile, String dest) throws Exception
    {
    	// Open the jar file.  
    	JarFile jar = new JarFile(jarFile);   
    	// Enumerate the jar entries  
    	Enumeration entries = jar.entries();
    	// Loop over each entry  
    	while (entries.hasMoreElements())  
    	{  
    		try
    		{
    			JarEntry entry = (JarEntry)entries.nextElement();    	
    			// Skip directories  
    			if (entry.isDirectory()) continue;    	          	              
    			// Skip files that already exist at the destination  
    			File destFile = new File(dest, entry.getName());    
    			
    			if (destFile.exists()) continue;
    			
    			InputStream in = null;
    			OutputStream out = null;              
	              	try
	              	{
	              		// Get an input stream for the entry  
	              		in = new BufferedInputStream(jar.getInputStream(entry));    
	              		// Get an output stream for the destination file  
	              		out = new BufferedOutputStream(new FileOutputStream(destFile));                  
	              		byte[] buffer = new byte[2048];  
	              		int nBytes = 0;  
	              		// Read the entry from the jar file and write it to the destination file  
	              		while ( (nBytes = in.read(buffer)) > 0 ) out.write(buffer, 0, nBytes);    
	              		out.flush();              
	              	}
	              	finally
	              	{
	              		// Close the input stream  
	              		if ( in != null ) in.close();    
	              		// Close the output stream  
	              		if ( out != null ) out.close();
	              	}  
	              
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}  
    }
    
    /**
     * True only when the path exists on disk.
     */
    private boolean exists(String file)
    {
        boolean retVal = true;
        File testFile = new File(file);

        if (!testFile.exists()) {
            retVal = false;
        }

        return retVal;
    }	
    
    public static boolean isWindows()
    {
    	// Compares so() with a decoded constant, ignoring case. Because so() keeps only the first
    	// word, only that word takes part in the comparison.
    	return HTMLDigitalCaptureApplet.so().equalsIgnoreCase(Decoder.decode("")); 
    }
  
}
