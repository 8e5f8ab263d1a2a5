/*
 * Runs external commands, either through a replaceable WebrunShellInterface or directly through
 * Runtime and ProcessBuilder. exec2 and execCommandAsList collect standard output, with each line
 * ending in "\n". exec waits for the process to end and only logs failures. Messages go through
 * the Functions class's logger.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WebrunShell {

	private static Logger logger = Logger.getLogger( Functions.class );
	private static WebrunShellInterface otherShell;


	/**
	 * Runtime.exec splits the command on whitespace, so quoted arguments containing spaces are not
	 * kept together; execCommandAsList leaves the splitting to Functions.commandToList.
	 */
	public static String exec2( String comando ) throws Exception {
		if (otherShell!=null) {
			return otherShell.exec2(comando);
		}
		String output = "";
		String linha = "";
		Process process = Runtime.getRuntime().exec( comando );
		BufferedReader in = null;
		try {
			in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
			while( ( linha = in.readLine() ) != null ) {
				output += linha + "\n";
			}
		} finally {
			if ( in != null ) {
				in.close();
			}
		}
		return output;
	}

	/**
	 * Executa um comando no shell e aguarda o seu termino, sem ler a saida.
	 */
	public static void exec( String comando ) {
		if (otherShell!=null) {
			otherShell.exec(comando);
			return;
		}
		Process process;
		try {
			process = Runtime.getRuntime().exec( comando );
			// Waits for the process to end without reading its output.
			process.waitFor();
		} catch ( Exception e ) {
			logger.error( "SYSTEM", "", e.getMessage(), e );
		}
	}


	public static void setOtherShell( WebrunShellInterface webrunShellInterface ) {
		otherShell = webrunShellInterface;		
	}


	public static String execCommandAsList(String command) throws Exception {
		if (otherShell!=null) {
			// A replacement shell handles this through exec2, the same call that exec2 uses.
			return otherShell.exec2(command);
		}
		String output = "";
		ProcessBuilder pb = new ProcessBuilder( Functions.commandToList( command ) );
		Process proc = pb.start();
		BufferedReader in = null;
		try {
			in = new BufferedReader( new InputStreamReader( proc.getInputStream() ) );
			String line=null;
			while( ( line = in.readLine() ) != null ) {
				output += line + "\n";
			}
		} finally {
			if ( in != null ) {
				in.close();
			}
		}
		return output;
	}

}
