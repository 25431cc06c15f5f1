/*
 * Installs a process-wide TLS client setup built from a software certificate held by a
 * SoftwareCertificateManager. setCertificateManager stores the manager, falls back to the platform
 * hostname verifier if none was set, and calls installSoftwareSsl. That method loads a key store
 * from raw bytes, a PKCS12 file or the Windows personal store, and picks the alias whose subject
 * UID equals the manager's certificate name. It then builds a TLSv1.2 context whose socket
 * factory, together with the stored verifier, becomes the default for DelegatingSocketFactory and
 * HttpsURLConnection. The verifier is only applied during installation, so setHostnameVerifier
 * must be called before setCertificateManager to take effect.
 */
package es.melrelor.security;

import es.melrelor.security.messages.Messages;
import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.managers.WindowsSoftwareCertificateManager;
import es.melrelor.security.ssl.DelegatingSocketFactory;
import es.melrelor.security.ssl.KeyStoreKeyManager;
import es.melrelor.security.ssl.SoftwareSslProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Clase estática para fijar el certificado a utilizar en la conexión SSL y 
 * la manera de verificarla.
 */
public final class OmieSecuritySoftware {

	private final static Logger log = Logger.getLogger(OmieSecuritySoftware.class);
	
	/**
	 * Manejador de host por defecto de la plataforma
	 */
	private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * Indica el manejador de host para la conexión SSL
	 */
	private static HostnameVerifier hostnameVerifier;
	
	/**
	 * Indica el manejador de certificado para la conexión SSL
	 */
	private static SoftwareCertificateManager certificateManager;
	
	
	/**
	 * Constructor privado para prevenir instancias de la clase.
	 */
	private OmieSecuritySoftware() {}
	
	/**
	 * Fija el manejador de host para la conexión SSL
	 * 
	 * @param hostnameVerifier	Manejador de host
	 *
	 */
	public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		// Only stores the verifier; the HttpsURLConnection default changes the next time
		// setCertificateManager reinstalls SSL.
		OmieSecuritySoftware.hostnameVerifier = hostnameVerifier;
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
	public static void setCertificateManager(SoftwareCertificateManager certificateManager) {
		// A null verifier is replaced by the one the platform had when this class was loaded, so
		// installation never sets a null default; a verifier set earlier is kept.
		if (OmieSecuritySoftware.hostnameVerifier == null) {
			OmieSecuritySoftware.hostnameVerifier = defaultHostnameVerifier;
		}
		OmieSecuritySoftware.certificateManager = certificateManager;
		// Installation runs on every call, so each new manager rebuilds the key store and replaces
		// the default socket factories.
		OmieSecuritySoftware.installSoftwareSsl();
	}
	
	/**
	 * Devuelve el manejador de certificado para la conexión SSL
	 * 
	 * @return certificateManager	Manejador de certificado
	 *		
	 *
	 */
	public static SoftwareCertificateManager getCertificateManager() {
		return certificateManager;
	}
	
