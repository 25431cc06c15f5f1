package es.melrelor.security.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import es.melrelor.security.managers.ParametrizedCertificateManager;
import es.melrelor.security.managers.RemoteCertificateManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * Servicio remoto del certificado de la tarjeta, con RemoteCertificateManager como cliente.
 */
public class RemoteCertificateServerTest {

	public static int puertoLibre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void sirveCadenaTamanoYFirmaSSL() throws Exception {
		ParametrizedCertificateManager card = new ParametrizedCertificateManager("TARJETA01", "1234");
		List<Object> verificados = new ArrayList<>();
		RemoteCertificateServer server = new RemoteCertificateServer(card, address -> verificados.add(address));
		int port = puertoLibre();
		server.start(port);
		try {
			RemoteCertificateManager remote = new RemoteCertificateManager("localhost", port);
			assertArrayEquals(card.getCertChain(), remote.getCertChain());
			assertEquals(256, remote.getKeySize());
			byte[] data = "resumen".getBytes(StandardCharsets.UTF_8);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			rsa.init(Cipher.DECRYPT_MODE, card.getCertificate().getPublicKey());
			assertArrayEquals(data, rsa.doFinal(remote.sign(data)));
			assertEquals("127.0.0.1", verificados.get(0));
		} finally {
			server.stop();
		}
		// stop() cierra el socket de escucha; el hilo que espera en accept() lo suelta en un momento
		RemoteCertificateManager remote = new RemoteCertificateManager("localhost", port);
		for (int i = 0; i < 20 && remote.getKeySize() != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, remote.getKeySize());
	}

	@Test
	public void cierraLaConexionQueElVerificadorRechaza() throws Exception {
		RemoteCertificateServer server = new RemoteCertificateServer(
				new ParametrizedCertificateManager("TARJETA01", "1234"), address -> false);
		int port = puertoLibre();
		server.start(port);
		try {
			assertNull(new RemoteCertificateManager("localhost", port).getCertChain());
		} finally {
			server.stop();
		}
	}
}
