package es.melrelor.security.managers;

import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;

import org.apache.log4j.Logger;

/**
 * Gestor de certificado software.
 * 
 *
 */
public abstract class BasicSoftwareCertificateManager implements SoftwareCertificateManager {

	/** Logger. */
	private final static Logger logger = Logger.getLogger(BasicSoftwareCertificateManager.class);

	/** ALIAS del certificado. */
	private String certificateName;
	
	/** Clave privada del certificado. */
	private PrivateKey privateKey;
	
	/** Tamaño de la clave. */
	private int keySize;
	
	/** Certificado. */
	private X509Certificate certificate;
	
	/** Cadena de certificado. */
	private X509Certificate[] certChain;
			
	/** Keystore. */
	private KeyStore keyStore;
	
	/**
	 * Constructor con ruta y contraseña del certificado.
	 * 
	 * @param ruta Ruta al certificado.
	 * @param password PIN del certificado.
	 */
	public BasicSoftwareCertificateManager(String ruta, String password) {

		try {

			// Comprobar que el certificado existe
			File f = new File(ruta);
			// Only an existing regular file is loaded; anything else raises the "fichero.nook"
			// message.
			if (f.exists() && f.isFile()) {

				keyStore = KeyStore.getInstance("PKCS12");  
				try (FileInputStream in = new FileInputStream(ruta)) {
					keyStore.load(in, password.toCharArray());
				}
				
				// Each alias overwrites the previous values, so with several entries the last
				// alias listed wins.
				Enumeration<String> en = keyStore.aliases();
				for (String alias; en.hasMoreElements();) {
					alias = en.nextElement();
					this.certificateName=alias;
                    
					// Obtener el certificado y su cadena de clientes
					Certificate[] chain = keyStore.getCertificateChain(alias);
					certificate = (X509Certificate)chain[0];
					certChain = new X509Certificate[2];
					certChain[0] = certificate;
					
					// Calcular el tamaño de la clave
					RSAPublicKey pubKey = (RSAPublicKey)chain[0].getPublicKey();
					// Bytes, not bits: the leading sign byte of toByteArray is dropped, so a
					// 2048-bit modulus gives 257 - 1 = 256.
					keySize = pubKey.getModulus().toByteArray().length - 1;
					
					// Obtener la clave privada
					privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
					
					// Obtener el Subject de la entidad final
					String subject = certificate.getSubjectX500Principal().toString().toUpperCase();
					logger.debug(subject);
					// The subject is uppercased first, so the name becomes the uppercase UID value
					// up to the next comma or the end. Example: "CN=X, UID=AB12, O=Y" gives
					// "AB12". Without a UID the alias is kept.
					int posIni = subject.indexOf("UID=");
					if (posIni!=-1) {
						int posFin = subject.indexOf(",",posIni);
						if (posFin==-1) posFin = subject.length(); 
						this.certificateName = subject.substring(posIni+4, posFin);
					}
				}
				
				// Cargar CA
				certChain = loadCertificateChain();
				
				// Recomputed from the loaded chain; certChain[0] is the same certificate used in
				// the loop.
				keySize= computeKeySize();
				ThreadDatos.setNombreCertificado(certificateName);
				
			} else {
				throw new Exception( Messages.getBundle().getString("fichero.nook"));
			}
			
		} catch (IOException e) {
			// A wrong PKCS12 password surfaces as an IOException from load, so it is reported as a
			// wrong PIN.
			logger.debug( "Error: PIN incorrecto.", e);
			throw sneakyThrow(new Exception( Messages.getBundle().getString("pin.nook")));
		} catch (Exception e) {
			// BadPaddingException is also mapped to the wrong-PIN message; any other exception is
			// rethrown unchanged.
			if (e instanceof BadPaddingException) {
				logger.debug( "Error: PIN incorrecto.", e);
				throw sneakyThrow(new Exception( Messages.getBundle().getString("pin.nook")));
			}			
			logger.error( "Error obteniendo certificado : " + e.getCause());
			throw sneakyThrow(e);
		}

	}
	
