package wfr.web.generated;

/**
 * Base of the Axis client stubs of this package: the endpoint given by the
 * locator and the call of an operation that takes strings, string arrays and
 * booleans and answers a string.
 */
abstract class SoapBindingStub extends org.apache.axis.client.Stub {

    SoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    // Builds the Call of the operation (namespace of the service), adds the parameters and invokes it
    java.lang.String call(java.lang.String operation, java.lang.String[] names, java.lang.Object... values) throws java.rmi.RemoteException {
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

}
