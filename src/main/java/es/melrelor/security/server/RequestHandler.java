/*
 * Serves one request per accepted connection: it reads two ints, a request code and a certificate
 * type, then answers on the same socket, which is closed in a finally block. Certificate requests
 * return a count followed by length-prefixed, Java-serialized X509Certificate objects. Key-length
 * requests return one int. Signing requests send the key size, read a length-prefixed message and
 * write the raw signature bytes. Any failure is logged as a warning before the connection is
 * closed.
 */
package es.melrelor.security.server;

import es.melrelor.security.managers.BasicPKCS11CertificateManager;
import es.melrelor.security.managers.NuevaFirma;
import es.melrelor.security.managers.RemoteCertificateManager;
import es.melrelor.security.managers.ThreadDatos;
import es.melrelor.security.messages.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

class RequestHandler extends Thread {

	private static final Logger logger = Logger.getLogger(RequestHandler.class);

	private Thread thread;

	private RemoteCertificateServer server;

	private Socket socket;

	private BasicPKCS11CertificateManager certificateManager;

	public RequestHandler(Socket socket, BasicPKCS11CertificateManager certificateManager, Thread thread,
	        RemoteCertificateServer server) {
		this.socket = socket;
		this.certificateManager = certificateManager;
	}

	public void run() {

		try {

			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			// One request per connection: request code, then certificate type
			int request = in.readInt();

			int type = in.readInt();

			switch (request) {

			case RemoteCertificateManager.REMOTE_GETCERTIFICATE:
				X509Certificate [] certificates;
				logger.info(Messages.getBundle().getString("requestHandler.peticionCertificados")
						+ socket.getInetAddress().getHostAddress());
				ObjectOutputStream cout;
				// The type only picks which debug message is logged; the chain comes from
				// getCertChain either way.
				if (type == RemoteCertificateManager.REMOTE_SSL_CERTIFICATE) {
					logger.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));
					certificates = certificateManager.getCertChain();
				}
				else {
					logger.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoFirmaDigital"));
					certificates = certificateManager.getCertChain();
				}

				out.writeInt(certificates.length);

				for (int i = 0; i < certificates.length; i++) {

					// Each certificate gets its own ObjectOutputStream, so every entry carries its
					// own stream header and can be deserialized on its own. For example, a
					// three-certificate chain is written as 3, then a length and the bytes for
					// each certificate.
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					cout = new ObjectOutputStream(bOut);
					cout.writeObject(certificates[i]);

					logger.debug("cert[" + i + "] = "
							+ certificates[i].getSubjectDN().toString());

					out.writeInt(bOut.size());
					out.write(bOut.toByteArray());
				}
				break;

			case RemoteCertificateManager.REMOTE_GETKEYLENGTH:
				int keySize;
				logger.info(Messages.getBundle().getString("requestHandler.peticionLongitudClave")
						+ socket.getInetAddress().getHostAddress());
				if (type == RemoteCertificateManager.REMOTE_SSL_CERTIFICATE) {
					logger.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));
					keySize = certificateManager.getKeySize();
				} else {
					logger.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoFirmaDigital"));
					keySize = certificateManager.getKeySize();
				}

				// The logged value is keySize multiplied by eight, while the int sent to the
				// client is keySize itself.
				logger.debug(Messages.getBundle().getString("requestHandler.longitudClave") + (keySize * 8));
				out.writeInt(keySize);
				break;

			case RemoteCertificateManager.REMOTE_SIGNDATA:

				logger.info(Messages.getBundle().getString("requestHandler.peticionFirmaDigital")
						+ socket.getInetAddress().getHostAddress());

				if (type == RemoteCertificateManager.REMOTE_SSL_CERTIFICATE) {

					logger.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));

					// The key size is written before the message is read; the signature written
					// later has no length prefix.
					out.writeInt(certificateManager.getKeySize());

				} else {
					logger.debug(Messages.getBundle()
							.getString("requestHandler.tipoCertificadoFirmaDigital"));

					out.writeInt(certificateManager.getKeySize());
				}

				// The message length is read as a signed int, and a negative value fails array
				// creation and lands in the catch block. readFully blocks until that many bytes
				// arrive, or throws EOFException if the stream ends first.
				byte[] msg = new byte[in.readInt()];
				in.readFully(msg);

				byte[] signature;

				if (type == RemoteCertificateManager.REMOTE_SSL_CERTIFICATE) {

					String alias = certificateManager.getCertificateName();

					signature = certificateManager.getPKCS11Manager().sign(msg);

				} else {

					// Digital-signature requests use whichever key the ThreadDatos table
					// enumerates first, set on a fresh NuevaFirma for each request.
					Enumeration enumera = ThreadDatos.getHtSignatureKey().keys();

					String clave_id_signature = "";

					if (enumera.hasMoreElements()) {
						clave_id_signature = (String) enumera.nextElement();
					}

					NuevaFirma nFirma = new NuevaFirma();
					nFirma.setSignatureKey_((PrivateKey) ThreadDatos.getHtSignatureKey()
							.get(clave_id_signature));
					signature = nFirma.signData(msg);
				}

				out.write(signature);
				break;

			// Unknown request codes write nothing; the connection is simply closed.
			default:
			}

		} catch (Exception ex) {
			logger.warn(Messages.getBundle().getString("exceptions.requestHandler.errorPeticion"), ex);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

	}

}
