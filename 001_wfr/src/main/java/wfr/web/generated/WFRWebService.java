/*
 * Remote interface for running server rules by name, with or without a String array of parameters,
 * plus a test call; each method returns a String and reports failures with RemoteException.
 */
package wfr.web.generated;

public interface WFRWebService extends java.rmi.Remote {
    public java.lang.String callRuleWithoutParams(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName) throws java.rmi.RemoteException;
    public java.lang.String test() throws java.rmi.RemoteException;
    public java.lang.String callRule(java.lang.String system_object, java.lang.String password, java.lang.String sysCode, java.lang.String ruleName, java.lang.String[] parameters) throws java.rmi.RemoteException;
}
