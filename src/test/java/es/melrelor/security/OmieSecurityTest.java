/*
 * Checks that OmieSecurity routes TLS client authentication through the card manager, first
 * directly and then through a RemoteCertificateServer. That server wraps the same card and is
 * reached by RemoteCertificateManager on a free local port. Both paths must yield the same subject
 * UID.
 */
package es.melrelor.security;

import static org.junit.Assert.assertTrue;

import es.melrelor.security.managers.ParametrizedCertificateManager;
import es.melrelor.security.managers.RemoteCertificateManager;
import es.melrelor.security.server.RemoteCertificateServer;
import es.melrelor.security.server.RemoteCertificateServerTest;


import org.junit.Test;

/**
 * Autenticación de cliente HTTPS firmada por la tarjeta, directamente y a través del servicio remoto.
 */
public class OmieSecurityTest {

	@Test
	public void autenticaConLaTarjetaYConElServicioRemoto() throws Exception {
		ParametrizedCertificateManager card = new ParametrizedCertificateManager("TARJETA01", "1234");
		OmieSecurity.setCertificateManager(card);
		try (TlsServer server = new TlsServer()) {
			assertTrue(TlsServer.get(server.url()).contains("UID=TARJETA01"));

			int port = RemoteCertificateServerTest.puertoLibre();
			// The predicate admits every client address, so the loopback connection is served.
			RemoteCertificateServer remote = new RemoteCertificateServer(card, address -> true);
			remote.start(port);
			try {
				OmieSecurity.setCertificateManager(new RemoteCertificateManager("localhost", port));
				assertTrue(TlsServer.get(server.url()).contains("UID=TARJETA01"));
			} finally {
				// Stopped in finally so the listening port does not outlive a failed assertion.
				remote.stop();
			}
		}
	}
}
