/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.util;

/** Proveedor de la configuración de OpenCard, que SmartCard.start() carga. */
public interface OpenCardConfigurationProvider {

	void loadProperties() throws OpenCardPropertyLoadingException;
}
