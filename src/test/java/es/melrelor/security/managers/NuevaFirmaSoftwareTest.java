/*
 * Checks NuevaFirmaSoftware against the software manager installed in OmieSecuritySoftware. The
 * ini call selects a certificate by uid, hashData produces the value that is signed, and
 * preparaFirma readies the key from the installed manager, from a P12 path or from the P12 bytes.
 * Every signature is checked with SHA1withRSA verification over the hash.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.P12;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertTrue;

import es.melrelor.security.OmieSecuritySoftware;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Firma con NuevaFirmaSoftware y un PKCS#12: el del gestor instalado, una ruta o unos bytes.
 */
public class NuevaFirmaSoftwareTest {

	@Test
	public void preparaYFirma() throws Exception {
		ParametrizedSoftwareCertificateManager manager = new ParametrizedSoftwareCertificateManager(P12, "clave");
		OmieSecuritySoftware.setCertificateManager(manager);
		NuevaFirmaSoftware firma = new NuevaFirmaSoftware();
		// Given in lower case, while the certificate name and the later preparaFirma calls use
		// SOFT01.
		firma.ini("soft01");
		byte[] hash = firma.hashData("documento".getBytes(StandardCharsets.UTF_8));
		assertTrue(firma.preparaFirma("clave"));
		assertTrue(verifica(manager.getCertificate(), hash, firma.signData(hash)));
		assertTrue(firma.preparaFirma("SOFT01", P12, "clave"));
		assertTrue(verifica(manager.getCertificate(), hash, firma.signData(hash)));
		assertTrue(firma.preparaFirma("SOFT01", Files.readAllBytes(Paths.get(P12)), "clave"));
		assertTrue(verifica(manager.getCertificate(), hash, firma.signData(hash)));
	}

	@Test
	public void preparaConElAlmacenDeWindows() throws Exception {
		WindowsSoftwareCertificateManager manager = new WindowsSoftwareCertificateManager("WIN01");
		OmieSecuritySoftware.setCertificateManager(manager);
		NuevaFirmaSoftware firma = new NuevaFirmaSoftware();
		firma.ini("WIN01");
		// With the Windows store manager installed, preparaFirma is called with a null password
		// and still succeeds.
		assertTrue(firma.preparaFirma(null));
		byte[] hash = firma.hashData("documento".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifica(manager.getCertificate(), hash, firma.signData(hash)));
		// Con el almacén instalado, un PKCS#12 se abre con su propia clave
		firma.ini("soft01");
		assertTrue(firma.preparaFirma("SOFT01", P12, "clave"));
		assertTrue(firma.preparaFirma("SOFT01", Files.readAllBytes(Paths.get(P12)), "clave"));
	}
}
