/*
 * Sustituto (stand-in) del proveedor PKCS#11 comercial de IAIK, que ningún registro sirve.
 * Solo lo que NuevaFirma usa, escrito a partir de sus llamadas: el trabajo lo hace el proveedor
 * SunPKCS11 del JDK sobre el módulo que nombra PKCS11_NATIVE_MODULE.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.security.auth.login.LoginException;

/** Almacén de claves del token (el KeyStore PKCS11 de SunPKCS11), con cierre de sesión. */
public class TokenKeyStore extends KeyStore {

	private final Provider provider;

	TokenKeyStore(Provider provider) throws NoSuchAlgorithmException {
		super((KeyStoreSpi) provider.getService("KeyStore", "PKCS11").newInstance(null), provider, "PKCS11");
		this.provider = provider;
	}

	public void logout() throws LoginException {
		((AuthProvider) provider).logout();
	}
}
