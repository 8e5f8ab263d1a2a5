/*
 * Each method passes its operation name, parameter names and values to the shared call of
 * SoapBindingStub, which types each value by its class and returns the string answer.
 */
package wfr.web.generated;

/**
 * Axis client stub of the WFRWebService port: each method calls the
 * operation of the same name on the endpoint given by the locator.
 */
public class WFRWebServiceSoapBindingStub extends SoapBindingStub implements wfr.web.generated.WFRWebService {

    public WFRWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    public java.lang.String callRuleWithoutParams(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName) throws java.rmi.RemoteException {
        return call("callRuleWithoutParams", new java.lang.String[] {"system_object", "password", "sysCode", "ruleName"}, system_object, password, sysCode, ruleName);
    }

    public java.lang.String test() throws java.rmi.RemoteException {
        // An empty names array and no values make the Call carry no parameters at all.
        return call("test", new java.lang.String[] {});
    }

    /**
     * parameters, a String[], is declared as a SOAP array; the four strings before it go as
     * xsd:string.
     */
    public java.lang.String callRule(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName, java.lang.String[] parameters) throws java.rmi.RemoteException {
        return call("callRule", new java.lang.String[] {"system_object", "password", "sysCode", "ruleName", "parameters"}, system_object, password, sysCode, ruleName, parameters);
    }

}
