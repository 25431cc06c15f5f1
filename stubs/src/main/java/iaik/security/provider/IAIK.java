/*
 * Sustituto (stand-in) del proveedor criptográfico comercial de IAIK, que ningún registro sirve.
 * NuevaFirma solo lo instala; los algoritmos que usa los sirven los proveedores del JDK.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

	public IAIK() {
		// Unlike the real IAIK provider, this one registers no algorithms.
		super("IAIK", "1.0", "IAIK (proveedores del JDK)");
	}
}
