/*
 * Checks that installing a software certificate manager in OmieSecuritySoftware makes plain
 * HttpsURLConnection requests present that certificate to TlsServer, whose reply names the subject
 * it received. Both tests change JVM-wide defaults, which later tests in the same JVM inherit.
 */
package es.melrelor.security;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.melrelor.security.managers.ParametrizedSoftwareCertificateManager;
import es.melrelor.security.managers.WindowsSoftwareCertificateManager;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/**
 * Autenticación de cliente HTTPS con un certificado software.
 */
public class OmieSecuritySoftwareTest {

	@Test
	public void autenticaConElPKCS12() throws Exception {
		// El verificador de host que fija el cliente se instala con el certificado
		HostnameVerifier verificador = (host, session) -> false;
		OmieSecuritySoftware.setHostnameVerifier(verificador);
		OmieSecuritySoftware.setCertificateManager(
				new ParametrizedSoftwareCertificateManager(System.getProperty("card") + "/soft.p12", "clave"));
		assertSame(verificador, HttpsURLConnection.getDefaultHostnameVerifier());
		try (TlsServer server = new TlsServer()) {
			// The UID in the returned subject shows which certificate the handshake used.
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
