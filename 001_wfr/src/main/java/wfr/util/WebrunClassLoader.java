/*
 * Sends class lookups and class-file checks to a WebrunClassLoaderInterface when one is
 * configured, and otherwise to built-in fallbacks based on Class.forName and the class folder.
 * Each public method except setClassLoader first calls init. init reads a system property once
 * and, if that property names a class, creates an instance through its no-arg constructor.
 * setClassLoader replaces the delegate at any time. If it is called before the first init and the
 * property is set, init later overwrites it.
 */
package wfr.util;

import java.io.File;
import java.net.URLDecoder;

/**
 * Este classloader pode ser definido pela classe/jar indicada em uma propriedade de sistema.
 * Caso não exista definicao de classloader e este for procurar por uma classe ele utiliza Class.forname();
 * Caso exista uma definicao ele utiliza esta classe.
 */
public class WebrunClassLoader {

	private static WebrunClassLoaderInterface definedClassLoader;
	/**
	 * Becomes true only after a successful init; a failed instantiation leaves it false, so the
	 * next call tries again.
	 */
	private static boolean initializated = false;
	
	/**
	 * Without a delegate this overload returns null instead of throwing, unlike forName(String).
	 */
	public static Class<?> forName( String classname, String basedir ) throws ClassNotFoundException {
		init();
		if ( definedClassLoader != null ) {
			return definedClassLoader.forName( classname, basedir );
		} else {
			return null;
		}
	}
	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException {
		init();
		return definedClassLoader != null;
	}
	public static void setClassLoader( WebrunClassLoaderInterface definedClassLoader2 ) {
		definedClassLoader = definedClassLoader2;
	}
	/**
	 * The fallback first looks for the file under Functions.classFolder, e.g. "a.b.C" becomes
	 * "a/b/C" plus a suffix on Unix, and then asks the system class loader.
	 */
	public static boolean classFileExists( String classname ) throws Exception {
		init();
		if ( definedClassLoader != null ) {
			return definedClassLoader.classFileExists(classname);
		} else {
			String classFileName =  classname.replace('.', File.separatorChar);
			if ( new File( Functions.classFolder() + File.separatorChar + classFileName + unnamed.a.a("") ).exists() ) {
				return true;
			} else {
				try {
					Class.forName( classname );
					return true;
				} catch (ClassNotFoundException e) {
					return false;
				}
			}
		}
	}
	
	public static Class<?> forName( String classname ) throws ClassNotFoundException {
		init();
		if ( definedClassLoader != null ) {
			return definedClassLoader.forName( classname );
		} else {
			return Class.forName( classname );
		}
	}
	
	/**
	 * The fallback takes this class's code source location, URL-decodes it and removes a pattern
	 * built from the OS separator and the class's simple name. Any exception yields an empty base.
	 * With withPackage, the package path is appended, e.g. wfr.util becomes wfr/util.
	 */
	public static String classFolder( Class<?> classe, Boolean withPackage ) throws Exception {
		init();
		if ( definedClassLoader != null ) {
			return definedClassLoader.classFolder( classe, withPackage );
		} else {
			String classesFolder = "";
			try {
				Class<?> parent = WebrunClassLoader.class;
				if ( (parent.getProtectionDomain()!=null) && (parent.getProtectionDomain().getCodeSource()!=null) ) {
					classesFolder = URLDecoder.decode(parent.getProtectionDomain().getCodeSource().getLocation().toString(), "");
					String windowsSeparator = Functions.isWindows() ? unnamed.a.a("") : "";
					classesFolder = classesFolder.replaceAll( unnamed.a.a("") + windowsSeparator + unnamed.a.a("") + windowsSeparator + unnamed.a.a("") + parent.getSimpleName() + unnamed.a.a(""), "" );
				}
			} catch ( Exception e ) {
				classesFolder = "";
			}
			if ( withPackage ) {
				return Functions.adjustPath(classesFolder + File.separatorChar + classe.getPackage().getName().replace('.', File.separatorChar));
			} else {
				return Functions.adjustPath(classesFolder);
			}
		}
	}
	
	/**
	 * The fallback checks only the file system, never Class.forName: class path, a suffix and
	 * classFileName joined.
	 */
	public static boolean classFileExists( String classname, String classFileName ) throws Exception {
		init();
		if ( definedClassLoader != null ) {
			return definedClassLoader.classFileExists(classname,classFileName);
		} else {
			String classFileName2 =  classname.replace('.', File.separatorChar);
			return new File( Functions.classFolder() + File.separatorChar + classFileName2 + unnamed.a.a("") + classFileName ).exists();
		}
	}
	private static void init() throws ClassNotFoundException {
		if ( !initializated ) {
			String system = System.getProperty( unnamed.a.a("wfr.util.WebrunClassLoaderInterface") );
			if (system!=null && ( system.length()>0 ) ) {
				try {
					definedClassLoader = (WebrunClassLoaderInterface) Class.forName(system).newInstance();
				} catch (Exception e) {
					// Any instantiation or cast failure is reported as ClassNotFoundException with
					// the original cause.
					throw new ClassNotFoundException(e.getMessage(),e);
				}
			}
			initializated = true;
		}
	}
}
