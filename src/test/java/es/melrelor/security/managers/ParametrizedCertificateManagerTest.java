package es.melrelor.security.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * Certificado de la tarjeta (el token SoftHSM de stubs/card.sh) con UID y PIN dados.
 */
public class ParametrizedCertificateManagerTest {

	/** Recupera con la clave pública los datos firmados en bruto (PKCS#1 v1.5, CKM_RSA_PKCS). */
	static byte[] recupera(X509Certificate certificate, byte[] signature) throws Exception {
		// SunJCE is named so that no other installed provider serves this cipher. Decrypting with
		// the public key removes the block-type-1 padding.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		rsa.init(Cipher.DECRYPT_MODE, certificate.getPublicKey());
		// The result equals the bytes passed to sign. This shows the card adds no digest or
		// DigestInfo.
		return rsa.doFinal(signature);
	}

	@Test
	public void pinErroneoYLuegoElBueno() throws Exception {
		assertTrue(PKCS11Manager.getCertificateList().contains("TARJETA01"));
		try {
			// A wrong PIN fails in initPKCS11Connection with the text of the key pin.nook.
			new ParametrizedCertificateManager("TARJETA01", "0000").initPKCS11Connection();
			fail("PIN erróneo aceptado");
		} catch (Exception e) {
			assertEquals(Messages.getBundle().getString("pin.nook"), e.getMessage());
		}
		// El mismo manejador de la tarjeta, tras un PIN erróneo, inicia la sesión con el bueno
		PKCS11Manager tarjeta = PKCS11Manager.getInstance("TARJETA01");
		try {
			tarjeta.initializeSession("0000");
			fail("PIN erróneo aceptado");
		} catch (Exception e) {
			assertEquals(Messages.getBundle().getString("pin.nook"), e.getMessage());
		}
		tarjeta.initializeSession("1234");
		byte[] data = "resumen a firmar".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, recupera(tarjeta.getCertificate(), tarjeta.sign(data)));

		ParametrizedCertificateManager manager = new ParametrizedCertificateManager("TARJETA01", "1234");
		manager.initPKCS11Connection();
		assertEquals("TARJETA01", manager.getCertificateName());
		X509Certificate[] chain = manager.getCertChain();
		// chain[0] is the card's own certificate, and chain[1] is its issuer, OmieCA.
		assertTrue(chain[0].getSubjectX500Principal().getName().contains("TARJETA01"));
		assertTrue(chain[1].getSubjectX500Principal().getName().contains("OmieCA"));
		assertEquals(256, manager.getKeySize());
		assertArrayEquals(data, recupera(chain[0], manager.sign(data)));
	}
}
