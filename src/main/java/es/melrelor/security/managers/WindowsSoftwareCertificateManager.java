package es.melrelor.security.managers;

import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.messages.Messages;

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

import org.apache.log4j.Logger;

/**
 * <p>Gestor de certificados software del almacén de Windows (Windows-MY).</p>
 *
 *
 */
public class WindowsSoftwareCertificateManager implements SoftwareCertificateManager {

    /** Logger de la clase. */
    private static final Logger logger = Logger.getLogger(WindowsSoftwareCertificateManager.class);
    /** Nombre del certificado. */
    private String certificateName;
    /** Clave privada. */
    private PrivateKey privateKey;
    /** Tamaño de la clave privada. */
    private int keySize;
    /** La cadena de certificados. */
    private X509Certificate[] certChain;
    /** El certificado. */
    private X509Certificate certificate;
    /** KeyStore de Java. */
    private KeyStore keyStore;

    /**
     * Constructor.
     *
     * @param certificateName Nombre con el que se identifica el certificado (UID del sujeto)
     * @throws Exception En caso de que no sea posible obtener el certificado
     */
    public WindowsSoftwareCertificateManager(final String certificateName) throws Exception {
        // A null or empty name fails at once, before the keystore is opened.
        if (certificateName == null || certificateName.equalsIgnoreCase("")) {
            throw new Exception("Certificate can't be null.");
        }

        this.certificateName = certificateName;
        // Recorded before the lookup, so it is set even when no certificate is found.
        ThreadDatos.setNombreCertificado(this.certificateName);

        try {
            logger.debug("\n\n\n ================ Certificados software (Windows-MY) =====================");
            logger.debug("  Nombre del Certificado : " + certificateName);
            // Windows-MY is the current user's personal store; it is loaded with no stream and no
            // password.
            keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            keyStore.load(null, null);

            boolean found = false;
            // The loop stops at the first matching alias; later aliases are never examined.
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements() && !found;) {
                X509Certificate cert = null;
                try {
                    String alias = (String) e.nextElement();
                    Certificate[] certchain = keyStore.getCertificateChain(alias);
                    cert = (X509Certificate) certchain[0];
                    // Expired or not-yet-valid certificates throw here, and that alias is skipped.
                    cert.checkValidity();

                    String dnCert = cert.getSubjectX500Principal().toString().toUpperCase();
                    logger.debug(dnCert);
                    // The DN is upper-cased, so "UID=" matches in any case. For "UID=AB12, CN=X",
                    // certUId is "AB12"; with no comma after it, the value runs to the end of the
                    // DN.
                    int idx = dnCert.indexOf("UID=");
                    if (idx != -1) {
                        int idxFin = dnCert.indexOf(",", idx);
                        if (idxFin == -1) {
                            idxFin = dnCert.length();
                        }
                        String certUId = dnCert.substring(idx + 4, idxFin);
                        boolean[] key = cert.getKeyUsage();
                        // Requires digitalSignature, nonRepudiation and keyEncipherment (key usage
                        // bits 0 to 2); a certificate with no key usage extension never matches.
                        if ((key != null) && (key[0] && key[1] && key[2]) && certificateName != null
                            && certUId.equalsIgnoreCase(certificateName)) {
                            this.certificate = cert;
                            privateKey = (PrivateKey) keyStore.getKey(alias, null);
                            RSAPublicKey rsaKey = (RSAPublicKey) certchain[0].getPublicKey();
                            // toByteArray adds a leading sign byte when the top bit is set: a
                            // 2048-bit modulus gives 257 bytes, so keySize is 256, a size in
                            // bytes.
                            keySize = rsaKey.getModulus().toByteArray().length - 1;
                            found = true;
                        }
                    }
                } catch (CertificateExpiredException e1) {
                    // cert is always assigned here, because only checkValidity throws this
                    // exception.
                    String dnCert = cert.getSubjectX500Principal().toString().toUpperCase();
                    logger.warn("   Certificado expirado : " + dnCert, e1);
                } catch (Exception e1) {
                    // Any other per-alias failure is logged, and the search goes on to the next
                    // alias.
                    logger.error("Error inicializando WindowsSoftwareCertificateManager.", e1);
                }
            }

            if (!found) {
                logger.error("No se ha encontrado el certificado :"
                    + " " + certificateName + " en el KeyStore de Windows.");
                throw new Exception("Certificate " + certificateName + " has not been found.");
            }
            // Built only after a match, from the matched certificate.
            certChain = loadCertChain();
        } catch (final Exception e) {
            // Every failure is logged and rethrown, including the not-found case already logged
            // above.
            logger.error("Error inicializando WindowsSoftwareCertificateManager.", e);
            throw e;
        }
    }

    /**
     * Entrega el certificado.
     *
     * @return Certificado X.509 v3
     */
    @Override
    public X509Certificate getCertificate() {
        // Reads the chain rather than the certificate field; index 0 holds the matched
        // certificate.
        return getCertChain()[0];
    }

    /**
     * Entrega la cadena de certificados.
     *
     * @return Cadena de certificados: [0]=Certificado de cliente, [1]=Certificado de la autoridad de
     *         certificación
     */
    @Override
    public X509Certificate[] getCertChain() {
        return certChain;
    }

    /**
     * Entrega la clave privada.
     *
     * @return Objeto que entrega la clave privada
     *
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return Nombre del certificado
     */
    @Override
    public String getCertificateName() {
        return certificateName;
    }

    /**
     * Entregar el tamaño de la clave privada.
     *
     * @return Tamaño de la clave privada
     */
    @Override
    public int getKeySize() {
        return keySize;
    }

    /**
     * Firmar la información entregada.
     *
     * @param data Datos a firmar
     * @return Firma
     * @throws InvalidKeyException            En caso de que la clave sea incorrecta
     * @throws NoSuchAlgorithmException       En caso de que no se disponga del algoritmo de firma
     * @throws SignatureException             En caso del error en la firma
     * @throws CertificateExpiredException    En caso de que el certificado esté expirado
     * @throws CertificateNotYetValidException En caso de que el certificado no esté todavía
     *                                        disponible (por ejemplo por fecha)
     */
    @Override
    public byte[] sign(final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
        CertificateExpiredException, CertificateNotYetValidException {
        // Uses the keystore's own provider so that the Windows-held private key can sign.
        Signature signature = Signature.getInstance("SHA1withRSA", keyStore.getProvider());
        signature.initSign(privateKey);
        signature.update(data);
        byte[] signedData = signature.sign();

        // Validity is checked after signing, so for an expired certificate the signature is thrown
        // away and never returned.
        X509Certificate x509 = getCertificate();
        x509.checkValidity();
        logger.debug("... Certificado v\u00e1lido:  " + getCertificateName());

        // The same Signature object is reused to verify the new signature; a mismatch is only
        // logged, and the signature is still returned.
        signature.initVerify(x509);
        signature.update(data);
        if (signature.verify(signedData)) {
            logger.debug("FIRMA Verificada OK!");
        } else {
            logger.warn("\u00a1\u00a1\u00a1 Verificaci\u00f3n de FIRMA NO OK!!!");
        }

        return signedData;
    }

    /**
     * Obtiene la cadena de certificados formada por el certificado del cliente y el certificado de
     * la autoridad de certificación.
     *
     * @return Array con los certificados, o null si se ha producido algún error
     */
    private X509Certificate[] loadCertChain() {
        // There are always two entries: the matched certificate and a CA certificate from the
        // classpath, not the chain held in Windows.
        X509Certificate[] certs = new X509Certificate[2];
        certs[0] = certificate;

        try {
            URL url = getClass().getResource("/es/melrelor/security/managers/resources/OmieCA.cer");
            InputStream is = url.openStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            is.close();
            certs[1] = cert;
        } catch (Exception e) {
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
            // Any failure, including a missing resource, drops the whole chain and not just the CA
            // entry.
            certs = null;
        }

        return certs;
    }

    /**
     * Entrega la instancia de keystore de Java para obtener certificados y firmar.
     *
     * @return the keyStore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

	/**
	 * File-based values; this manager reads from the Windows store and returns null for all three.
	 */
	@Override
	public String getPath() {
		return null;
	}

	@Override
	public String getPasswordP12() {
		return null;
	}

	@Override
	public byte[] getBytesCertificate() {
		return null;
	}
}
