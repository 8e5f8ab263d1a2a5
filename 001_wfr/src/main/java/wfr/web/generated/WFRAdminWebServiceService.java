/*
 * Service interface that yields WFRAdminWebService proxies, either at its stored address or at a
 * URL the caller gives, and exposes that address.
 */
package wfr.web.generated;

public interface WFRAdminWebServiceService extends javax.xml.rpc.Service {
    public java.lang.String getWFRAdminWebServiceAddress();

    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException;

    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
