/*
 * Each method hands the shared call of SoapBindingStub the operation name, an array of parameter
 * names and the values in the same order, and returns its string answer. The call pairs names[i]
 * with values[i] by position, so the two lists must stay aligned when a parameter is added or
 * moved. It types each parameter by the class of its value: Boolean becomes xsd:boolean, String[]
 * a SOAP array, and anything else, including a null value, xsd:string.
 */
package wfr.web.generated;

/**
 * Axis client stub of the WFRAdminWebService port: each method calls the
 * operation of the same name on the endpoint given by the locator.
 */
public class WFRAdminWebServiceSoapBindingStub extends SoapBindingStub implements wfr.web.generated.WFRAdminWebService {

    /**
     * Stores the endpoint and service in the Stub fields that call reads; a null endpoint only
     * fails later, when an operation is invoked, with NoEndPointException.
     */
    public WFRAdminWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    public java.lang.String restartSystem(java.lang.String username, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException {
        return call("restartSystem", new java.lang.String[] {"username", "password", "systemName"}, username, password, systemName);
    }

    public java.lang.String getVersion(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException {
        return call("getVersion", new java.lang.String[] {"username", "password"}, username, password);
    }

    public java.lang.String restartAllSystems(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException {
        return call("restartAllSystems", new java.lang.String[] {"username", "password"}, username, password);
    }

    public java.lang.String getSystems(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException {
        return call("getSystems", new java.lang.String[] {"username", "password"}, username, password);
    }

    public java.lang.String reloadDataDictionary(java.lang.String username, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException {
        return call("reloadDataDictionary", new java.lang.String[] {"username", "password", "systemName"}, username, password, systemName);
    }

    /**
     * jar, libs and compile are autoboxed to Boolean, so call declares them as xsd:boolean, while
     * the three leading strings go as xsd:string.
     */
    public java.lang.String compileJAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean jar, boolean libs, boolean compile) throws java.rmi.RemoteException {
        return call("compileJAR", new java.lang.String[] {"username", "password", "systemName", "jar", "libs", "compile"}, username, password, systemName, jar, libs, compile);
    }

    /**
     * securityJars is the only array parameter and is sent as a SOAP array; a null array fails the
     * instanceof test and is declared as xsd:string instead.
     */
    public java.lang.String compileWAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean files, boolean includeExtLibs, boolean compile, boolean minify, java.lang.String[] securityJars) throws java.rmi.RemoteException {
        return call("compileWAR", new java.lang.String[] {"username", "password", "systemName", "files", "includeExtLibs", "compile", "minify", "securityJars"}, username, password, systemName, files, includeExtLibs, compile, minify, securityJars);
    }

    public java.lang.String addWFRE(java.lang.String username, java.lang.String password, java.lang.String source, java.lang.String target) throws java.rmi.RemoteException {
        return call("addWFRE", new java.lang.String[] {"username", "password", "source", "target"}, username, password, source, target);
    }

}