	/**
	 * Constructor con los bytes y la contraseña del certificado.
	 * @param bytesCertificate Bytes del certificado.
	 * @param password PIN del certificado.
	 */
	public BasicSoftwareCertificateManager(byte[] bytesCertificate, String password) {

		// Same steps as the path constructor, but with no file check, and the UID comes from
		// PKCS11Manager.getCertificateData.
		try {
			
			keyStore = KeyStore.getInstance("PKCS12");  
			InputStream certificateStream = new ByteArrayInputStream(bytesCertificate);
			keyStore.load(certificateStream, password.toCharArray());
			
			Enumeration<String> en = keyStore.aliases();
			for (String alias; en.hasMoreElements();) {
				alias = en.nextElement();
				this.certificateName=alias;
                
				// Obtener el certificado y su cadena de clientes
				Certificate[] chain = keyStore.getCertificateChain(alias);
				certificate = (X509Certificate)chain[0];
				certChain = new X509Certificate[2];
				certChain[0] = certificate;
				
				// Calcular el tamaño de la clave
				RSAPublicKey pubKey = (RSAPublicKey)chain[0].getPublicKey();
				keySize = pubKey.getModulus().toByteArray().length - 1;
				
				// Obtener la clave privada
				privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());

				// El nombre es el UID del Subject de la entidad final, como con la ruta
				String uid = PKCS11Manager.getCertificateData(certificate, "UID");
				// The alias is replaced only when a UID is returned.
				if (uid != null) this.certificateName = uid.toUpperCase();
			}
			
			// Cargar CA
			certChain = loadCertificateChain();
			keySize= computeKeySize();
			ThreadDatos.setNombreCertificado(certificateName);
			
		} catch (IOException e) {
			logger.debug( "Error: PIN incorrecto.", e);
			throw sneakyThrow(new Exception( Messages.getBundle().getString("pin.nook")));
		} catch (Exception e) {
			if (e instanceof BadPaddingException) {
				logger.debug( "Error: PIN incorrecto.", e);
				throw sneakyThrow(new Exception( Messages.getBundle().getString("pin.nook")));
			}			
			logger.error( "Error obteniendo certificado : " + e.getCause());
			throw sneakyThrow(e);
		}

	}
	
	/**
	 * Obtener el certificado.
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
		return certChain;
	}
	
	/**
	 * Obtener la clave privada del certificado.
	 * @return Clave privada del certificado.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	/**
	 * Establecer el "alias" del certificado.
	 * @return "Alias" del certificado.
	 */
	public abstract String setCertificateName();

	/**
	 * Obtener el "alias" del certificado.
	 * @return "Alias" del certificado.
	 */
	@Override
	public String getCertificateName() {
		return certificateName;
	}

	/**
	 * Obtener el tamaño de la clave.
	 * @return Tamaño de la clave.
	 */
	@Override
	public int getKeySize() {
		return keySize;
	}
	
	/**
	 * Firmar un bloque de bytes.
	 * @param bytesToSign bytes para fiorma.
	 * @return bytes firmados.
	 * @throws InvalidKeyException Por clave no válida.
	 * @throws NoSuchAlgorithmException Por algoritmo no encontrado.
	 * @throws SignatureException Por error de firma.
	 * @throws CertificateExpiredException Por certificado caducado.
	 * @throws CertificateNotYetValidException Por certificado aun no valido.
	 */
	@Override
	public byte[] sign(byte[] bytesToSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateExpiredException, CertificateNotYetValidException {
		// The signature is computed before the validity check, but an expired or not-yet-valid
		// certificate throws, so no signature is returned in that case.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(bytesToSign);
		byte[] signed =	signature.sign();
		X509Certificate corigen = getCertificate();
		corigen.checkValidity();
		logger.debug( "... Certificado válido:  "+getCertificateName());
		signature.initVerify(corigen);
		signature.update(bytesToSign);
		// A failed self-verification with the certificate's public key is only logged; the
		// signature is still returned.
		boolean res = signature.verify(signed);
		if (res) {
			logger.debug( "FIRMA Verificada OK!");	
		} else {
			logger.warn( "¡¡¡ Verificación de FIRMA NO OK!!!");
		}
		return signed;
	}

	/**
	 * Obtener la cadena de certificación.
	 * @return Array de certificado[0]/CA[1] .
	 */
	private X509Certificate[] loadCertificateChain() {	
		// Index 0 is the keystore certificate and index 1 the bundled CA. If the CA cannot be
		// loaded, the whole chain is null.
		X509Certificate[] chain = new X509Certificate[2];
		chain[0] = certificate;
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
	 * @return Clave privada.
	 */
	private PrivateKey fetchPrivateKey() {
		return privateKey;
	}

	/**
	 * Calcular el tamaño de la clave.
	 * @return tamaño de la clave.
	 */
	private int computeKeySize() {
		RSAPublicKey pubKey = (RSAPublicKey) certChain[0].getPublicKey();
		return pubKey.getModulus().toByteArray().length - 1;
	}

	/**
	 * Relanzar una excepción comprobada sin declararla en los constructores.
	 * @param thrown Excepción a relanzar.
	 * @return Nunca retorna.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked exceptions escape
		// constructors that do not declare them. The returned value is never produced; it only
		// lets callers write "throw".
		throw (T) thrown;
	}
		
}
