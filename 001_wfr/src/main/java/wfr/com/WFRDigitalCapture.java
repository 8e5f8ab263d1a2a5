package wfr.com;

import java.io.Serializable;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDigitalCapture implements Serializable {

private static final long serialVersionUID = -8926334146214558820L;

private String            url;

private static Logger     logger           = Logger.getLogger(WFRDigitalCapture.class);

/**
 * @param ip
 * @param port
 */
public WFRDigitalCapture(String ip, int port) {
    this.url = a.a("") + ip + "" + port + a.a("");
}

private String getServer(String initFile) {
    String content = "";
    try {
        content = Functions.getURLContent(this.url + initFile);
    } catch (Exception e) {
        logger.debug("", "", e);
    }
    return content;
}

/**
 * performs a query against product database
 * @param prodId - product identifier (aka bar code ID)
 * @return -2 for no answer, otherwise the value
 */
public int query(String prodId) {
    String ret = this.getServer(a.a("") + prodId);
    if (ret.trim().length() == 0)
        return -2;
    return Integer.parseInt(ret);
}

/**
 * adds unit to the product database for the future queries
 * @param prodId - product identifier (aka bar code ID)
 * @return -1 for error
 */
public int add(String prodId) {
    String ret = this.getServer(a.a("") + prodId);
    if (ret.trim().length() == 0)
        return -1;
    return Integer.parseInt(ret);
}

}
