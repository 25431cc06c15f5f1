/*
 * Sustituto (stand-in) del proveedor PKCS#11 comercial de IAIK, que ningún registro sirve.
 * Solo lo que NuevaFirma usa, escrito a partir de sus llamadas: el trabajo lo hace el proveedor
 * SunPKCS11 del JDK sobre el módulo que nombra PKCS11_NATIVE_MODULE.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

/** Gestor del token: inicio de sesión del usuario y almacén de claves del slot de la sesión. */
public class TokenManager {

	private final String name;

	private final String module;

	private TokenKeyStore keyStore;

	TokenManager(String name, String module) {
		this.name = name;
		this.module = module;
	}

	/**
	 * Configura SunPKCS11 en el slot de la sesión, lo instala (sus claves se usan con los
	 * proveedores instalados) e inicia la sesión del usuario con el PIN.
	 */
	public void loginUser(Session session, char[] pin) throws GeneralSecurityException, java.io.IOException {
		long slot = session.getToken().getTokenID();
		Provider sunPkcs11 = Security.getProvider("SunPKCS11")
				.configure("--name=" + name + "\nlibrary=" + module + "\nslot=" + slot + "\n");
		Security.addProvider(sunPkcs11);
		TokenKeyStore tokenKeyStore = new TokenKeyStore(sunPkcs11);
		tokenKeyStore.load(null, pin);
		keyStore = tokenKeyStore;
	}

	public TokenKeyStore getKeyStore() {
		return keyStore;
	}

	public void closeSession(Session session) throws TokenException {
		session.closeSession();
	}
}
