package wfr.util;

/**
 * Shell alternativo para a execucao de comandos (ver WebrunShell).
 */
public interface WebrunShellInterface {
	public String exec2(String comando) throws Exception;
	public void exec(String comando);
}
