/*
 * RSAPrivateKey that holds no key material; only the modulus is real, read from the certificate
 * public key of OmieSecurity's certificate manager.
 */
package es.melrelor.security.ssl;

import es.melrelor.security.OmieSecurity;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class DummyRsaPrivateKey implements RSAPrivateKey
{
	public final BigInteger getModulus()
	{
		// The cast throws ClassCastException if that public key is not an RSA key.
		return (((RSAPublicKey) OmieSecurity.getCertificateManager().getCertificate().getPublicKey()).getModulus());
	}

	public final BigInteger getPrivateExponent()
	{
		return (null);
	}

	public final String getAlgorithm()
	{
		return ("RSA");
	}

	public final String getFormat()
	{
		return ("X509");
	}

	public final byte[] getEncoded()
	{
		return (null);
	}
}
