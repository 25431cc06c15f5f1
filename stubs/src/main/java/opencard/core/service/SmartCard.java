/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;

/** Arranque y parada del sistema de tarjetas. */
public class SmartCard {

	/**
	 * Carga el proveedor de configuración que nombra la propiedad OpenCard.loaderClassName
	 * y llama a su loadProperties().
	 */
	public static void start() throws OpenCardPropertyLoadingException, CardServiceException,
			CardTerminalException, ClassNotFoundException {
		String loader = System.getProperty("OpenCard.loaderClassName");
		if (loader == null) {
			throw new OpenCardPropertyLoadingException("OpenCard.loaderClassName");
		}
		try {
			((OpenCardConfigurationProvider) Class.forName(loader).getDeclaredConstructor().newInstance()).loadProperties();
		} catch (ReflectiveOperationException e) {
			if (e instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) e;
			}
			throw new OpenCardPropertyLoadingException(e.toString());
		}
	}

	public static void shutdown() throws CardTerminalException {
	}
}
