/*
 * Sustituto (stand-in) del proveedor PKCS#11 comercial de IAIK, que ningún registro sirve.
 * Solo lo que NuevaFirma usa, escrito a partir de sus llamadas: el trabajo lo hace el proveedor
 * SunPKCS11 del JDK sobre el módulo que nombra PKCS11_NATIVE_MODULE.
 */
package iaik.pkcs.pkcs11.provider;

import java.io.File;
import java.security.Provider;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/** Proveedor de un token PKCS#11; su nombre lleva "IAIK" y "PKCS#11". */
public class IAIKPkcs11 extends Provider {

	private static final AtomicInteger instances = new AtomicInteger();

	private final TokenManager tokenManager;

	public IAIKPkcs11(Properties properties) {
		super("IAIK PKCS#11 " + instances.incrementAndGet(), "1.0", "IAIK PKCS#11 (SunPKCS11)");
		String module = properties.getProperty("PKCS11_NATIVE_MODULE");
		if (module == null || !new File(module).isFile()) {
			throw new IAIKPkcs11Exception("PKCS11_NATIVE_MODULE: " + module);
		}
		tokenManager = new TokenManager(getName().replace(' ', '_').replace("#", ""), new File(module).getAbsolutePath());
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}
}
