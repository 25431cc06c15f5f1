/*
 * Runs RemoteCertificateServer over the card manager on a free loopback port and talks to it with
 * RemoteCertificateManager. The tests cover the chain, key size and raw RSA signing, the address
 * verifier callback, refusal, a busy port and stop. The last test replaces the server with a
 * hand-written one that speaks the same int-framed protocol but splits each reply, so the client
 * must keep reading until the announced length.
 */
package es.melrelor.security.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.melrelor.security.managers.ParametrizedCertificateManager;
import es.melrelor.security.managers.RemoteCertificateManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * Servicio remoto del certificado de la tarjeta, con RemoteCertificateManager como cliente.
 */
public class RemoteCertificateServerTest {

	/**
	 * Binding port 0 lets the system pick a free port, which is closed at once, so another process
	 * could take it before the caller binds it.
	 */
	public static int puertoLibre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void sirveCadenaTamanoYFirmaSSL() throws Exception {
		ParametrizedCertificateManager card = new ParametrizedCertificateManager("TARJETA01", "1234");
		List<Object> verificados = new ArrayList<>();
		// The verifier records each client address and returns the result of ArrayList.add, which
		// is always true, so every connection is accepted.
		RemoteCertificateServer server = new RemoteCertificateServer(card, address -> verificados.add(address));
		int port = puertoLibre();
		server.start(port);
		try {
			RemoteCertificateManager remote = new RemoteCertificateManager("localhost", port);
			assertArrayEquals(card.getCertChain(), remote.getCertChain());
			assertEquals(256, remote.getKeySize());
			byte[] data = "resumen".getBytes(StandardCharsets.UTF_8);
			// Decrypting with the public key under PKCS1 padding yields the original bytes, so the
			// remote signature is a raw PKCS#1 v1.5 operation with no digest added.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			rsa.init(Cipher.DECRYPT_MODE, card.getCertificate().getPublicKey());
			assertArrayEquals(data, rsa.doFinal(remote.sign(data)));
			// The client connected through localhost, so the verifier received the loopback
			// address as the string 127.0.0.1.
			assertEquals("127.0.0.1", verificados.get(0));
		} finally {
			server.stop();
		}
		// stop() cierra el socket de escucha; el hilo que espera en accept() lo suelta en un momento
		RemoteCertificateManager remote = new RemoteCertificateManager("localhost", port);
		// Polls up to 20 times at 100 ms, about two seconds, because the accepting thread can
		// still serve a connection just after stop; the assertion treats a key size of 0 as no
		// answer.
		for (int i = 0; i < 20 && remote.getKeySize() != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, remote.getKeySize());
	}

	@Test
	public void cierraLaConexionQueElVerificadorRechaza() throws Exception {
		// The verifier returns false for every address, so the client's getCertChain comes back
		// null.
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

	@Test
	public void noArrancaEnUnPuertoOcupado() throws Exception {
		RemoteCertificateServer server = new RemoteCertificateServer(
				new ParametrizedCertificateManager("TARJETA01", "1234"), address -> true);
		try (ServerSocket ocupado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.start(ocupado.getLocalPort());
			fail("Servicio arrancado en un puerto ocupado");
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof BindException);
		}
	}

	/** Un servicio que entrega cada respuesta en dos partes, con una pausa entre ellas. */
	@Test
	public void leeRespuestasQueLleganEnVariasPartes() throws Exception {
		X509Certificate certificate = new ParametrizedCertificateManager("TARJETA01", "1234").getCertificate();
		ByteArrayOutputStream serializado = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(serializado)) {
			out.writeObject(certificate);
		}
		// 256 bytes of value 7, matching the 256 key size seen elsewhere; the stub returns it
		// verbatim.
		byte[] firma = new byte[256];
		Arrays.fill(firma, (byte) 7);
		// Backlog 2 for the two client requests, certificate first and signature second, served
		// one after the other by the loop below.
		try (ServerSocket servicio = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			CompletableFuture<Void> respuestas = CompletableFuture.runAsync(() -> {
				for (int peticion = 0; peticion < 2; peticion++) {
					try (Socket socket = servicio.accept()) {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						// Each request starts with an operation code and a second int that is read
						// and ignored; a signing request then carries a length-prefixed payload,
						// drained after the reply length is written.
						boolean cadena = in.readInt() == RemoteCertificateManager.REMOTE_GETCERTIFICATE;
						in.readInt();
						byte[] respuesta = cadena ? serializado.toByteArray() : firma;
						if (cadena) {
							// The certificate reply has an extra int 1 before the length, while
							// the signature reply is only the length and the bytes.
							out.writeInt(1);
						}
						out.writeInt(respuesta.length);
						if (!cadena) {
							in.readFully(new byte[in.readInt()]);
						}
						// Sends 10 bytes, flushes, waits 300 ms, then sends the rest, so a client
						// that did a single read would get a short buffer.
						out.write(respuesta, 0, 10);
						out.flush();
						Thread.sleep(300);
						out.write(respuesta, 10, respuesta.length - 10);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			RemoteCertificateManager remote = new RemoteCertificateManager("localhost", servicio.getLocalPort());
			// Certificate equality compares encoded forms, so the deserialized reply must match
			// the card's certificate exactly.
			assertEquals(certificate, remote.getCertificate());
			assertArrayEquals(firma, remote.sign("resumen".getBytes(StandardCharsets.UTF_8)));
			respuestas.join();
		}
	}
}
