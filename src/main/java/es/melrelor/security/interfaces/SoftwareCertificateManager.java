/*
 * Extends CertificateManager with getters for a path, a P12 password and raw certificate bytes.
 */
package es.melrelor.security.interfaces;

public interface SoftwareCertificateManager extends CertificateManager {

	public String getPath();
	
	public String getPasswordP12();
	
	public byte[] getBytesCertificate();

}
