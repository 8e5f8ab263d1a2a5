package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

public class HTMLTextPrinterApplet extends Applet {

	private static final long serialVersionUID = 1L;
	
	private static String text="";

	private static String query = "";

	private static String port = "";

	private static final String DEFAULT_PORT = "LPT1";

	protected static boolean fixPortName = true;


	@Override
	public void start() {
		// Captura parametros
		String fixPort = getParameter("FIXPORT");
		// Correction stays on unless FIXPORT is FALSE or DISABLED, in any case; a missing
		// parameter keeps it on.
		fixPortName = (fixPort == null  ||
				!fixPort.equalsIgnoreCase("FALSE") &&
				!fixPort.equalsIgnoreCase("DISABLED"));
	}

	private boolean exists(String dir) {
		File f = new File(dir);
		return f.exists();
	}

	// Obtem o nome do SO
	private static String SO = null;
	/**
	 * Cached first word of os.name, for example "Windows 10" becomes "Windows".
	 */
	public static String so() {
		if (SO == null) {
			SO = System.getProperty("os.name");
			// Obtem somente a primeira palavra do nome
			if (SO.indexOf(' ')> -1)
				SO = SO.substring(0, SO.indexOf(' '));
		}
		return SO;
	}
	public static boolean isWindows() { return so().equalsIgnoreCase("Windows"); }
	public static boolean isLinux() { return so().equalsIgnoreCase("Linux"); }

	private String winSystemDir() {
		String dir = "";
		if (isWindows()) {
			// An unset SystemRoot becomes the text "null" through String.valueOf. Systems other
			// than Windows or Linux get an empty string.
			if (exists((new StringBuilder(String.valueOf(System.getenv("SystemRoot")))).append("/system32").toString()))
				dir = (new StringBuilder(String.valueOf(System.getenv("SystemRoot")))).append("/system32").toString();
			else
				dir = (new StringBuilder(String.valueOf(System.getenv("SystemRoot")))).append("/system").toString();
		} else if (isLinux()) {
			dir = "/usr/lib";
		}
		return dir;
	}

    public boolean autoTest() {
    	return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
            String SystemDir;
            try {
	            SystemDir = winSystemDir();
 	            File dir = new File(SystemDir);
	            String[] children = dir.list();
	            // A non-directory makes list() return null; the resulting exception is caught and
	            // gives false.
	            if (children.length > 0)
	            	return new Boolean(true);
            } catch (Exception e) {
            }
            return new Boolean(false);
   }}).booleanValue();
    }

    public String diagnose() {
    	String r = "";
    	// Obtem o diretorio do sistema
    	try {
    		r = (new StringBuilder(String.valueOf(r))).append("System Dir: ").append(winSystemDir()).append("\n").toString();
    	} catch (Exception e) {
    		r = (new StringBuilder(String.valueOf(r))).append("System Dir: (Sem acesso ao sistema de arquivo)\n").toString();
    	}
    	// executa o autoTest()
    	r = (new StringBuilder(String.valueOf(r))).append("Auto-teste: ").append(autoTest()?"OK!":"Falha!").toString();
    	// retorna o resultado
    	return r;
    }

	/**
	 * Envia o texto para a impressora na porta especificada
	 *
	 * @param text - Texto a ser enviado para a impressora
	 */
	public synchronized boolean print(String text, String port) {
		// Inicializa variaveis
		HTMLTextPrinterApplet.text = text;
		HTMLTextPrinterApplet.port = port;
        // Runs the port write with this class's own permissions rather than those of the calling
        // code; the arguments reach the static worker through the static fields set above.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return HTMLTextPrinterApplet.directPrint();
	   }}).booleanValue();
	}

    /**
     * Accepts reserved device names, four-character LPTn or COMn names such as "com3", and /dev/
     * paths without "..". Null or anything else, such as "COM10", becomes LPT1.
     */
    protected static String fixPort(String port) {
    	if (port == null)
    		return DEFAULT_PORT;
 
    	// Caracteres reservados
    	String uPort = port.toUpperCase();
    	if (uPort.equals("CON") || uPort.equals("PRN") || uPort.equals("AUX") || uPort.equals("NUL"))
    		return port;

    	if (port.length() == 4) {
    		if (uPort.substring(0,3).equals("LPT"))
    			return port;
    		else if (uPort.substring(0,3).equals("COM"))
    			return port;
    	} else if (port.startsWith("/dev/") && port.indexOf("..") < 0)
    		return port;

    	// Caso não chegue ao sucesso, retorna LPT1
    	return DEFAULT_PORT;
    }
    
    /**
	 * Envia o texto para a impressora na porta especificada
	 */
	public static boolean directPrint() {
		// Correção do endereço da porta de impressão
		if (fixPortName) port = fixPort(port);

    	// Inicializa escrita na porta de impressão
		FileOutputStream f = null;
		try {
			// Opens in append mode, so an existing file at that path is not truncated.
			f = new FileOutputStream(port, true);
			f.write(text.getBytes());
			f.flush();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Houve o seguinte erro durante o processo de impressão:\n\tPorta: "+
					port+"\n\tTexto: "+text+"\n"+e.getMessage());
			return false;
		} finally {
			// Close errors are ignored, so the call still returns true.
			if (f != null)
				try {
					f.close();
				} catch (IOException e) {
				}
		}
		// Retorna sucesso
		return true;
	}

    /**
     * Faz uma consulta a impressora na porta especificada
     * @param query - String de consulta
     * @param port - Porta COM ou LPT do micro local
     * @return primeiro byte lido da porta, ou zero em caso de erro
     */
    public synchronized Integer queryPrinter(String query, String port) {
    	// Inicializa variaveis
    	HTMLTextPrinterApplet.query = query;
    	HTMLTextPrinterApplet.port = port;
        // Same privileged path as print, with query and port passed through the static fields.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            public Integer run() {
                return HTMLTextPrinterApplet.directQuery();
           }});
  	}
  
	public static int directQuery() {
		// Correção do endereço da porta de impressão
		if (fixPortName) port = fixPort(port);

		// Inicializa escrita na porta de impressão
  		try {
  		  FileOutputStream fo = new FileOutputStream(port, true);
  		  fo.write(query.getBytes());
		  fo.flush();
		  fo.close();
		  // The port is reopened for reading after the query is written. Only the first byte is
		  // returned, -1 at end of stream, and any exception gives 0.
		  FileInputStream f = new FileInputStream(port);
		  int r = f.read();
		  f.close();
		  return r;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Houve o seguinte erro durante a leitura da impressora:\n\tPorta: "+
					port+"\n\tQuery: "+query+"\n"+e.getMessage());
			return 0;
  	    }
	}

	@Override
	public void init() {
	}

	// Informacoes do applet
	@Override
	public String getAppletInfo() {
		return "WEBRUN : Sistema de impressão em modo texto";
	}
}
