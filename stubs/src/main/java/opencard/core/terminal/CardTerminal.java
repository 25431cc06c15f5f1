/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.terminal;

/** Lector de tarjetas, identificado por su nombre. */
public class CardTerminal {

	private final String name;

	/**
	 * Directly constructible here; abstract in OpenCard.
	 */
	public CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
