package wfr.web.generated;

/**
 * Axis client stub of the WFRAdminWebService port: each method calls the
 * operation of the same name on the endpoint given by the locator.
 */
public class WFRAdminWebServiceSoapBindingStub extends org.apache.axis.client.Stub implements wfr.web.generated.WFRAdminWebService {

    public WFRAdminWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    // Builds the Call of the operation (namespace of the service), adds the parameters and invokes it
    private java.lang.String call(java.lang.String operation, java.lang.String[] names, java.lang.Object... values) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null)
            throw new org.apache.axis.NoEndPointException();
        org.apache.axis.client.Call _call;
        try {
            _call = super._createCall();
        }
        catch (javax.xml.rpc.ServiceException e) {
            throw new org.apache.axis.AxisFault(e.getMessage(), e);
        }
        _call.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedUsername != null) _call.setUsername(super.cachedUsername);
        if (super.cachedPassword != null) _call.setPassword(super.cachedPassword);
        if (super.cachedTimeout != null) _call.setTimeout(super.cachedTimeout);
        _call.setOperationName(new javax.xml.namespace.QName(super.service.getServiceName().getNamespaceURI(), operation));
        for (int i = 0; i < names.length; i++) {
            if (values[i] instanceof java.lang.Boolean)
                _call.addParameter(names[i], org.apache.axis.Constants.XSD_BOOLEAN, boolean.class, javax.xml.rpc.ParameterMode.IN);
            else if (values[i] instanceof java.lang.String[])
                _call.addParameter(names[i], org.apache.axis.Constants.SOAP_ARRAY, java.lang.String[].class, javax.xml.rpc.ParameterMode.IN);
            else
                _call.addParameter(names[i], org.apache.axis.Constants.XSD_STRING, java.lang.String.class, javax.xml.rpc.ParameterMode.IN);
        }
        _call.setReturnType(org.apache.axis.Constants.XSD_STRING, java.lang.String.class);
        java.lang.Object _resp = _call.invoke(values);
        if (_resp instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException) _resp;
        return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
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

    public java.lang.String compileJAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean jar, boolean libs, boolean compile) throws java.rmi.RemoteException {
        return call("compileJAR", new java.lang.String[] {"username", "password", "systemName", "jar", "libs", "compile"}, username, password, systemName, jar, libs, compile);
    }

    public java.lang.String compileWAR(java.lang.String username, java.lang.String password, java.lang.String systemName, boolean files, boolean includeExtLibs, boolean compile, boolean minify, java.lang.String[] securityJars) throws java.rmi.RemoteException {
        return call("compileWAR", new java.lang.String[] {"username", "password", "systemName", "files", "includeExtLibs", "compile", "minify", "securityJars"}, username, password, systemName, files, includeExtLibs, compile, minify, securityJars);
    }

    public java.lang.String addWFRE(java.lang.String username, java.lang.String password, java.lang.String source, java.lang.String target) throws java.rmi.RemoteException {
        return call("addWFRE", new java.lang.String[] {"username", "password", "source", "target"}, username, password, source, target);
    }

}
