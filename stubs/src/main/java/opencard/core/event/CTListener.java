/*
 * Sustituto (stand-in) de OpenCard Framework (opencard.core.*), que ningún registro sirve.
 * Solo lo que RemoveCardNotificator y OpenCardPropsLoader usan; escrito a partir de sus llamadas.
 */
package opencard.core.event;

/** Observador de inserción y extracción de tarjetas en los lectores. */
public interface CTListener {

	void cardInserted(CardTerminalEvent event);

	void cardRemoved(CardTerminalEvent event);
}
