/*
 * SSLSocketFactory that forwards every socket creation and cipher suite query to one factory held
 * in a static field. The field is shared by all instances, so setDefaultSSLSocketFactory must run
 * before any instance is used, and a later call redirects all existing instances at once.
 */
package es.melrelor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class DelegatingSocketFactory extends SSLSocketFactory {
	  // delegate factory
	  static private SSLSocketFactory defaultFactory;

	  static public void setDefaultSSLSocketFactory(SSLSocketFactory sslFactory){
		  defaultFactory = sslFactory;
	  }
	  
	  public DelegatingSocketFactory(){
		  
	  }
	  
	  public Socket createSocket(String host, int port) throws IOException {
	    return defaultFactory.createSocket(host, port);
	  }

	  /**
	   * Layers TLS over the already connected socket s; autoClose decides whether closing the
	   * returned socket also closes s.
	   */
	  public Socket createSocket(Socket s,
	                             String host,
	                             int port,
	                             boolean autoClose) throws IOException {
	    return defaultFactory.createSocket(s, host, port, autoClose);
	  }

	  public Socket createSocket(InetAddress address, int port) throws IOException {
	    return defaultFactory.createSocket(address, port);
	  }

	  public Socket createSocket(String host,
	                             int port,
	                             InetAddress clientAddress,
	                             int clientPort) throws IOException {
	    return defaultFactory.createSocket(host, port, clientAddress, clientPort);
	  }

	  public Socket createSocket(InetAddress address,
	                             int port,
	                             InetAddress clientAddress,
	                             int clientPort) throws IOException {
	    return defaultFactory.createSocket(address, port, clientAddress, clientPort);
	  }

	  /**
	   * Both suite lists come from the delegate, so they describe the sockets this factory hands
	   * out.
	   */
	  public String[] getDefaultCipherSuites() {
	    return defaultFactory.getDefaultCipherSuites();
	  }

	  public String[] getSupportedCipherSuites() {
	    return defaultFactory.getSupportedCipherSuites();
	  }

}
