/*
 * Collects written strings in a buffer instead of passing them to the wrapped writer, and getSaida
 * returns the buffer trimmed. With modifyScripts on, which is the default, each string not
 * starting with one of three markers has three regex replacements applied, and println adds
 * nothing. With modifyScripts off, text is kept as written and println appends a newline.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

public class WFRPrintWriter extends PrintWriter{
	protected StringBuffer saida = new StringBuffer();
	private boolean modifyScripts = true;
	
	public String getSaida() {
		return this.saida.toString().trim();
	}
	
	public void println(){
		if (!modifyScripts) this.saida.append("\n");
	}
	
	public WFRPrintWriter(Writer out) {
		super(out, false);
	}

	public void setSaida(String saida) {
		this.saida = new StringBuffer();
		this.saida.append(saida);
	}

	public void write(String s){
		if (modifyScripts){
			if (!s.trim().startsWith(unnamed.a.a("")) 
					&& !s.trim().startsWith(unnamed.a.a("")) 
					&& !s.trim().startsWith(unnamed.a.a(""))) 
			{
				s = s.replaceAll(unnamed.a.a(""), unnamed.a.a(""));
				s = s.replaceAll(unnamed.a.a(""), unnamed.a.a(""));
				s = s.replaceAll(unnamed.a.a(""), unnamed.a.a(""));
			}
		}
		this.saida.append(s);
	}

	public WFRPrintWriter(Writer out, boolean modifyScripts) {
		super(out, false);
		this.modifyScripts = modifyScripts;
	}
}
