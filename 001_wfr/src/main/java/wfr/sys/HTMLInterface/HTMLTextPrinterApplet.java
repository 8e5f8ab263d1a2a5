package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

import unnamed.a;

/**
 * Clase que representa un applet. Se utiliza para la impresión de textos.
 */
public class HTMLTextPrinterApplet extends Applet{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Texto a imprimir.
	 */
	private static String text = "";
	
	/**
	 * Consulta.
	 */
	private static String query = "";
	
	/**
	 * Puerto por defecto. 
	 */
	private static final String DEFAULT_PORT = "";

	/**
	 * Puerto al que está asociado el applet. 
	 */
	private static String port = "";
	
	/**
	 * Indica si se deben o no corregir los puertos.
	 */
	private static boolean fixPortName = true;

	/**
	 * Nombre del so.
	 */
	private static String SO = null;

	/**
	 * Corrige los puertos para windows.
	 * 
	 */
	protected static String fixPort(String p) {
		if (p==null) return DEFAULT_PORT;
		String upper = p.toUpperCase();
		if (upper.equals(a.a(""))||
				upper.equals(a.a(""))||
					upper.equals(a.a(""))||
						upper.equals(a.a(""))) {
			return p;
		} else {
			if (p.length()==4) {
				if (upper.substring(0,3).equals(a.a(""))) return p;
				if (upper.substring(0,3).equals(a.a(""))) return p;
			} else {
				if (p.length()>=5 && p.substring(0,5).equals(a.a("")) && p.indexOf("..") < 0) return p;
			}
		}
		return DEFAULT_PORT;
	}

	/**
	 * Verifica si el sistema operativo es o no windows.
	 * 
	 */
	public static boolean isWindows() {
		return so().equalsIgnoreCase(a.a(""));
	}

	/**
	 * Verifica si el sistema operativo es o no linux
	 * 
	 */
	public static boolean isLinux() {
		return so().equalsIgnoreCase(a.a(""));
	}
	
	/**
	 * Obtiene el nombre del sistema operativo.
	 */
	public static String so(){
		if (SO == null){
		   SO = System.getProperty(a.a(""));
		   if (SO.indexOf(' ') > -1)
			   SO = SO.substring(0,SO.indexOf(' '));
		}
		return SO;
	}
	
	/**
	 * Ejecuta una consulta a la impresora con privilegios.<br>
	 * Sincronizada.
	 */
	public synchronized Integer queryPrinter(String q, String p) {
		query = q;
		port = p;
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			public Integer run() {
				return directQuery();
			}
		});
	}

	/**
	 * Envía la consulta al puerto indicado y devuelve el primer byte leído
	 * del mismo.<br>
	 * Si la consulta falla, desplegará un mensaje de error y devolverá 0.
	 * 
	 */
	public static int directQuery() {
		if (fixPortName) port = fixPort(port);
		// Print PLain Text
		try {
			FileOutputStream printer = new FileOutputStream(port, true);
			printer.write(query.getBytes());
			printer.flush();
			printer.close();
  		    // read status
			int retStatus;
			FileInputStream readprinter = new FileInputStream(port);
			retStatus = readprinter.read();
			readprinter.close();
			return retStatus;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, a.a("")+port+
					a.a("")+query+"\n"+e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Ejecuta una impresión con privilegios.<br>
	 * Sincronizada.
	 */
	public synchronized boolean print(String t, String p) {
		text = t;
		port = p;
		return AccessController.doPrivileged(
				new PrivilegedAction<Boolean>() {
				    public Boolean run() {
				    	return directPrint();
				    }
		}).booleanValue();
	}

	/**
	 * Escribe el texto en el puerto indicado.<br>
	 * Si la impresión falla, desplegará un mensaje de error y devolverá false.
	 * 
	 */
	public static boolean directPrint() {
		if (fixPortName) port = fixPort(port);
		// Print PLain Text
		FileOutputStream printer = null;
		try {
			printer = new FileOutputStream(port, true);
			printer.write(text.getBytes());
			printer.flush();
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, a.a("")+port+
					a.a("")+text+"\n"+e.getMessage());
		} finally {
			if (printer!=null) {
				try {
					printer.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}

	public void init() {
		// do nothing
	}

	public void start() {
		String s = getParameter(a.a(""));
		fixPortName = s==null||
					!s.equalsIgnoreCase(a.a(""))&&
					!s.equalsIgnoreCase(a.a(""));
	}

	/**
	 * Devuelve información acerca del applet.
	 */
	public String getAppletInfo() {
		return a.a("");
	}

	/**
	 * Prueba el applet comprobando que el directorio de sistema contiene
	 * ficheros.
	 * 
	 */
	public boolean autoTest() {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
		    public Boolean run() {
		    	boolean ok = false;
				try {
					String winSystem = winSystemDir();
					File f = new File(winSystem);
					String[] files = f.list();
					if (files.length>0) {
						ok = true;
					}
				} catch (Exception e) {
					ok = false;
				}
				return ok;
		    }
		}).booleanValue();
	}
	
	/**
	 * Obtiene el directorio de sistema (para windows), eligiendo la primera
	 * ruta si existe y si no la alternativa. En linux devuelve una cadena vacía.
	 * 
	 */
	private String winSystemDir() {
		String winSystem = "";
		if (isWindows()) {
			if (exists(System.getenv(a.a(""))+a.a(""))) {
				winSystem = System.getenv(a.a(""))+a.a("");
			}  else {
				winSystem = System.getenv(a.a(""))+a.a("");
			}
		} else if (isLinux()) {
			winSystem = "";
		}
		return winSystem;
	}

	/**
	 * Verifica si existe un determinado fichero.
	 */
	private boolean exists(String winSystem) {
		return (new File(winSystem)).exists();
	}

	/**
	 * Diagnostica el applet.
	 * 
	 */
	public String diagnose() {
		String s = "";
		try {
			s += a.a("")+winSystemDir()+"\n";
		} catch (Exception e) {
			s += a.a("");
		}
		s += a.a("")+(autoTest()?a.a(""):a.a(""));
		return s;
	}
	
}
