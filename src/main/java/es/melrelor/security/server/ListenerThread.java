/*
 * Accepts TCP connections on a fixed port and gives each one from an address the Verifier approves
 * its own RequestHandler thread, closing the rest. The constructor binds the socket and caches a
 * signature key from the ThreadDatos table. The run method loops on accept until terminate closes
 * the socket, which ends the loop by making the blocked accept throw.
 */
package es.melrelor.security.server;

import es.melrelor.security.interfaces.Verifier;
import es.melrelor.security.managers.BasicPKCS11CertificateManager;
import es.melrelor.security.managers.ThreadDatos;
import es.melrelor.security.messages.Messages;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.PrivateKey;
import java.util.Enumeration;

final class ListenerThread extends Thread {

	private Thread ownerThread;

	private RemoteCertificateServer server;

	private BasicPKCS11CertificateManager certificateManager;

	private ServerSocket serverSocket;

	private Verifier verifier;

	private PrivateKey signatureKey;

	public ListenerThread(int port, BasicPKCS11CertificateManager certificateManager, Verifier verifier, Thread thread,
	        RemoteCertificateServer server) throws IOException {
		ownerThread = thread;
		this.server = server;
		this.certificateManager = certificateManager;
		this.verifier = verifier;

		try {
			serverSocket = new ServerSocket();

			// Address reuse has to be enabled before bind for it to affect the bind, so the socket
			// is created unbound first.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port));

		} catch (Exception e) {
			RemoteCertificateServer.logger.error("Excepci\u00f3n reusando puerto del servicio", e);
			// On a failed bind the socket is closed and the exception rethrown, so a failed
			// construction does not keep the port socket open.
			serverSocket.close();
			throw e;
		}

		// Only the first entry the enumeration yields is used; with an empty table signatureKey
		// stays null.
		Enumeration enumera = ThreadDatos.getHtSignatureKey().keys();

		if (enumera.hasMoreElements()) {

			String clave_id_signature = (String) enumera.nextElement();

			signatureKey = (PrivateKey) ThreadDatos.getHtSignatureKey()
			        .get(clave_id_signature);
		}
	}

	/**
	 * Closing the socket makes a blocked accept in run throw SocketException, after which the loop
	 * sees the closed socket and returns.
	 */
	public final void terminate() {

		if (!serverSocket.isClosed()) {

			try {
				RemoteCertificateServer.logger.info(Messages.getBundle().getString("remoteCertificateServer.parandoServicio"));
				serverSocket.close();
			} catch (Exception e) {
			}
		}

	}

	public final void run() {

		RemoteCertificateServer.logger.info(Messages.getBundle().getString("remoteCertificateServer.arrancandoServicio"));

		while (!serverSocket.isClosed()) {

			try {
				Socket socket = serverSocket.accept();

				String address = socket.getInetAddress().getHostAddress();

				if (verifier.verify(address)) {
					RequestHandler request = new RequestHandler(socket, certificateManager, ownerThread, server);
					request.start();
				} else {
					RemoteCertificateServer.logger.info(Messages.getBundle().getString("remoteCertificateServer.rechazandoConexion") + address);
					socket.close();
				}

			} catch (SocketException e) {

				// A SocketException after terminate is the normal shutdown path, so it is logged
				// only while the socket is still open.
				if (!serverSocket.isClosed())
					RemoteCertificateServer.logger.debug(Messages.getBundle().getString("exceptions.remoteCertificateServer.excepcionDesconocida"), e);

			} catch (Exception e) {
				RemoteCertificateServer.logger.debug(Messages.getBundle().getString("exceptions.remoteCertificateServer.excepcionDesconocida"), e);
			}
		}

	}

	public final PrivateKey getSignatureKey_() {
		return signatureKey;
	}

	public final void setSignatureKey_(PrivateKey signatureKey) {
		this.signatureKey = signatureKey;
	}

}
