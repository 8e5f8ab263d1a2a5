/*
 * Service interface yielding WFRWebService proxies at the stored address or at a given URL, and
 * reporting that address.
 */
package wfr.web.generated;

public interface WFRWebServiceService extends javax.xml.rpc.Service {
    public java.lang.String getWFRWebServiceAddress();

    public wfr.web.generated.WFRWebService getWFRWebService() throws javax.xml.rpc.ServiceException;

    public wfr.web.generated.WFRWebService getWFRWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
