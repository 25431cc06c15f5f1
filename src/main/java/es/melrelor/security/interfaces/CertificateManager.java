package es.melrelor.security.interfaces;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Gestor de certificados.
 * 
 *
 */
public interface CertificateManager {

	/**
	 * Obtener el "alias" del certificado.
	 * @return "Alias" de la clave privada PKCS11.
	 */
	public String getCertificateName();

	/**
	 * Obtener el certificado.
	 * @return X509.
	 */
	public X509Certificate getCertificate();
		
	/**
	 * Obtener la cadena de certificación del certificado.
	 * @return Array de certificado[0]/CA[1].
	 */
	public X509Certificate[] getCertChain();
	
	
	/**
	 * Firmar los datos.
	 *
	 * @param data Datos para firmar.
	 * @return byte[] 
	 */
	public byte[] sign(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateExpiredException, CertificateNotYetValidException;
	
	/**
	 * Obtener el tamaño de la clave.
	 * @return Tamaño de la clave.
	 */
	public int getKeySize();

}
