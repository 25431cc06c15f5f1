/*
 * Runs a single-threaded HTTPS responder on loopback for the authentication tests. The constructor
 * loads the server key from the directory named by the "card" system property, binds an ephemeral
 * port and starts a daemon thread running serve. url() gives clients the chosen port. get() makes
 * the request through the JVM defaults that the tests install, and close() ends the accept loop.
 */
package es.melrelor.security;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Servidor HTTPS de prueba en loopback: exige certificado de cliente (JSSE comprueba que el cliente
 * firma con su clave) y responde con el sujeto del certificado recibido.
 */
public final class TlsServer implements Closeable {

	/**
	 * Bound to port 0, so the system picks the port and clients must reach it through url().
	 */
	private final SSLServerSocket server;

	public TlsServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("card") + "/server.p12")) {
			keyStore.load(in, "servidor".toCharArray());
		}
		// The SunX509 key manager supplies the server's own certificate and key from the loaded
		// keystore.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, "servidor".toCharArray());
		// Accepts every client chain without checks, so a client certificate from any issuer gets
		// through. The empty accepted-issuers array names no preferred authority in the
		// certificate request.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
		context.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
		// Backlog of 5, listening on the loopback address only.
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Without this the handshake could finish with no client certificate, and
		// getPeerCertificates in serve would throw.
		server.setNeedClientAuth(true);
		// A daemon thread, so a server left open does not keep the JVM running.
		Thread thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	public String url() {
		return "https://localhost:" + server.getLocalPort() + "/";
	}

	/** Pide la URL con HttpsURLConnection, como un programa cliente, y devuelve el cuerpo. */
	public static String get(String url) throws IOException {
		// No socket factory or verifier is set on the connection, so the defaults the test
		// installed decide which client certificate is presented.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void serve() {
		// After close(), accept throws, the catch swallows it, and this condition then ends the
		// loop.
		while (!server.isClosed()) {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				// A 20 s read timeout keeps a client that never ends its request from blocking the
				// only serving thread.
				socket.setSoTimeout(20000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Discards the request line and headers up to the blank line; no request body is
				// read.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				// Element 0 of the peer chain is the client's own certificate.
				X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
				byte[] body = client.getSubjectX500Principal().toString().getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				// Content-Length and Connection: close let the client read exactly the body and
				// then stop.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				// conexión fallida o servidor cerrado: se sigue con la siguiente
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
