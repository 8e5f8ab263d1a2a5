/*
 * Axis client service that builds WFRWebServiceSoapBindingStub proxies for the rule web service.
 * It keeps a changeable endpoint address and port name, which the stub factories, getPort and the
 * setters read or replace. Stubs therefore pick up whatever address is stored when they are
 * created. A lookup by a non-matching interface, or setEndpointAddress with a port name other than
 * the single known one, ends in ServiceException.
 */
package wfr.web.generated;

import unnamed.a;

public class WFRWebServiceServiceLocator extends org.apache.axis.client.Service implements wfr.web.generated.WFRWebServiceService {

    public WFRWebServiceServiceLocator() {
    }


    public WFRWebServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Builds the service from a WSDL location and a service name through the Axis superclass.
     */
    public WFRWebServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WFRWebService
    private java.lang.String WFRWebService_address = "http://localhost:8080/webrun/services/WFRWebService";

    /**
     * Returns the address currently stored, which either endpoint setter may have changed.
     */
    public java.lang.String getWFRWebServiceAddress() {
        return WFRWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String WFRWebServiceWSDDServiceName = "WFRWebService";

    public java.lang.String getWFRWebServiceWSDDServiceName() {
        return WFRWebServiceWSDDServiceName;
    }

    public void setWFRWebServiceWSDDServiceName(java.lang.String name) {
        WFRWebServiceWSDDServiceName = name;
    }

    /**
     * Parses the stored address as a URL; a malformed value is wrapped in ServiceException,
     * otherwise the URL overload builds the stub.
     */
    public wfr.web.generated.WFRWebService getWFRWebService() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(WFRWebService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWFRWebService(endpoint);
    }

    /**
     * Creates a stub tied to this service and sets its port name from the WSDD service name; an
     * AxisFault during creation returns null, not an exception.
     */
    public wfr.web.generated.WFRWebService getWFRWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            wfr.web.generated.WFRWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRWebServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getWFRWebServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setWFRWebServiceEndpointAddress(java.lang.String address) {
        WFRWebService_address = address;
    }


    // Use to get a proxy class for WFRWebService
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A stub is made only for interfaces assignable to WFRWebService; any Throwable while
        // building it, such as a bad URL or a null class, is rethrown inside ServiceException.
        try {
            if (wfr.web.generated.WFRWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                wfr.web.generated.WFRWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRWebServiceSoapBindingStub(new java.net.URL(WFRWebService_address), this);
                _stub.setPortName(getWFRWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached for a non-matching interface, with the class name in the message.
        throw new javax.xml.rpc.ServiceException(a.a("") + (serviceEndpointInterface == null ? a.a("") : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, the lookup by interface decides.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The known port name goes through the stored address; another name gets a stub by
        // interface, which is cast to an Axis Stub and given the passed QName as its port.
        if ("WFRWebService".equals(inputPortName)) {
            return getWFRWebService();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * Each call creates a new QName from a fixed namespace and local part.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName(a.a(""), a.a(""));
    }

    /**
     * Created on the first getPorts call with the one port name, then reused.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName(a.a(""), "WFRWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the known port name updates the address; null or any other name throws ServiceException
// that includes the name.
if ("WFRWebService".equals(portName)) {
            setWFRWebServiceEndpointAddress(address);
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
        // Delegates using only the local part, so the namespace plays no role; a null QName fails
        // on getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
