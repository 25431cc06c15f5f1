package es.melrelor.security;

import es.melrelor.security.messages.Messages;
import es.melrelor.security.interfaces.CertificateManager;
import es.melrelor.security.managers.VoidCertificateManager;
import es.melrelor.security.ssl.DelegatingSocketFactory;
import es.melrelor.security.ssl.SslProvider;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Clase estática para fijar el certificado a utilizar en la conexión SSL y 
 * la manera de verificarla.
 */
public final class OmieSecurity {

	private final static Logger log = Logger.getLogger(OmieSecurity.class);
	
	/**
	 * Manejador de host por defecto de la plataforma
	 */
	private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * Indica el manejador de host para la conexión SSL
	 */
	private static HostnameVerifier hostnameVerifier = defaultHostnameVerifier;
	
	/**
	 * Indica el manejador de certificado para la conexión SSL
	 */
	private static CertificateManager certificateManager = new VoidCertificateManager();
	
	/**
	 * Al iniciar la clase, inicializamos el SSL
	 */
	static {
		log.debug("Inicializando manejadores de conexion SSL");
		try {	  			
			Security.insertProviderAt(new SslProvider(), 2);
		    
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
			kmf.init(null, null);
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
	        tmf.init((KeyStore) null);
	        
	        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(), null);
			SSLSocketFactory sslFact = ctx.getSocketFactory();
			
			
			DelegatingSocketFactory.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			
		} catch (Exception e) {
			log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		} 
	}
	
	/**
	 * Constructor privado para prevenir instancias de la clase.
	 */
	private OmieSecurity() {}
	
	/**
	 * Fija el manejador de host para la conexión SSL
	 * 
	 * @param hostnameVerifier	Manejador de host
	 *
	 */
	public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		OmieSecurity.hostnameVerifier = hostnameVerifier;
	}
	
	/**
	 * Devuelve el manejador de host para la conexión SSL
	 * 
	 * @return HostnameVerifier	Manejador de host
	 *		
	 *
	 */
	public static HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}
	
	/**
	 * Fija el manejador de certificado para la conexión SSL
	 * 
	 * @param certificateManager	Manejador de certificado
	 *
	 */
	public static void setCertificateManager(CertificateManager certificateManager) {
		OmieSecurity.certificateManager = certificateManager;
	}
	
	/**
	 * Devuelve el manejador de certificado para la conexión SSL
	 * 
	 * @return certificateManager	Manejador de certificado
	 *		
	 *
	 */
	public static CertificateManager getCertificateManager() {
		return certificateManager;
	}
	
	/**
	 * 
	 * Reinicializamos el SSL a su estado por defecto
	 *
	 */
	@SuppressWarnings("unused")
	private static void resetSsl() {
		hostnameVerifier = defaultHostnameVerifier;
		certificateManager = new VoidCertificateManager();
		log.debug("Inicializando manejadores de conexion SSL");
		try {	  			
			Security.insertProviderAt(new SslProvider(), 2);
		    
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
			kmf.init(null, null);
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
	        tmf.init((KeyStore) null);
	        
	        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(), null);
			SSLSocketFactory sslFact = ctx.getSocketFactory();
			
			DelegatingSocketFactory.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			
		} catch (Exception e) {
			log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		} 
	}
	
	/**
	 * 
	 * Inicializamos el SSL por defecto
	 *
	 */
	@SuppressWarnings("unused")
	private static void installSsl() {
		log.debug("Inicializando manejadores de conexion SSL");
		try {	  			
			Security.insertProviderAt(new SslProvider(), 2);
		    
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
			kmf.init(null, null);
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
	        tmf.init((KeyStore) null);
	        
	        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(), null);
			SSLSocketFactory sslFact = ctx.getSocketFactory();
			
			DelegatingSocketFactory.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			
		} catch (Exception e) {
			log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		} 
	}
}
