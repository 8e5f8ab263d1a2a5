package wfr.util;

/**
 * Compilador definido pelo usuario, carregado pela classe indicada em uma
 * propriedade de sistema (ver WebrunCompiler).
 */
public interface WebrunCompilerInterface {
	/**
	 * Both overloads may throw any exception, so callers must handle a failed compilation
	 * themselves.
	 */
	public void compileFile(String[] classpath, String source, String dest, String obs) throws Exception;
	public void compileFile(String[] classpath, String absoluteFilename, String destFolder) throws Exception;
}
