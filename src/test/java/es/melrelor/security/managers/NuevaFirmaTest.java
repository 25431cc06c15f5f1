package es.melrelor.security.managers;

import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.melrelor.security.server.RemoteCertificateServer;
import es.melrelor.security.server.RemoteCertificateServerTest;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Firma con NuevaFirma (proveedor PKCS#11 de IAIK) en la tarjeta, y con la clave que prepara,
 * desde el servicio remoto con el certificado de firma.
 */
public class NuevaFirmaTest {

	@Test
	public void preparaFirmaYSirveLaClaveAlServicioRemoto() throws Exception {
		NuevaFirma firma = new NuevaFirma();
		firma.ini("TARJETA01", "1234");
		firma.iniEnvio();
		try {
			// A wrong PIN throws, while an unknown UID only returns false, as checked further
			// down.
			firma.preparaFirma("TARJETA01", "0000");
			fail("PIN erróneo aceptado");
		} catch (Exception e) {
			// PIN incorrecto
		}
		assertTrue(firma.preparaFirma("TARJETA01", "1234"));
		// This is a separate manager on the same card. It supplies the certificate for
		// verification and backs the remote service.
		ParametrizedCertificateManager card = new ParametrizedCertificateManager("TARJETA01", "1234");
		X509Certificate certificate = card.getCertificate();
		byte[] hash = firma.hashData("documento".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifica(certificate, hash, firma.signData(hash)));

		int port = RemoteCertificateServerTest.puertoLibre();
		RemoteCertificateServer server = new RemoteCertificateServer(card, address -> true);
		server.start(port);
		try {
			RemoteCertificateManager remote = new RemoteCertificateManager("localhost", port);
			// After setSignCertificate, the remote signature verifies as SHA1withRSA over the
			// hash.
			remote.setSignCertificate();
			assertTrue(verifica(certificate, hash, remote.sign(hash)));
		} finally {
			server.stop();
		}

		// Sin certificado con ese UID en la tarjeta: no hay firma, y no es un PIN incorrecto
		NuevaFirma otra = new NuevaFirma();
		otra.ini("NOEXISTE", "1234");
		assertFalse(otra.preparaFirma("TARJETA01", "1234"));

		firma.destroy();
		// destroy must leave no installed provider whose name contains "IAIK".
		for (Provider provider : Security.getProviders()) {
			assertFalse(provider.getName(), provider.getName().contains("IAIK"));
		}
	}
}