	/**
	 * 
	 * Inicializamos el SSL con el certificado software.
	 *
	 */
		@SuppressWarnings("unused")
	private static void initSoftwareSsl() {
		// Performs the same steps as installSoftwareSsl and reads the same shared manager and
		// verifier, so certificateManager must be set before it runs.
		log.info("Inicializando manejadores de conexion SSL (Software)");
			
		// The provider is inserted at position 2 on each run; the JDK adds nothing and returns -1
		// if a provider with the same name is already installed.
		Security.insertProviderAt(new SoftwareSslProvider(), 2);
		
		try {
	        KeyStore keyStore;
	        // A non-null path selects a PKCS12 key store; in-memory bytes take precedence over the
	        // file, so with bytes present the path only decides the store type.
	        if (certificateManager.getPath()!= null){
		        // Obtenemos el Keystore del fichero .p12
		        keyStore = KeyStore.getInstance("PKCS12");
				if (certificateManager.getBytesCertificate() != null) {
	        		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificateManager.getBytesCertificate());
	        		keyStore.load(byteArrayInputStream, certificateManager.getPasswordP12().toCharArray());
				} else {
			        File ficheroCertificado = new File(certificateManager.getPath());
			        if (ficheroCertificado.exists() && ficheroCertificado.isFile()) {
			        	try (FileInputStream in = new FileInputStream(certificateManager.getPath())) {
			        		keyStore.load(in, certificateManager.getPasswordP12().toCharArray());
			        	}
			        } else {
			        	// A missing path or one that is not a regular file ends the JVM with
			        	// status 1 instead of throwing.
			        	log.error("No existe el fichero " + certificateManager.getPath());
						System.exit(1);
			        }
				}
	        } else {
				// Without a path, a WindowsSoftwareCertificateManager supplies its own store; any
				// other manager gets the Windows-MY store from SunMSCAPI, which loads with a null
				// stream and password.
				if (certificateManager instanceof WindowsSoftwareCertificateManager) {
					keyStore = ((WindowsSoftwareCertificateManager) certificateManager).getKeyStore();
				} else {
					log.info("  Buscando certificado en el keystore de Windows.");
					keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
					keyStore.load(null, null);
				}				
	        }
            
	        // Management of certificates file (.p12)
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            // The same key store serves as trust store, so the server chain is checked against the
            // certificates stored there rather than the default JDK trust store.
            tmf.init(keyStore);
            
            //Search certificate for digital signature
            String aliasFirma = "";
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
    	    	// The loop keeps the alias last examined: it breaks on a UID match, otherwise the
    	    	// final enumerated alias remains selected, even one whose certificate is expired
    	    	// or failed its checks.
    	    	aliasFirma = enumeration.nextElement();
    	    	log.debug(aliasFirma);
    	    	X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(aliasFirma);//only interests the main unit into the chain
    			try {
    				x509Certificate.checkValidity();
    				
    				String subject = x509Certificate.getSubjectX500Principal().toString().toUpperCase();
    				int usrStart = subject.indexOf("UID=");
    	  					  				
    				if (usrStart == -1) {
    					// Certificates with no UID attribute are skipped, but aliasFirma still
    					// holds their alias if nothing later matches.
    					continue;
    	  				}	
  					
	  				int usrEnd = subject.indexOf(",", usrStart);
	  				if (usrEnd == -1) {
	  					usrEnd =  subject.length();
	  				}
	  					  						  				
  					// Example: subject CN=ANA, UID=X123, O=ORG gives usrStart at the U of UID=,
  					// usrEnd at the next comma, and usuario X123; with no later comma the value
  					// runs to the end.
  					String usuario = subject.substring(usrStart + 4, usrEnd);
  					// The subject was upper-cased, so the comparison ignores case on both sides.
  					if (usuario.equalsIgnoreCase(certificateManager.getCertificateName())) {
  						break;
  					} 
  			    	  				
    			} catch (CertificateExpiredException e) {
    				// An expired certificate is only logged as a warning and the search goes on
    				// with the next alias.
    				log.warn("   Certificado expirado : " + x509Certificate.getSubjectX500Principal().toString().toUpperCase(), e);
    			} catch (Exception e) {
    				log.error("   Error con el certificado : " + x509Certificate.getSubjectX500Principal(), e);
    			}
            }

            //Build the key managers from the selected certificate
    		KeyManager[] keyManagers;
    		// With a password the key manager is built even if aliasFirma is empty; the
    		// empty-alias check below applies only when the password is null.
    		if (certificateManager.getPasswordP12() != null) {
                keyManagers = new KeyManager[] {
                		new KeyStoreKeyManager(keyStore, aliasFirma, certificateManager.getPasswordP12().toCharArray())};
    		} else {
    			if (aliasFirma.equalsIgnoreCase("")) {
    				log.error("No se ha especificado el certificado software a utilizar.");
    				// Thrown so the outer catch logs it and ends the process.
    				throw new Exception("Certificate for digital signature is invalid.");
    			}
    			keyManagers = new KeyManager[] {
                		new KeyStoreKeyManager(keyStore, aliasFirma, null)};
    		}
            
            // Initialization of SSL
    		SSLContext context = SSLContext.getInstance("TLSv1.2");
    		// The context gets the single key manager, the trust managers from the key store and a
    		// fresh SecureRandom.
    		context.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sslFact = context.getSocketFactory();
    		
