package wfr.util;

/**
 * Este compilador pode ser definido pela classe/jar indicada em uma propriedade de sistema.
 * Caso não exista definicao de compiler, os metodos de compilacao nao fazem nada;
 * Caso exista uma definicao ele utiliza esta classe.
 */
public class WebrunCompiler {

	private static WebrunCompilerInterface definedCompiler;
	private static boolean initializated = false;
	
	public static boolean hasUserDefinedCompiler() throws Exception {
		init();
		return definedCompiler != null;
	}
	public static void compileFile( String[] classpath, String source, String dest, String obs ) throws Exception {
		init();
		if ( definedCompiler != null ) {
			definedCompiler.compileFile(classpath, source, dest, obs);
		}
	}
	public static void compileFile( String[] classpath, String absoluteFilename, String destFolder ) throws Exception {
		init();
		if ( definedCompiler != null ) {
			definedCompiler.compileFile(classpath, absoluteFilename, destFolder);
		}
	}
	
	public static void setCompiler(WebrunCompilerInterface definedCompiler2) {
		definedCompiler = definedCompiler2;
	}
	private static void init() throws Exception {
		if ( !initializated ) {
			String system = System.getProperty( unnamed.a.a("") );
			if (system!=null && ( system.length()>0 ) ) {
				definedCompiler = (WebrunCompilerInterface) Class.forName(system).newInstance();
			}
			initializated = true;
		}
	}
}
