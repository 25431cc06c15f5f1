/*
 * Drives the card certificate dialog from a helper thread while the main thread builds the
 * manager. The test then checks the listed certificate, the chosen name, and a raw RSA signature
 * recovered with the certificate's public key. The helper types PIN 1234, confirms with Enter,
 * then closes a second dialog titled Otra.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.Dialogos.busca;
import static es.melrelor.security.Dialogos.cierra;
import static es.melrelor.security.Dialogos.escribe;
import static es.melrelor.security.Dialogos.tecla;
import static es.melrelor.security.Dialogos.ventana;
import static es.melrelor.security.managers.ParametrizedCertificateManagerTest.recupera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import es.melrelor.security.pkcs11.events.TextRemoveCardEvent;

import java.awt.List;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPasswordField;

import org.junit.Test;

/**
 * Diálogo de los certificados de la tarjeta.
 */
public class GraphicPKCS11CertificateManagerTest {

	@Test
	public void eligeConPinEIntroYCancelaAlCerrar() throws Exception {
		// One-slot array so the lambda can hand the list items back to the test thread; it is read
		// before persona.join(), so the list has already been read when the first constructor
		// returns.
		String[][] items = new String[1][];
		CompletableFuture<Void> persona = CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana("Tarjeta");
				items[0] = busca(dialogo, List.class, l -> true).getItems();
				JPasswordField pin = busca(dialogo, JPasswordField.class, f -> true);
				escribe(pin, "1234");
				tecla(pin, KeyEvent.VK_ENTER);
				cierra(ventana("Otra"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		GraphicPKCS11CertificateManager manager = new GraphicPKCS11CertificateManager("Tarjeta", "TARJETA01", new TextRemoveCardEvent());
		assertEquals("TARJETA01", manager.getCertificateName());
		assertEquals(Arrays.asList("TARJETA01"), Arrays.asList(items[0]));
		byte[] data = "datos".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, recupera(manager.getCertificate(), manager.sign(data)));

		// The helper closes this dialog instead of answering it, and a closed dialog leaves the
		// certificate name null.
		assertNull(new GraphicPKCS11CertificateManager("Otra").getCertificateName());
		persona.join();
	}
}
