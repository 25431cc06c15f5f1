/*
 * Checks the Windows store manager: it finds a certificate by uid, whose chain has the CA second,
 * and signs so that SHA1withRSA verifies. Unknown, expired and usage-less uids all fail with the
 * same not-found message.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Certificados del almacén de Windows (sustituto SunMSCAPI de stubs/ sobre target/card/store.p12).
 */
public class WindowsSoftwareCertificateManagerTest {

	@Test
	public void buscaPorUidYFirma() throws Exception {
		// Lower-case win01 still finds the WIN01 subject, and getCertificateName returns the uid
		// exactly as passed, not as it appears in the subject.
		WindowsSoftwareCertificateManager manager = new WindowsSoftwareCertificateManager("win01");
		assertEquals("win01", manager.getCertificateName());
		assertTrue(manager.getCertChain()[0].getSubjectX500Principal().getName().contains("WIN01"));
		assertTrue(manager.getCertChain()[1].getSubjectX500Principal().getName().contains("OmieCA"));
		assertEquals(256, manager.getKeySize());
		byte[] data = "datos".getBytes(StandardCharsets.UTF_8);
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
	}

	@Test
	public void descartaDesconocidosCaducadosYSinUsos() {
		for (String uid : new String[] {"NOEXISTE", "CADUCADO", "SINUSO"}) {
			try {
				new WindowsSoftwareCertificateManager(uid);
				fail(uid);
			} catch (Exception e) {
				assertEquals("Certificate " + uid + " has not been found.", e.getMessage());
			}
		}
	}
}
