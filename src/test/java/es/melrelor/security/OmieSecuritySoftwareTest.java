package es.melrelor.security;

import static org.junit.Assert.assertTrue;

import es.melrelor.security.managers.ParametrizedSoftwareCertificateManager;
import es.melrelor.security.managers.WindowsSoftwareCertificateManager;

import org.junit.Test;

/**
 * Autenticación de cliente HTTPS con un certificado software.
 */
public class OmieSecuritySoftwareTest {

	@Test
	public void autenticaConElPKCS12() throws Exception {
		OmieSecuritySoftware.setCertificateManager(
				new ParametrizedSoftwareCertificateManager(System.getProperty("card") + "/soft.p12", "clave"));
		try (TlsServer server = new TlsServer()) {
			assertTrue(TlsServer.get(server.url()).contains("UID=SOFT01"));
		}
	}

	@Test
	public void autenticaConElAlmacenDeWindows() throws Exception {
		OmieSecuritySoftware.setCertificateManager(new WindowsSoftwareCertificateManager("WIN01"));
		try (TlsServer server = new TlsServer()) {
			assertTrue(TlsServer.get(server.url()).contains("UID=WIN01"));
		}
	}
}
