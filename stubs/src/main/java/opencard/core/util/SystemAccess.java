/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.util;

import java.util.Properties;

/** Acceso a las propiedades del sistema, donde se guarda la configuración de OpenCard. */
public class SystemAccess {

	private static final SystemAccess systemAccess = new SystemAccess();

	public static SystemAccess getSystemAccess() {
		return systemAccess;
	}

	public Properties getProperties() {
		return System.getProperties();
	}
}
