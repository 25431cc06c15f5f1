package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.interfaces.CertificateManager;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;
import es.melrelor.security.pkcs11.RemoveCardNotificator;
import es.melrelor.security.pkcs11.events.TextRemoveCardEvent;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;

/**
 * Gestor de certificado PKCS11.
 * 
 *
 */
public abstract class BasicPKCS11CertificateManager implements CertificateManager {

	/** Logger. */
	private final static Logger logger = Logger.getLogger(BasicPKCS11CertificateManager.class);

	/** Gestor PKCS11. */
	private PKCS11Manager pkcs11Manager;
	
	/** Indicador de inicialización. */
	private boolean initialized = false;
	
	/** ALIAS del certificado. */
	private String certificateName;
	
	/** PIN del certificado. */
	private String pin;
	
	/** Clave privada del certificado. */
	private RSAPrivateKey privateKey;
	
	/** Tamaño de la clave. */
	private int keySize;
	
	/** Cadena de certificado. */
	private X509Certificate[] certChain;
	
	/** Evento de inserción/retirada de tarjeta. */
	private CardEvent cardEvent;
	
	/**
	 * Constructor por defecto.
	 */
	public BasicPKCS11CertificateManager() {
		this(new TextRemoveCardEvent());
	}

	/**
	 * Constructor con eventos de tarjeta.
	 * @param ce Evento de tarjeta.
	 */
	public BasicPKCS11CertificateManager(CardEvent ce) {
		cardEvent = ce;		
		try {
			// A failed listener registration is only logged, so the manager is still built,
			// without removal notifications.
			RemoveCardNotificator.getInstance().addListener(ce);
		} catch (Exception e){
			logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		}
	}	
	
	/**
	 * Obtener el gestor de PKCS11 (soportado por IAIK).
	 * @return Gestor PKCS11.
	 */
	public PKCS11Manager getPKCS11Manager() {
		// Like the other getters, this initializes lazily and returns null, or 0 for the key size,
		// if initialization fails.
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return pkcs11Manager;
	}

	/**
	 * Obtener el certificado
	 * @return X509.
	 */
	@Override
	public X509Certificate getCertificate() {
		return getCertChain()[0];
	}
	
	/**
	 * Obtener la cadena de certificación del certificado.
	 * @return Array de certificado[0]/CA[1].
	 */
	@Override
	public X509Certificate[] getCertChain() {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return certChain;
	}
	
	/**
	 * Obtener la clave privada del certificado.
	 * @return Clave privada PKCS11.
	 */
	public RSAPrivateKey getPrivateKey() {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return privateKey;
	}
	
	/**
	 * Estblecer el "alias" del certificado.
	 * @return "Alias" del certificado.
	 */
	public abstract String setCertificateName() throws PKCS11Exception; 

	/**
	 * Obtener el "alias" del certificado.
	 * @return "Alias" de la clave privada PKCS11.
	 */
	@Override
	public String getCertificateName() {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return certificateName;
	}

	/**
	 * Establecer el PIN del certificado.
	 * @return PIN del certificado.
	 */
	public abstract String setPin();
	
	/**
	 * Obtener el PIN del certificado.
	 * @return PIN del certificado.
	 */
	public String getPin() {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return pin;
	}
	
	/**
	 * Obtener el tamaño de la clave.
	 * @return Tamaño de la clave.
	 */
	@Override
	public int getKeySize() {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return 0;
			}
		}
		return keySize;
	}
	
	/**
	 * Firmar los datos.
	 * @param data Datos para firmar.
	 * @return Firma.
	 */
	@Override
	public byte[] sign(byte[] data) {
		if (!initialized) {
			try {
				initPKCS11Connection();
			} catch (Exception e) {
				logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
				return null;
			}
		}
		return pkcs11Manager.sign(data);
	}
	
	/**
	 * Inicializar la conexión con la tarjeta.
	 */
	public final void initPKCS11Connection( ) throws PKCS11Exception {
		try{
			if (!initialized) {			
				// The module is opened before setCertificateName runs, since subclasses such as
				// the command-line one list the token's aliases there.
				PKCS11Manager.openPKCS11(false);
				certificateName=setCertificateName();
				pkcs11Manager = PKCS11Manager.getInstance(certificateName);
				
				// Indicar el slotId en la inserción
				if (cardEvent!=null && cardEvent.getSlotID()==null) {
					cardEvent.setSlotID(pkcs11Manager.getSlotID());
				}
				
				this.pin=setPin();
				pkcs11Manager.initializeSession(pin);
				// Order matters: the chain needs pkcs11Manager, and computeKeySize reads
				// certChain[0].
				certChain = loadCertificateChain();
				privateKey = fetchPrivateKey();
				keySize = computeKeySize();
				// Set only after every step succeeds, so a failure partway leaves it false and the
				// next getter call reruns the whole sequence.
				initialized = true;
				// The static flag starts at most one ThreadDatos, however many managers are
				// created, but the certificate name is updated on every initialization.
				if (!ThreadDatos.isIniciado()) {
					ThreadDatos threadDatos = new ThreadDatos();
					threadDatos.start(); 
					ThreadDatos.setIniciado(true);
				}
				ThreadDatos.setNombreCertificado(certificateName);
			} else 	{
				logger.debug("+ Módulo PKCS11 ya inicializado ...");
			}
		} catch (PKCS11Exception e) {
			// An already-initialized module is not rethrown; initialized keeps its previous value.
			if(e.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				System.out.println("Modulo PKCS11 ya inicializado.");
			}
			else {
				logger.error( "Error : " + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Obtener la cadena de certificación.
	 * @return Array de certificado[0]/CA[1] .
	 */
	private X509Certificate[] loadCertificateChain() {	
		// Index 0 is the token certificate and index 1 is the CA bundled as a classpath resource.
		// Any failure returns null for the whole chain, never a partial array.
		X509Certificate[] chain = new X509Certificate[2];
		chain[0] = pkcs11Manager.getCertificate();
		try {
			URL cacertURL =
				this.getClass().getResource("/es/melrelor/security/managers/resources/OmieCA.cer");
			InputStream cacertIS = cacertURL.openStream();
			CertificateFactory instance = CertificateFactory.getInstance("X.509");
			X509Certificate cacert = (X509Certificate)instance.generateCertificate(cacertIS);
			cacertIS.close();
			chain[1]= cacert;
		} catch (Exception e) {
			logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
			chain = null;
		}
		return chain;
	}

	/**
	 * Obtener la clave privada.
	 * @return PKCS 11.
	 */
	private RSAPrivateKey fetchPrivateKey() {
		// Also stores the key in the field, not just returns it.
		privateKey = pkcs11Manager.getPrivateKey();
		return privateKey;
	}

	/**
	 * Calcular el tamaño de la clave.
	 * @return tamaño de la clave.
	 */
	private int computeKeySize() {
		RSAPublicKey pubKey = (RSAPublicKey) certChain[0].getPublicKey();
		// The value is in bytes, not bits. toByteArray adds a leading sign byte when the top bit
		// is set, so a 2048-bit modulus gives 257 bytes, minus 1 is 256.
		return pubKey.getModulus().toByteArray().length - 1;
	}
		
}
