/*
 * Builds an SSLContext from a key store file and a trust store file, and creates TLS sockets from
 * it for Apache Commons HttpClient through SecureProtocolSocketFactory. Every createSocket
 * overload uses sslContext, so the constructor must have completed first. The constructor also
 * sets the context's socket factory as the default for HttpsURLConnectionOldImpl and sets two
 * system properties. These settings therefore affect the whole JVM, not just sockets made by this
 * factory.
 */
package wfr.util;

import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class WebrunSSLSocketFactory implements SecureProtocolSocketFactory {
	private SSLContext sslContext = null;
	static {
		// Printed once, when the class is loaded.
		System.out.println( unnamed.a.a("") );
	}
	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket closes the underlying one.
	 */
	public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}


	public Socket createSocket( String host, int port, InetAddress localhost, int nextport) throws IOException,	UnknownHostException {
		return sslContext.getSocketFactory().createSocket(host, port, localhost, nextport);
	}

	public WebrunSSLSocketFactory( String keyStoreFile, String password, String trustStoreFile, String password2 ) throws Exception {

	    // get the client private key and certificate from the key store file
	    InputStream keyStoreIn = new FileInputStream(keyStoreFile);
	    KeyStore keyStore = KeyStore.getInstance( unnamed.a.a("") );
	    // A null password loads the store without an integrity check.
	    keyStore.load( keyStoreIn, password == null ? null : password.toCharArray() );
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
	    // The same password that opened the key store must also unlock its private keys.
	    kmf.init( keyStore, password == null ? null : password.toCharArray() );
	    KeyManager[] km = kmf.getKeyManagers();

	    // get the trusted certificates from the trust store file
	    InputStream trustStoreIn = new FileInputStream(trustStoreFile);
	    KeyStore ts = KeyStore.getInstance( unnamed.a.a("") );
	    ts.load( trustStoreIn, password2 == null ? null : password2.toCharArray() );
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
	    tmf.init(ts);
	    TrustManager[] tm = tmf.getTrustManagers();
	    
	    sslContext = SSLContext.getInstance( unnamed.a.a("") );
	    // A null SecureRandom makes the context use the default source of randomness.
	    sslContext.init(km, tm, null);
	    // Changes the default factory process-wide, so other HTTPS connections use these keys and
	    // trusted certificates too.
	    HttpsURLConnectionOldImpl.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );
	    System.setProperty( unnamed.a.a("") , unnamed.a.a("")  );
	    System.setProperty( unnamed.a.a("")  , ""   );
	}

	/**
	 * A timeout of 0 uses a plain blocking connect. Otherwise the socket is created unconnected,
	 * bound locally and connected with a limit in milliseconds, e.g. 5000 fails after about five
	 * seconds with a SocketTimeoutException.
	 */
	public Socket createSocket( String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params ) throws IOException, UnknownHostException, ConnectTimeoutException {
		if (params == null) {
		    throw new IllegalArgumentException( unnamed.a.a("") );
		}
		int timeout = params.getConnectionTimeout();
		SocketFactory socketfactory = sslContext.getSocketFactory();
		if ( timeout == 0 ) {
		    return socketfactory.createSocket(host, port, localAddress, localPort);
		} else {
		    Socket socket = socketfactory.createSocket();
		    SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
		    SocketAddress remoteaddr = new InetSocketAddress(host, port);
		    socket.bind(localaddr);
		    socket.connect(remoteaddr, timeout);
		    return socket;
		}
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.sslContext.getSocketFactory().createSocket( host , port );
	}

}
