package com.sun.net.ssl.internal.www.protocol.https;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the old JDK class HttpsURLConnectionOldImpl (removed from the JDK):
 * hands the default socket factory on to javax.net.ssl.HttpsURLConnection.
 */
public class HttpsURLConnectionOldImpl {

	public static void setDefaultSSLSocketFactory(SSLSocketFactory sf) {
		HttpsURLConnection.setDefaultSSLSocketFactory(sf);
	}
}
