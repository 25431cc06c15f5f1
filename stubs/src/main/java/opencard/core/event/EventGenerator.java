/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminal;

/**
 * Generador de eventos de los lectores: guarda los CTListener y les avisa.
 * El lector es un dispositivo que aquí no hay: cardInserted/cardRemoved(nombre del lector)
 * señalan el evento con una llamada.
 */
public class EventGenerator {

	private static final EventGenerator generator = new EventGenerator();

	private final List<CTListener> listeners = new CopyOnWriteArrayList<>();

	public static EventGenerator getGenerator() {
		return generator;
	}

	public void addCTListener(CTListener listener) {
		listeners.add(listener);
	}

	public void cardInserted(String terminalName) {
		for (CTListener listener : listeners) {
			// Fresh CardTerminal per listener, unlike OpenCard, whose events carry the registered
			// terminal object.
			listener.cardInserted(new CardTerminalEvent(new CardTerminal(terminalName)));
		}
	}

	public void cardRemoved(String terminalName) {
		for (CTListener listener : listeners) {
			listener.cardRemoved(new CardTerminalEvent(new CardTerminal(terminalName)));
		}
	}
}
