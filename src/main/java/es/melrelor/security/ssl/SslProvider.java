/*
 * Security provider named OMIE for card-based TLS. It maps RSA/ECB/PKCS1 encryption, the SunX509
 * trust and key managers and the SHA-1 to SHA-512 withRSA signatures to this package's classes,
 * with the signatures limited to DummyRsaPrivateKey. It also restricts the client's signature
 * schemes so that JSSE never asks for RSASSA-PSS.
 */
package es.melrelor.security.ssl;

import java.security.Provider;
import java.security.Security;

public final class SslProvider extends Provider
{
	public SslProvider()
	{
		super ("OMIE", 1.1, "Provider OMIE");
		
		try 
		{
			// Unlike SoftwareSslProvider, a missing instrument package is ignored without any
			// message.
			Class.forName("java.lang.instrument.ClassDefinition");
			Security.setProperty("ssl.SocketFactory.provider", DelegatingSocketFactory.class.getName());
		} 
		catch (Exception ex) 
		{
		}
				
		put ("Cipher.RSA/ECB/PKCS1Padding", OmieRsaCipher.class.getName ());
		put ("TrustManagerFactory.SUNX509", OmieTrustManagerFactory.class.getName ());
		put ("KeyManagerFactory.SUNX509", OmieKeyManagerFactory.class.getName ());
		// La tarjeta solo firma PKCS#1 v1.5 (OmieRsaSignature): el cliente no usa RSASSA-PSS
		System.setProperty("jdk.tls.client.SignatureSchemes", "ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,"
				+ "ecdsa_secp521r1_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_sha1,rsa_pkcs1_sha1");
		for (String digest : new String[] { "SHA1", "SHA256", "SHA384", "SHA512" })
		{
			// The nested class name is built from the loop value: SHA256 maps
			// Signature.SHA256withRSA to OmieRsaSignature$SHA256.
			put ("Signature." + digest + "withRSA", OmieRsaSignature.class.getName () + "$" + digest);
			put ("Signature." + digest + "withRSA SupportedKeyClasses", DummyRsaPrivateKey.class.getName ());
		}
	}
}
