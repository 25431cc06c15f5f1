package es.melrelor.security.pkcs11;

import es.melrelor.security.interfaces.CardEvent;

import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * Notifica a los observadores registrados la inserci&oacute;n y
 * extracci&oacute;n de tarjetas.
 *
 * @see es.melrelor.security.pkcs11.events.GraphicRemoveCardEvent
 * @see es.melrelor.security.pkcs11.events.TextRemoveCardEvent
 */
public final class RemoveCardNotificator implements CTListener {

    /**
     * Instancia &uacute;nica del la clase.
     */
    private static RemoveCardNotificator instance = null;

    /**
     * Observadores (normalmente ser&aacute;n paneles gr&aacute;ficos).
     */
    private Vector cardEvents = new Vector();

    /**
     * Obtiene la instancia &uacute;nica de la clase para el sistema.
     * @return <code>RemoveCardNotificator</code> objeto del sistema para
     * las notificaciones de las tarjetas.
     * @throws CardServiceException
     * @throws CardTerminalException
     * @throws OpenCardPropertyLoadingException
     */
    public static RemoveCardNotificator getInstance()
            throws CardServiceException,
                   CardTerminalException,
                   OpenCardPropertyLoadingException {
        if (instance == null) {
            instance = new RemoveCardNotificator();
        }
        return instance;
    }

    /**
     * El Constructor inicia el sistema de las tarjetas.
     * @throws CardServiceException
     * @throws CardTerminalException
     * @throws OpenCardPropertyLoadingException
     */
	private RemoveCardNotificator() throws CardServiceException,
			CardTerminalException, OpenCardPropertyLoadingException {
		// Inicializando el sistema de cartas
		try {
			System.setProperty("OpenCard.loaderClassName",
					"es.melrelor.security.pkcs11.OpenCardPropsLoader");
			SmartCard.start();
			// Necesitamos esta instancia para obtener el generador de eventos
			EventGenerator.getGenerator().addCTListener(this);
		} catch (ClassNotFoundException e) {
			// Se ignora y se continua.
        }
    }

	/**
	 * Detiene el sistema de tarjetas al destruir el objeto.
	 */
	@Override
	public final void finalize() {
		try {
			SmartCard.shutdown();
		} catch (Exception e) {
		}
	}

    /**
     * A&ntilde;dades un obsevador a la lista.
     * @param removeCardEvent Observados (<code>CardEvent</code>) a a&ntilde;adir
     */
    public final void addListener(CardEvent removeCardEvent) {
        cardEvents.addElement(removeCardEvent);
    }

	/**
	 * Notifica la inserci&oacute;n de una tarjeta a todos los observadores.
	 */
	@Override
	public final void cardInserted(CardTerminalEvent cardEvent) {
		for (int i = 0; i < cardEvents.size(); i++) {
            CardEvent cardEventComponent = (CardEvent) cardEvents.elementAt(i);
            cardEventComponent.cardInserted();
        }
    }

	/**
	 * Notifica la extracci&oacute;n de una tarjeta a los observadores
	 * asociados al lector del evento o a todos los lectores.
	 */
	@Override
    public final void cardRemoved(CardTerminalEvent cardEvent) {
		String slotName = cardEvent.getCardTerminal().getName().trim();
		for (int i = 0; i < cardEvents.size(); i++) {
			CardEvent cardEventComponent = (CardEvent) cardEvents.elementAt(i);
			String slotID = cardEventComponent.getSlotID();
			// Si el slotID del observador es null se notifica para cualquier
			// lector; si no, solo si coincide con el lector de la
			// notificaci&oacute;n
			if ((slotID == null) || slotID.equals(slotName)) {
				cardEventComponent.cardRemoved();
			}
		}
	}
}
