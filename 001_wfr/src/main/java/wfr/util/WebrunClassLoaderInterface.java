/*
 * Operations a pluggable loader must provide so that WebrunClassLoader can pass each of its
 * lookups to it.
 */
package wfr.util;

public interface WebrunClassLoaderInterface {
	public boolean classFileExists(String classname, String classFileName) throws Exception;
	public String classFolder(Class<?> classe, Boolean withPackage) throws Exception;
	public boolean classFileExists(String classname) throws Exception;
	public Class<?> forName(String classname, String basedir) throws ClassNotFoundException;
	public Class<?> forName(String classname) throws ClassNotFoundException;
}
