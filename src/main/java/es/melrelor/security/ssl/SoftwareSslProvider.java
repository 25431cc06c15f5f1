/*
 * Security provider named OMEL that sends SunX509 trust-manager and key-manager lookups to this
 * package's OmieTrustManagerFactory and KeyStoreKeyManager. When java.lang.instrument is
 * available, it also makes DelegatingSocketFactory the default SSL socket factory.
 */
package es.melrelor.security.ssl;

import java.security.Provider;
import java.security.Security;

public final class SoftwareSslProvider extends Provider
{
	public SoftwareSslProvider()
	{
                super ("OMEL", 1.1, "Provider OMEL");
                

                
                try {
                    // This lookup only tests whether java.lang.instrument exists; if it fails, the
                    // socket factory is left unchanged and the error is printed.
                    Class.forName("java.lang.instrument.ClassDefinition") ;
                    Security.setProperty("ssl.SocketFactory.provider", DelegatingSocketFactory.class.getName());
                } catch (Exception e) {
                    System.out.println ("Error OmelProviderSoftware() : " + e.getMessage());
                }
                
		put ("TrustManagerFactory.SUNX509", OmieTrustManagerFactory.class.getName ());
                
                // Sobrecargamos la factoria de claves con la que usa el KeyStore
		put ("KeyManagerFactory.SUNX509", KeyStoreKeyManager.class.getName ());
       	}
	private static final long serialVersionUID = -8522068451106127315L;
}
