package wfr.web.generated;

/**
 * Axis client stub of the WFRWebService port: each method calls the
 * operation of the same name on the endpoint given by the locator.
 */
public class WFRWebServiceSoapBindingStub extends org.apache.axis.client.Stub implements wfr.web.generated.WFRWebService {

    public WFRWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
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
            if (values[i] instanceof java.lang.String[])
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

    public java.lang.String callRuleWithoutParams(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName) throws java.rmi.RemoteException {
        return call("callRuleWithoutParams", new java.lang.String[] {"system_object", "password", "sysCode", "ruleName"}, system_object, password, sysCode, ruleName);
    }

    public java.lang.String test() throws java.rmi.RemoteException {
        return call("test", new java.lang.String[] {});
    }

    public java.lang.String callRule(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName, java.lang.String[] parameters) throws java.rmi.RemoteException {
        return call("callRule", new java.lang.String[] {"system_object", "password", "sysCode", "ruleName", "parameters"}, system_object, password, sysCode, ruleName, parameters);
    }

}
