/*
 * Opens a PKCS#11 connection through the given certificate manager, then hands serving on a port
 * to a listener thread. The constructor takes a signature key from the table shared through
 * ThreadDatos. stop only acts after start has created the listener.
 */
package es.melrelor.security.server;

import es.melrelor.security.interfaces.Verifier;
import es.melrelor.security.managers.BasicPKCS11CertificateManager;
import es.melrelor.security.managers.ThreadDatos;
import es.melrelor.security.messages.Messages;

import java.security.PrivateKey;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class RemoteCertificateServer {

	static final Logger logger = Logger.getLogger(RemoteCertificateServer.class);

	private BasicPKCS11CertificateManager certificateManager;

	private Verifier verifier;

	private ListenerThread listener;

	/**
	 * Key under the first id the table's key enumeration yields; stays null when the table is
	 * empty.
	 */
	public PrivateKey signatureKey_;

	public RemoteCertificateServer(BasicPKCS11CertificateManager certificateManager, Verifier verifier) {

		this.certificateManager = certificateManager;
		this.verifier = verifier;

		Enumeration enumera = ThreadDatos.getHtSignatureKey().keys();

		if (enumera.hasMoreElements()) {

			String clave_id_signature = (String) enumera.nextElement();

			signatureKey_ = (PrivateKey) ThreadDatos.getHtSignatureKey()
			        .get(clave_id_signature);
		}
	}

	public void start(int port) {

		try {

			// Fails before any PKCS#11 work when no manager was supplied.
			if (certificateManager == null) {

				logger.error(Messages.getBundle().getString("exceptions.remoteCertificateServer.noExisteManejadorSSL"));
				throw new Exception(Messages.getBundle().getString("exceptions.remoteCertificateServer.noExisteManejadorSSL"));
			}

			// The connection is opened before the listener, which receives this manager, starts.
			certificateManager.initPKCS11Connection();

			Enumeration enumera = ThreadDatos.getHtSignatureKey().keys();

			if (enumera.hasMoreElements()) {

				String clave_id_signature = (String) enumera.nextElement();

			}

			listener = new ListenerThread(port, certificateManager, verifier, Thread.currentThread(), this);
			listener.start();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	public void stop() {

		// Null until start reaches the listener, so an earlier stop does nothing.
		if (listener != null) {
			listener.terminate();
		}

	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T lets a checked throwable pass undeclared; nothing is ever returned.
		throw (T) thrown;
	}

}
