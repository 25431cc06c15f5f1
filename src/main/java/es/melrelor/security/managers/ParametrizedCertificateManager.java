package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * EL CertificateManager lo proporciona el usuario
 * Simplemente se le pasa el nombre del llavero y el pin que le pide.
 */
public class ParametrizedCertificateManager extends BasicPKCS11CertificateManager {

	private final static Logger logger = Logger.getLogger(ParametrizedCertificateManager.class);
	private String uid;
	private String pin;
	
	/**
	 * @param uid UID del certificado
	 * @param pin PIN
	 */
	public ParametrizedCertificateManager(String uid, String pin) {
		super();
		this.uid = uid;
		this.pin = pin;
	}
	
	/**
	 * @param uid UID del certificado
	 * @param pin PIN
	 */
	public ParametrizedCertificateManager(String uid, String pin, CardEvent ce) {
		super(ce);
		this.uid = uid;
		this.pin = pin;
	}
	
	@Override
	public String setCertificateName() {
		// Returns the configured UID only when the token lists it. A missing UID or any lookup
		// error gives null, and the error is logged as a warning.
		try{
			Collection certs = PKCS11Manager.getCertificateList();
			if(certs.contains(this.uid)){
				return this.uid;
			}
			else{
				return null;
			}
		}catch (Exception e){
			logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
			return null;
		}
	}
	
	@Override
	public String setPin() {
		return this.pin;
	}

}
