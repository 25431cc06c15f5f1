package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CertificateManager;

import java.security.cert.X509Certificate;

/**
 * <p>Gestor de certificados vacío: no dispone de certificado ni realiza firmas.</p>
 *
 *
 */
public class VoidCertificateManager implements CertificateManager {

    /**
     * Para cumplir interfaz.
     *
     * @return Nombre del certificado (vacío)
     */
    @Override
    public String getCertificateName() {
        return "";
    }

    /**
     * Getter de certificado (no implementado).
     *
     * @return null
     */
    @Override
    public X509Certificate getCertificate() {
        return null;
    }

    /**
     * Getter de cadena certificados (no implementado).
     *
     * @return null
     */
    @Override
    public X509Certificate[] getCertChain() {
        return null;
    }

    /**
     * Para cumplir interfaz (no implementado).
     *
     * @param data Cualquier dato a firmar
     * @return null
     */
    @Override
    public byte[] sign(byte[] data) {
        return null;
    }

    /**
     * Para cumplir interfaz.
     *
     * @return Tamaño de la clave (0)
     */
    @Override
    public int getKeySize() {
        return 0;
    }
}
