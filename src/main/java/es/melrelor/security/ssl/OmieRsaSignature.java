/*
 * Implements a sign-only RSA PKCS#1 v1.5 signature service. Data passed to engineUpdate is hashed
 * locally. engineSign then puts the DER DigestInfo prefix of the chosen hash in front of the hash
 * and hands that buffer to OmieSecurity's certificate manager, which produces the signature. The
 * four nested subclasses fix the hash algorithm and prefix, and they are what SslProvider
 * registers. Initialisation accepts only a DummyRsaPrivateKey, and verification and parameters are
 * refused.
 */
package es.melrelor.security.ssl;

import es.melrelor.security.OmieSecurity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Firma RSA PKCS#1 v1.5 con la clave DummyRsaPrivateKey: el manejador de certificado de OmieSecurity
 * firma el DigestInfo del resumen, como OmieRsaCipher en modo firma. Es la firma que pide JSSE
 * para autenticar al cliente con el certificado de la tarjeta.
 */
public class OmieRsaSignature extends SignatureSpi
{
	private final MessageDigest digest;
	private final byte[] digestInfo;

	private OmieRsaSignature(String algorithm, String digestInfo) throws NoSuchAlgorithmException
	{
		this.digest = MessageDigest.getInstance(algorithm);
		// Each prefix starts with 0x30, so the sign bit is clear and toByteArray returns exactly
		// the written bytes, with no extra leading zero.
		this.digestInfo = new BigInteger(digestInfo, 16).toByteArray();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		// The key is neither stored nor used; the check only ties this service to the placeholder
		// key, while the real signing is done by the certificate manager.
		if (!(privateKey instanceof DummyRsaPrivateKey))
			throw new InvalidKeyException("Solo DummyRsaPrivateKey");
		// Resetting drops input from any earlier unfinished signing, so a reused instance starts
		// from an empty hash.
		digest.reset();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		throw new InvalidKeyException("Solo firma");
	}

	protected void engineUpdate(byte b)
	{
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		digest.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.writeBytes(digestInfo);
		// digest() also resets the MessageDigest. For SHA-256 the buffer is 19 prefix bytes plus
		// 32 hash bytes, 51 in all.
		data.writeBytes(digest.digest());
		try
		{
			// Any exception from the manager is wrapped, so JSSE only ever sees a
			// SignatureException.
			return (OmieSecurity.getCertificateManager().sign(data.toByteArray()));
		} catch (Exception e)
		{
			throw new SignatureException(e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		throw new SignatureException("Solo firma");
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException(param);
	}

	@Deprecated
	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException(param);
	}

	/** Prefijos DER del DigestInfo de cada resumen. */
	public static final class SHA1 extends OmieRsaSignature
	{
		public SHA1() throws NoSuchAlgorithmException
		{
			super("SHA-1", "3021300906052b0e03021a05000414");
		}
	}

	public static final class SHA256 extends OmieRsaSignature
	{
		public SHA256() throws NoSuchAlgorithmException
		{
			super("SHA-256", "3031300d060960864801650304020105000420");
		}
	}

	public static final class SHA384 extends OmieRsaSignature
	{
		public SHA384() throws NoSuchAlgorithmException
		{
			super("SHA-384", "3041300d060960864801650304020205000430");
		}
	}

	public static final class SHA512 extends OmieRsaSignature
	{
		public SHA512() throws NoSuchAlgorithmException
		{
			super("SHA-512", "3051300d060960864801650304020305000440");
		}
	}
}
