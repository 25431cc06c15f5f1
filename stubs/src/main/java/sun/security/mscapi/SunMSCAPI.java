/*
 * Sustituto (stand-in) del proveedor SunMSCAPI del JDK de Windows, que aquí no existe: el almacén
 * de certificados de Windows ("Windows-MY") es un fichero PKCS#12 que nombran las propiedades
 * sunmscapi.store (ruta) y sunmscapi.password (clave). Sirve el KeyStore Windows-MY, de solo
 * lectura, y la firma SHA1withRSA, y deja el trabajo a los proveedores del JDK. Se instala con
 * -Djava.security.properties=stubs/java.security. Escrito a partir de sus llamadas en
 * WindowsSoftwareCertificateManager, OmieSecuritySoftware y NuevaFirmaSoftware.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", "17", "Sustituto de SunMSCAPI sobre un fichero PKCS#12");
		// Only these two services are registered. The JDK's SunMSCAPI also serves Windows-ROOT, an
		// RSA cipher and other signatures such as SHA256withRSA, so asking this stub for any of
		// them fails.
		put("KeyStore.Windows-MY", WindowsMY.class.getName());
		put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
	}

	/** Almacén Windows-MY: el fichero PKCS#12 de sunmscapi.store, de solo lectura. */
	public static final class WindowsMY extends KeyStoreSpi {

		private KeyStore store;

		private char[] password() {
			return System.getProperty("sunmscapi.password", "").toCharArray();
		}

		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			String path = System.getProperty("sunmscapi.store");
			if (path == null) {
				throw new IOException("sunmscapi.store no indica el fichero del almacén");
			}
			try (InputStream in = new FileInputStream(path)) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, password());
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, password());
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> store.getCertificateChain(alias));
		}

		public Certificate engineGetCertificate(String alias) {
			return call(() -> store.getCertificate(alias));
		}

		public Date engineGetCreationDate(String alias) {
			return call(() -> store.getCreationDate(alias));
		}

		public Enumeration<String> engineAliases() {
			return call(() -> store.aliases());
		}

		public boolean engineContainsAlias(String alias) {
			return call(() -> store.containsAlias(alias));
		}

		public int engineSize() {
			return call(() -> store.size());
		}

		public boolean engineIsKeyEntry(String alias) {
			return call(() -> store.isKeyEntry(alias));
		}

		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> store.isCertificateEntry(alias));
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> store.getCertificateAlias(cert));
		}

		/**
		 * The JDK's Windows-MY can add and remove entries in the user's Windows store; here every
		 * write method throws instead.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Almacén de solo lectura");
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Almacén de solo lectura");
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Almacén de solo lectura");
		}

		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Almacén de solo lectura");
		}

		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("Almacén de solo lectura");
		}

		private interface Call<T> {
			T run() throws KeyStoreException;
		}

		private static <T> T call(Call<T> call) {
			try {
				return call.run();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Firma SHA1withRSA hecha por el proveedor del JDK que la sirva. */
	public static final class SHA1withRSA extends SignatureSpi {

		private final Signature signature;

		public SHA1withRSA() throws GeneralSecurityException {
			// Signing goes through SunRsaSign, so it accepts only keys that provider handles,
			// whereas the JDK class signs with Windows CryptoAPI keys.
			signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		}

		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			signature.initVerify(publicKey);
		}

		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			signature.initSign(privateKey);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature.verify(sigBytes);
		}

		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException(param);
		}

		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException(param);
		}
	}
}
