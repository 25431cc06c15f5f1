/*
 * Tests card removal by running main in a child process through hijo and matching its captured
 * output, which ends with the exit code. Main registers a removal listener, fires insertion and
 * removal events through the opencard EventGenerator, and prints markers. Every case expects
 * exit=255.
 */
package es.melrelor.security.pkcs11;

import static es.melrelor.security.Dialogos.boton;
import static es.melrelor.security.Dialogos.cierra;
import static es.melrelor.security.Dialogos.hijo;
import static es.melrelor.security.Dialogos.pulsa;
import static es.melrelor.security.Dialogos.ventana;
import static org.junit.Assert.assertTrue;

import es.melrelor.security.managers.ParametrizedCertificateManager;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.events.GraphicRemoveCardEvent;
import es.melrelor.security.pkcs11.events.TextRemoveCardEvent;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import opencard.core.event.EventGenerator;

import org.junit.Test;

/**
 * Retirada de la tarjeta: los caminos que terminan el programa se prueban en un proceso hijo.
 */
public class RemoveCardNotificatorTest {

	@Test
	public void textoTerminaSoloConSuLector() throws Exception {
		// The (?s) flag lets .* span lines; sigue must come before the closing message, so removal
		// from another reader did not end the process.
		String salida = hijo(RemoveCardNotificatorTest.class, "texto");
		assertTrue(salida, salida.matches("(?s).*sigue.*" + Messages.getBundle().getString("textRemoveCardEvent.mensajeCierre")
				+ ".*exit=255"));
	}

	@Test
	public void sinLectorTerminaConCualquiera() throws Exception {
		String salida = hijo(RemoveCardNotificatorTest.class, "sinLector");
		assertTrue(salida, salida.matches("(?s).*" + Messages.getBundle().getString("textRemoveCardEvent.mensajeCierre") + ".*exit=255"));
	}

	@Test
	public void graficoTerminaConCerrarOAlCerrarLaVentana() throws Exception {
		for (String caso : new String[] {"Cerrar", "ventana"}) {
			String salida = hijo(RemoveCardNotificatorTest.class, caso);
			// Both graphic cases expect sigue, then dialogo once the closing dialog is found, then
			// exit 255, whether the Cerrar button or the window close was used.
			assertTrue(salida, salida.matches("(?s).*sigue.*dialogo.*exit=255"));
		}
	}

	/** Proceso hijo: un gestor de tarjeta con su aviso de retirada, y la retirada de la tarjeta. */
	public static void main(String[] args) throws Exception {
		EventGenerator lector = EventGenerator.getGenerator();
		// Listener added straight to the notifier before any card session exists; this case's
		// pattern needs only the closing message, triggered by removal from an arbitrary reader
		// name.
		if (args[0].equals("sinLector")) {
			RemoveCardNotificator.getInstance().addListener(new TextRemoveCardEvent());
			lector.cardRemoved("cualquier lector");
		}
		boolean texto = args[0].equals("texto");
		// The text case uses the two-argument constructor; the graphic cases pass a
		// GraphicRemoveCardEvent.
		ParametrizedCertificateManager card = texto ? new ParametrizedCertificateManager("TARJETA01", "1234")
				: new ParametrizedCertificateManager("TARJETA01", "1234", new GraphicRemoveCardEvent());
		card.initPKCS11Connection();
		// The slot id of the open session is the reader name used for this card's insertion and
		// removal events, while otro lector stands for an unrelated reader.
		String slot = card.getPKCS11Manager().getSlotID();
		lector.cardInserted(slot);
		lector.cardRemoved("otro lector");
		System.out.println("sigue");
		if (!texto) {
			// Started before the removal below, so the helper is already waiting for the closing
			// dialog when it appears.
			CompletableFuture.runAsync(() -> {
				try {
					Window dialogo = ventana(Messages.getBundle().getString("graphicRemoveCardEvent.cerrandoAplicacion"));
					System.out.println("dialogo");
					if (args[0].equals("Cerrar")) {
						pulsa(boton(dialogo, "Cerrar"));
					} else {
						cierra(dialogo);
					}
				} catch (Exception e) {
					// Printed, not rethrown, since nothing joins this future.
					e.printStackTrace();
				}
			});
		}
		lector.cardRemoved(slot);
		System.out.println("no termina");
	}
}
