/*
 * Tests the combined dialog that lists card certificates and PKCS#12 files from a config built by
 * GraphicCertificateManagerTest.config, driven from a helper thread through the Dialogos helpers.
 * Each test starts the helper first, builds the manager on the main thread, then joins the helper
 * before asserting, so any exception thrown in the helper surfaces through join. The checks cover
 * which entry was chosen, which underlying manager became the global one, and that signatures
 * verify.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.Dialogos.boton;
import static es.melrelor.security.Dialogos.busca;
import static es.melrelor.security.Dialogos.eligeFichero;
import static es.melrelor.security.Dialogos.escribe;
import static es.melrelor.security.Dialogos.pulsa;
import static es.melrelor.security.Dialogos.ventana;
import static es.melrelor.security.managers.ParametrizedCertificateManagerTest.recupera;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.P12;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.melrelor.config.CertificateConfig;
import es.melrelor.security.OmieSecurity;
import es.melrelor.security.OmieSecuritySoftware;

import java.awt.EventQueue;
import java.awt.List;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPasswordField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Diálogo de tarjeta o PKCS#12 del config.xml.
 */
public class GraphicPKCS11PKCS12CertificateManagerTest {

	/**
	 * Each test gets a new folder, so a path that one test saves into its config never reaches
	 * another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] data = "datos".getBytes(StandardCharsets.UTF_8);

	/** Elige el elemento, escribe el PIN o la clave y pulsa Aceptar. */
	static void elige(Window dialogo, int item, String pin) throws Exception {
		// Selecting through invokeAndWait changes the AWT List on the event thread and waits for
		// it before the password is typed and Aceptar pressed; item is zero-based, so 2 picks the
		// third entry.
		List list = busca(dialogo, List.class, l -> true);
		EventQueue.invokeAndWait(() -> list.select(item));
		escribe(busca(dialogo, JPasswordField.class, f -> true), pin);
		pulsa(boton(dialogo, "Aceptar"));
	}

	@Test
	public void buscaUnP12LoGuardaYLoElige() throws Exception {
		String config = GraphicCertificateManagerTest.config(folder);
		File otro = folder.newFile("otro.p12");
		// A byte copy of the fixture under another name, so it shows up as a separate entry,
		// otro.p12, next to the soft.p12 already in the config.
		Files.copy(new File(P12).toPath(), otro.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Two slots: the list before and after the file chooser adds a file.
		String[][] items = new String[2][];
		CompletableFuture<Void> persona = CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana("Tarjeta o P12");
				List list = busca(dialogo, List.class, l -> true);
				items[0] = list.getItems();
				pulsa(boton(dialogo, "Buscar P12"));
				eligeFichero(otro);
				// Read from the same List object after choosing the file, so the new entry has
				// been appended to the list already on screen.
				items[1] = list.getItems();
				// Index 2 is otro.p12; being a copy of soft.p12, it opens with the same password,
				// which is why the name checked later is SOFT01.
				elige(dialogo, 2, "clave");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		GraphicPKCS11PKCS12CertificateManager manager = new GraphicPKCS11PKCS12CertificateManager("Tarjeta o P12", config);
		persona.join();
		assertEquals(Arrays.asList("TARJETA01", "soft.p12"), Arrays.asList(items[0]));
		assertEquals(Arrays.asList("TARJETA01", "soft.p12", "otro.p12"), Arrays.asList(items[1]));
		// Choosing the file also stores its absolute path in the config as the connection
		// certificate.
		assertEquals(otro.getAbsolutePath(), CertificateConfig.getConnectionCertificate(config));
		assertEquals("SOFT01", manager.getCertificateName());
		assertSame(manager.softwareCertificateManager, OmieSecuritySoftware.getCertificateManager());
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
	}

	@Test
	public void eligeUnP12SinClaveYLuegoLaTarjeta() throws Exception {
		String config = GraphicCertificateManagerTest.config(folder);
		CompletableFuture<Void> persona = CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana("Tarjeta o P12");
				// The second call reuses the same dialog window, so the rejected empty password on
				// soft.p12 at index 1 leaves the dialog open for the card with PIN 1234.
				elige(dialogo, 1, "");
				elige(dialogo, 0, "1234");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		GraphicPKCS11PKCS12CertificateManager manager = new GraphicPKCS11PKCS12CertificateManager("Tarjeta o P12", config);
		persona.join();
		assertEquals("TARJETA01", manager.getCertificateName());
		assertSame(manager.pkcs11CertificateManager, OmieSecurity.getCertificateManager());
	}

	@Test
	public void sinConfigEligeLaTarjeta() throws Exception {
		CompletableFuture<Void> persona = CompletableFuture.runAsync(() -> {
			try {
				elige(ventana("Tarjeta"), 0, "1234");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Built with a title and no config path; the card is still at index 0.
		GraphicPKCS11PKCS12CertificateManager manager = new GraphicPKCS11PKCS12CertificateManager("Tarjeta");
		persona.join();
		assertEquals("TARJETA01", manager.getCertificateName());
		assertSame(manager.pkcs11CertificateManager, OmieSecurity.getCertificateManager());
		assertArrayEquals(data, recupera(manager.getCertificate(), manager.sign(data)));
	}
}
