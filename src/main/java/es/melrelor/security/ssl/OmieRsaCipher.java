/*
 * Implements a JCE cipher engine whose behaviour is picked by the key given to engineInit. With a
 * public key, engineDoFinal encrypts through an internal SunJCE "RSA/ECB/PKCS1Padding" cipher.
 * With any other key, it passes the data to the sign method of the certificate manager from
 * OmieSecurity.getCertificateManager(). The mode field carries that choice between calls, and
 * pendingInput carries the array from engineUpdate to a later engineDoFinal.
 */
package es.melrelor.security.ssl;

import es.melrelor.security.OmieSecurity;
import es.melrelor.security.messages.Messages;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;

public final class OmieRsaCipher extends CipherSpi
{
	private static final Logger LOG = Logger.getLogger(OmieRsaCipher.class);	
	/**
	 * Private mode markers, unrelated to the javax.crypto.Cipher opmode values; a new instance
	 * starts with mode 0, that is ENCRYPT_MODE.
	 */
	private static final int ENCRYPT_MODE = 0;
	private static final int SIGN_MODE = 1;

	private Cipher rsaCipher;
	private int mode;
	/**
	 * Reference to the array last given to engineUpdate, signed by engineDoFinal when that is
	 * called with a null input.
	 */
	private byte[] pendingInput;

	public OmieRsaCipher()
	{
		try
		{
			// A lookup failure is only logged, with text from the Messages bundle, and leaves
			// rsaCipher null.
			rsaCipher = Cipher.getInstance ("RSA/ECB/PKCS1Padding","SunJCE");
		}
		
		catch (Exception e)
		{
			LOG.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		}
	}

	protected final byte[] engineDoFinal (byte[] input, int offset, int length)
			throws BadPaddingException, IllegalBlockSizeException
	{
		if (mode == ENCRYPT_MODE)
			return rsaCipher.doFinal (input, offset, length);
		else
		{
			// En modo firma se firma la entrada con el certificado
			if (input == null)
				input = pendingInput;
			try
			{
				// The manager is fetched from the static OmieSecurity accessor on each call, and
				// any exception there or in sign is logged and turned into a null result.
				return (OmieSecurity.getCertificateManager().sign (input));
			} catch (Exception e)
			{
				LOG.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
                return(null);
			}
		}
	}

	protected final int engineDoFinal (byte[] input, int offset, int length, byte[] output, int outputOffset)
	{
		if (mode == ENCRYPT_MODE)
			return (0);
		else
		{
			return (0);
		}
	}

	protected final int engineGetBlockSize ()
	{
		if (mode == ENCRYPT_MODE)
			return (0);
		else
		{
			return (0);
		}
	}

	protected final byte[] engineGetIV ()
	{
		if (mode == ENCRYPT_MODE)
			return (null);
		else
		{
			return (null);
		}
	}

	protected final int engineGetKeySize (Key key)
	{
		// Size in bytes from the modulus: toByteArray adds a leading sign byte when the top bit is
		// set, so a 2048-bit modulus gives 257 bytes and this returns 256; any other key takes the
		// certificate manager's size.
		if (key instanceof RSAPublicKey)
			return (((RSAPublicKey)key).getModulus ().toByteArray ().length - 1);
		else
		{
			return (OmieSecurity.getCertificateManager ().getKeySize ());
		}
	}

	protected final int engineGetOutputSize (int inputLength)
	{
		if (mode == ENCRYPT_MODE)
			return (0);
		else
		{
			return (0);
		}
	}

	protected final AlgorithmParameters engineGetParameters ()
	{
		if (mode == ENCRYPT_MODE)
			return (null);
		else
		{
			return (null);
		}
	}

	protected final void engineInit (int mode,
			Key key,
			AlgorithmParameters params,
			SecureRandom random)
	{
		if (mode == ENCRYPT_MODE)
		{
		}

		else
		{
		}
	}

	/**
	 * The only init overload that changes mode: a PublicKey initializes the inner cipher with the
	 * caller's opmode and selects encryption, while any other key selects signing and leaves the
	 * inner cipher untouched.
	 */
	protected final void engineInit (int mode, Key key, SecureRandom random)
			throws InvalidKeyException
	{
		if (key instanceof PublicKey)
		{
			rsaCipher.init (mode, key, random);
			this.mode = ENCRYPT_MODE;
		}
		else
		{
			this.mode = SIGN_MODE;
		}
	}

	protected final void engineInit (int mode,
			Key key,
			AlgorithmParameterSpec params,
			SecureRandom random)
	{
		if (mode == ENCRYPT_MODE)
		{
		}

		else
		{
		}
	}

	protected final void engineSetMode (String mode)
	{
		if (this.mode == ENCRYPT_MODE)
		{
		}

		else
		{
		}
	}

	protected final void engineSetPadding (String padding)
	{
		if (this.mode == ENCRYPT_MODE)
		{
		}

		else
		{
		}
	}

	protected final Key engineUnwrap (byte[] wrapped, String wrappedKeyAlgorithm, int wrappedKeyType)
	{
		return (null);
	}

	protected final byte[] engineUpdate (byte[] input, int offset, int length)
	{
		pendingInput = input;
		if (mode == ENCRYPT_MODE)
		{
			return (null);
		}
		else
		{
			return (null);
		}
	}

	protected final int engineUpdate (byte[] input, int offset, int length, byte[] output, int outputOffset)
	{
		if (mode == ENCRYPT_MODE)
		{
			return (0);
		}
		else
		{
			return (0);
		}
	}

	protected final byte[] engineWrap (Key key) throws InvalidKeyException,
			IllegalBlockSizeException
	{
		// Wrapping always goes to the inner RSA cipher, so it depends on the PublicKey branch of
		// engineInit having initialized it.
		return (rsaCipher.wrap (key));
	}
}
