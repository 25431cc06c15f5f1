/*
 * Sustituto (stand-in) del proveedor PKCS#11 comercial de IAIK, que ningún registro sirve.
 * Solo lo que NuevaFirma usa, escrito a partir de sus llamadas: el trabajo lo hace el proveedor
 * SunPKCS11 del JDK sobre el módulo que nombra PKCS11_NATIVE_MODULE.
 */
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {

	public IAIKPkcs11Exception(String message) {
		super(message);
	}
}
