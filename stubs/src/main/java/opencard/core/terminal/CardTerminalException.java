/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {

	public CardTerminalException(String message) {
		super(message);
	}
}
