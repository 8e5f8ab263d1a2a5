/*
 * Axis client service that builds WFRAdminWebServiceSoapBindingStub proxies for the admin web
 * service. It holds a changeable endpoint address and port name, and the stub factories, getPort
 * and the setters all read or replace these two fields. As a result, an address set before a stub
 * is created applies to that stub. The service exposes one port, and lookups by a non-matching
 * interface or setEndpointAddress with another port name fail with ServiceException.
 */
package wfr.web.generated;

import unnamed.a;

public class WFRAdminWebServiceServiceLocator extends org.apache.axis.client.Service implements wfr.web.generated.WFRAdminWebServiceService {

    public WFRAdminWebServiceServiceLocator() {
    }


    public WFRAdminWebServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Builds the service from a WSDL location and a service name through the Axis superclass.
     */
    public WFRAdminWebServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WFRAdminWebService
    private java.lang.String WFRAdminWebService_address = "http://localhost:8080/trunk/services/WFRAdminWebService";

    /**
     * Returns the current address, which setWFRAdminWebServiceEndpointAddress or
     * setEndpointAddress may have replaced.
     */
    public java.lang.String getWFRAdminWebServiceAddress() {
        return WFRAdminWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String WFRAdminWebServiceWSDDServiceName = "WFRAdminWebService";

    public java.lang.String getWFRAdminWebServiceWSDDServiceName() {
        return WFRAdminWebServiceWSDDServiceName;
    }

    public void setWFRAdminWebServiceWSDDServiceName(java.lang.String name) {
        WFRAdminWebServiceWSDDServiceName = name;
    }

    /**
     * Turns the stored address into a URL; a malformed one becomes a ServiceException that wraps
     * the MalformedURLException, otherwise work passes to the URL overload.
     */
    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(WFRAdminWebService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWFRAdminWebService(endpoint);
    }

    /**
     * Creates a stub bound to this service and names its port after the WSDD service name; an
     * AxisFault during creation yields null instead of an exception, so callers must check for
     * null.
     */
    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            wfr.web.generated.WFRAdminWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRAdminWebServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setWFRAdminWebServiceEndpointAddress(java.lang.String address) {
        WFRAdminWebService_address = address;
    }


    // Use to get a proxy class for WFRAdminWebService
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Only interfaces assignable to WFRAdminWebService get a stub; anything thrown while
        // building it is wrapped in ServiceException, including a bad address or a null class,
        // since isAssignableFrom throws on null.
        try {
            if (wfr.web.generated.WFRAdminWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                wfr.web.generated.WFRAdminWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRAdminWebServiceSoapBindingStub(new java.net.URL(WFRAdminWebService_address), this);
                _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface does not match; the message carries the class name.
        throw new javax.xml.rpc.ServiceException(a.a("") + (serviceEndpointInterface == null ? a.a("") : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to the lookup by interface.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The known port name uses the stored address; any other name gets a stub by interface,
        // which is then cast to an Axis Stub and given the passed QName as its port.
        if ("WFRAdminWebService".equals(inputPortName)) {
            return getWFRAdminWebService();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * A new QName is built on each call from a fixed namespace and local part.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName(a.a(""), a.a(""));
    }

    /**
     * Filled on the first getPorts call with the single port name and reused afterwards.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName(a.a(""), "WFRAdminWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the known port name is accepted; a null or any other name throws ServiceException carrying
// that name.
if ("WFRAdminWebService".equals(portName)) {
            setWFRAdminWebServiceEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(a.a("") + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used, so the namespace is ignored; a null QName fails on
        // getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