            DelegatingSocketFactory.setDefaultSSLSocketFactory(sslFact);
			// Only HttpsURLConnection instances created after this point use the new factory and
			// verifier.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			log.info("Fin manejadores de conexion SSL (Software)");
        } catch (Exception e) {
        	// Any failure, such as a wrong password or an unreadable store, is logged with the
        	// bundle message and ends the JVM with status 1.
        	log.error(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        	System.exit(1);
        }
	}
	
	/**
	 * 
	 * Inicializamos el SSL con el certificado software del manejador fijado.
	 *
	 */
	private static void installSoftwareSsl() {
		// Called by setCertificateManager after it has stored the manager and a non-null verifier;
		// follows the same sequence as initSoftwareSsl.
		log.info("Inicializando manejadores de conexion SSL (Software)");
					
		Security.insertProviderAt(new SoftwareSslProvider(), 2);
		
		try {
	        KeyStore keyStore;
	        if (certificateManager.getPath()!= null){
		        // Obtenemos el Keystore del fichero .p12
		        keyStore = KeyStore.getInstance("PKCS12");
				// The manager's P12 password must be non-null on this path, since it is converted
				// to a char array for either the bytes or the file.
				if (certificateManager.getBytesCertificate() != null) {
	        		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificateManager.getBytesCertificate());
	        		keyStore.load(byteArrayInputStream, certificateManager.getPasswordP12().toCharArray());
				} else {
			        File ficheroCertificado = new File(certificateManager.getPath());
			        if (ficheroCertificado.exists() && ficheroCertificado.isFile()) {
			        	try (FileInputStream in = new FileInputStream(certificateManager.getPath())) {
			        		// try-with-resources closes the file stream after loading, even when
			        		// loading fails.
			        		keyStore.load(in, certificateManager.getPasswordP12().toCharArray());
			        	}
			        } else {
			        	log.error("No existe el fichero " + certificateManager.getPath());
						System.exit(1);
			        }
				}
	        } else {
				if (certificateManager instanceof WindowsSoftwareCertificateManager) {
					keyStore = ((WindowsSoftwareCertificateManager) certificateManager).getKeyStore();
				} else {
					log.info("  Buscando certificado en el keystore de Windows.");
					keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
					keyStore.load(null, null);
				}				
	        }
            
	        // Management of certificates file (.p12)
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            tmf.init(keyStore);
            
            //Search certificate for digital signature
            String aliasFirma = "";
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
    	    	// Example: aliases A without UID, B expired and C whose UID equals the certificate
    	    	// name select C; if C did not match, C would still be used as the last alias.
    	    	aliasFirma = enumeration.nextElement();
    	    	log.debug(aliasFirma);
    	    	X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(aliasFirma);//only interests the main unit into the chain
    			try {
    				x509Certificate.checkValidity();
    				
    				String subject = x509Certificate.getSubjectX500Principal().toString().toUpperCase();
    				int usrStart = subject.indexOf("UID=");
    	  					  				
    				if (usrStart == -1) {
    					continue;
    	  				}	
  					
	  				int usrEnd = subject.indexOf(",", usrStart);
	  				if (usrEnd == -1) {
	  					usrEnd =  subject.length();
	  				}
	  					  						  				
  					// The +4 skips the four characters of UID= so only the value is compared.
  					String usuario = subject.substring(usrStart + 4, usrEnd);
  					if (usuario.equalsIgnoreCase(certificateManager.getCertificateName())) {
  						break;
  					} 
  			    	  				
    			} catch (CertificateExpiredException e) {
    				log.warn("   Certificado expirado : " + x509Certificate.getSubjectX500Principal().toString().toUpperCase(), e);
    			} catch (Exception e) {
    				log.error("   Error con el certificado : " + x509Certificate.getSubjectX500Principal(), e);
    			}
            }

            //Build the key managers from the selected certificate
    		KeyManager[] keyManagers;
    		if (certificateManager.getPasswordP12() != null) {
                keyManagers = new KeyManager[] {
                		new KeyStoreKeyManager(keyStore, aliasFirma, certificateManager.getPasswordP12().toCharArray())};
    		} else {
    			if (aliasFirma.equalsIgnoreCase("")) {
    				log.error("No se ha especificado el certificado software a utilizar.");
    				throw new Exception("Certificate for digital signature is invalid.");
    			}
    			keyManagers = new KeyManager[] {
                		new KeyStoreKeyManager(keyStore, aliasFirma, null)};
    		}
            
            // Initialization of SSL
    		SSLContext context = SSLContext.getInstance("TLSv1.2");
    		context.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sslFact = context.getSocketFactory();
    		
            DelegatingSocketFactory.setDefaultSSLSocketFactory(sslFact);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFact);
			// Uses the verifier stored at this moment; later setHostnameVerifier calls do not
			// reach HttpsURLConnection until SSL is installed again.
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			log.info("Fin manejadores de conexion SSL (Software)");
        } catch (Exception e) {
        	// As in initSoftwareSsl, any exception is logged and the JVM exits with status 1.
        	log.error(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        	System.exit(1);
        } 
	}
}
