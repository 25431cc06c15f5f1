/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

/** Evento de un lector: lleva el lector donde se insertó o extrajo la tarjeta. */
public class CardTerminalEvent {

	private final CardTerminal cardTerminal;

	public CardTerminalEvent(CardTerminal cardTerminal) {
		this.cardTerminal = cardTerminal;
	}

	public CardTerminal getCardTerminal() {
		return cardTerminal;
	}
}
