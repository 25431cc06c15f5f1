package es.melrelor.security.ssl;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class DummyRsaPrivateKey implements RSAPrivateKey
{
	public final BigInteger getModulus()
	{
		return (null);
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
