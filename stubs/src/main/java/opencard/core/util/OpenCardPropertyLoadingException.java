/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception {

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}
