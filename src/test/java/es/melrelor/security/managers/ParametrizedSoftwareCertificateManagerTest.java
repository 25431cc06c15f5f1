/*
 * Checks the P12-backed software manager loaded from a path and from the same file's bytes, plus
 * the messages for a missing file and a wrong password. P12 and verifica are shared with the other
 * manager tests.
 */
package es.melrelor.security.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.melrelor.security.messages.Messages;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Certificado software en fichero PKCS#12.
 */
public class ParametrizedSoftwareCertificateManagerTest {

	/**
	 * Built from the card system property; if that property is unset, string concatenation makes
	 * the path start with null.
	 */
	public static final String P12 = System.getProperty("card") + "/soft.p12";

	/** Comprueba una firma SHA1withRSA con el certificado. */
	public static boolean verifica(X509Certificate certificate, byte[] data, byte[] signature) throws Exception {
		// SHA1withRSA digests data itself, so data is the original message, unlike recupera, which
		// returns the raw signed bytes.
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate);
		verifier.update(data);
		return verifier.verify(signature);
	}

	@Test
	public void cargaElFicheroOSusBytesYFirma() throws Exception {
		byte[] data = "datos de la oferta".getBytes(StandardCharsets.UTF_8);
		for (ParametrizedSoftwareCertificateManager manager : new ParametrizedSoftwareCertificateManager[] {
				new ParametrizedSoftwareCertificateManager(P12, "clave"),
				new ParametrizedSoftwareCertificateManager(Files.readAllBytes(Paths.get(P12)), "clave")}) {
			assertEquals("SOFT01", manager.getCertificateName());
			X509Certificate[] chain = manager.getCertChain();
			assertEquals(2, chain.length);
			assertTrue(chain[0].getSubjectX500Principal().getName().contains("SOFT01"));
			assertTrue(chain[1].getSubjectX500Principal().getName().contains("OmieCA"));
			assertEquals(256, manager.getKeySize());
			assertTrue(verifica(chain[0], data, manager.sign(data)));
		}
	}

	@Test
	public void ficheroInexistenteOClaveErronea() {
		// Each row holds a path, a password and the message key expected in the exception:
		// fichero.nook for a missing file, pin.nook for a wrong password.
		String[][] casos = {{P12 + ".no", "clave", "fichero.nook"}, {P12, "otra", "pin.nook"}};
		for (String[] caso : casos) {
			try {
				new ParametrizedSoftwareCertificateManager(caso[0], caso[1]);
				// Reached only if the constructor did not throw; fail throws an AssertionError,
				// which is an Error rather than an Exception, so the catch below does not swallow
				// it.
				fail(caso[2]);
			} catch (Exception e) {
				assertEquals(Messages.getBundle().getString(caso[2]), e.getMessage());
			}
		}
	}
}
