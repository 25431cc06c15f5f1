package es.melrelor.security.ssl;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class OmieKeyManagerFactory extends KeyManagerFactorySpi
{
    private X509KeyManager keyManager;

    /**
     * Inicia la factoria
     * 
     */
    protected final void engineInit (KeyStore store, char[] password)
    {
        // TODO: Usar el key store pasado
        keyManager = new CertificateKeyManager (null, null);
    }

    /**
     * Devuelve los KeyManager del Certificado OMIE
     */
    protected final KeyManager[] engineGetKeyManagers ()
    {
        return new KeyManager[] { keyManager };
    }

    /**
     * Inicia la factoria
     * 
     */
    protected final void engineInit (ManagerFactoryParameters mfp)
    {

    }
}
