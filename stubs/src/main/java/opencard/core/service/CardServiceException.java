/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.service;

public class CardServiceException extends Exception {

	public CardServiceException(String message) {
		super(message);
	}
}
