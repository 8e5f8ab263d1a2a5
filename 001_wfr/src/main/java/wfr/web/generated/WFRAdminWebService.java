/*
 * Remote interface for administrative operations on a server: restarting one or all systems,
 * listing systems and the version, reloading a data dictionary, building JAR and WAR packages, and
 * addWFRE. Every method takes a username and password first and returns a String, and transport or
 * server failures surface as RemoteException.
 */
package wfr.web.generated;

public interface WFRAdminWebService extends java.rmi.Remote {
    public java.lang.String restartSystem(java.lang.String username, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException;
    public java.lang.String getVersion(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException;
    public java.lang.String restartAllSystems(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException;
    public java.lang.String getSystems(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException;
    public java.lang.String reloadDataDictionary(java.lang.String username, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException;
    public java.lang.String compileJAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean jar, boolean libs, boolean compile) throws java.rmi.RemoteException;
    public java.lang.String compileWAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean files, boolean includeExtLibs, boolean compile, boolean minify, java.lang.String[] securityJars) throws java.rmi.RemoteException;
    public java.lang.String addWFRE(java.lang.String username, java.lang.String password, java.lang.String source, java.lang.String target) throws java.rmi.RemoteException;
}
