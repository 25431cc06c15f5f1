/*
 * Supplies client credentials for a TLS handshake from the certificate manager held by
 * OmieSecurity. The client alias and certificate chain come from that manager, while the private
 * key is always a DummyRsaPrivateKey. No server alias or alias list is ever offered, and the
 * constructor arguments are not used.
 */
package es.melrelor.security.ssl;

import es.melrelor.security.OmieSecurity;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public final class CertificateKeyManager implements X509KeyManager
{
    public CertificateKeyManager (KeyStore keyStore, char[] password)
    {
    }

    /**
     * The key types and issuers passed in are not checked, so every request gets the same
     * certificate name.
     */
    public final String chooseClientAlias (String[] str, Principal[] principal, Socket socket)
    {
        return (OmieSecurity.getCertificateManager().getCertificateName());
    }

    public final String chooseServerAlias (String str, Principal[] principal, Socket socket)
    {
        return (null);
    }

    public final X509Certificate[] getCertificateChain (String str)
    {
        return (OmieSecurity.getCertificateManager().getCertChain());
    }

    public final String[] getClientAliases (String str, Principal[] principal)
    {
        return (null);
    }

    public final String[] getServerAliases (String str, Principal[] principal)
    {
        return (null);
    }

    /**
     * The alias is ignored, so every alias maps to the same key object type.
     */
    public final PrivateKey getPrivateKey (String str)
    {
        return (new DummyRsaPrivateKey());
    }
}
