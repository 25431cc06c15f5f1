/*
 * Drives the general Swing selector behind GraphicCertificateManager from a second thread. Each
 * test starts a Persona that waits for the dialog by its title and works its table, PIN field and
 * buttons, while the test thread blocks in the manager's constructor until a choice is accepted.
 * Afterwards the test checks which manager was chosen and installed in OmieSecurity or
 * OmieSecuritySoftware, and that it signs. Paths that end the program run main in a child process.
 * The selector's static last-row memory is shared between tests and is reset whenever a config is
 * built.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.Dialogos.boton;
import static es.melrelor.security.Dialogos.busca;
import static es.melrelor.security.Dialogos.eligeFichero;
import static es.melrelor.security.Dialogos.escribe;
import static es.melrelor.security.Dialogos.hijo;
import static es.melrelor.security.Dialogos.pulsa;
import static es.melrelor.security.Dialogos.pulsaFila;
import static es.melrelor.security.Dialogos.tabla;
import static es.melrelor.security.Dialogos.ventana;
import static es.melrelor.security.managers.ParametrizedCertificateManagerTest.recupera;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.P12;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.melrelor.config.CertificateConfig;
import es.melrelor.security.OmieSecurity;
import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.messages.Messages;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Selector general (tarjeta, PKCS#12 del config.xml y almacén de Windows), bajo Xvfb, manejado desde otro hilo.
 */
public class GraphicCertificateManagerTest {

	/** Acciones de la persona ante el diálogo, en otro hilo. */
	interface Persona {
		/**
		 * Receives the dialog found by its title and the first JTable inside it.
		 */
		void actua(Window dialogo, JTable tabla) throws Exception;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Path of the config.xml that config() builds before each test.
	 */
	private String config;

	private final byte[] data = "datos".getBytes(StandardCharsets.UTF_8);

	/** Un config.xml que lista el PKCS#12 de prueba. */
	static String config(TemporaryFolder folder) throws Exception {
		// The selector keeps its last selected row in a static field; resetting it stops a row
		// chosen in one test from preselecting a row in the next.
		NewGraphicCertificateSelector.ultimoFilaSeleccionada = 0;
		File file = folder.newFile("config.xml");
		Files.writeString(file.toPath(), "<ConfigDA>\n\t<ConfigCertificados>\n\t\t<CertificadoConexion>" + P12
				+ "</CertificadoConexion>\n\t</ConfigCertificados>\n</ConfigDA>\n");
		return file.getPath();
	}

	@Before
	public void config() throws Exception {
		config = config(folder);
	}

	/**
	 * Must be started before the constructor that shows the dialog; the wait for the window lasts
	 * at most 20 s. A failure completes the future exceptionally, so join() in the test rethrows
	 * it.
	 */
	static CompletableFuture<Void> persona(String titulo, Persona persona) {
		return CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana(titulo);
				persona.actua(dialogo, tabla(dialogo));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static String tipo(JTable tabla, int fila) {
		// Reads the text the renderer shows in the type column, which can differ from the raw
		// value returned by getValueAt.
		return ((JLabel) tabla.getCellRenderer(fila, 1).getTableCellRendererComponent(tabla, tabla.getValueAt(fila, 1), false, false, fila, 1)).getText();
	}

	/**
	 * The usual choice: click a row, type the PIN or password, then press Aceptar.
	 */
	static void elige(Window dialogo, JTable tabla, int fila, String pin) throws Exception {
		pulsaFila(tabla, fila);
		escribe(busca(dialogo, JPasswordField.class, f -> true), pin);
		pulsa(boton(dialogo, "Aceptar"));
	}

	@Test
	public void eligeLaTarjetaConSuPin() throws Exception {
		// Results are kept in arrays because locals used inside the lambda must be effectively
		// final.
		String[] tipos = new String[3];
		boolean[] borrar = new boolean[3];
		CompletableFuture<Void> persona = persona("Tarjeta", (dialogo, tabla) -> {
			// Visits the rows from last to first, so the loop leaves row 0, the card, selected;
			// the PIN field is then expected to be enabled.
			for (int fila = 2; fila >= 0; fila--) {
				tipos[fila] = tabla.getValueAt(fila, 0) + ": " + tipo(tabla, fila);
				pulsaFila(tabla, fila);
				borrar[fila] = boton(dialogo, "Borrar P12").isEnabled();
			}
			assertTrue(busca(dialogo, JPasswordField.class, f -> true).isEnabled());
			// El P12 sin clave no cierra el diálogo; luego se elige la tarjeta
			elige(dialogo, tabla, 1, "");
			elige(dialogo, tabla, 0, "1234");
		});
		// Blocks here until the persona accepts the card.
		GraphicCertificateManager manager = new GraphicCertificateManager("Tarjeta", config);
		persona.join();
		assertEquals(Arrays.asList("TARJETA01: Tarjeta insertada", "soft.p12: Fichero P12", "WIN01: Certificado del registro del sistema"),
				Arrays.asList(tipos));
		// Only the P12 row is expected to enable Borrar P12.
		assertArrayEquals(new boolean[] {false, true, false}, borrar);
		assertEquals("TARJETA01", manager.getCertificateName());
		assertSame(manager.pkcs11CertificateManager, OmieSecurity.getCertificateManager());
		assertEquals(256, manager.getKeySize());
		// recupera must give back the original data from the signature and the certificate, which
		// ties the signature to the card's key.
		assertArrayEquals(data, recupera(manager.getCertChain()[0], manager.sign(data)));
	}

	@Test
	public void buscaYBorraP12YEligeElDelConfig() throws Exception {
		File otro = folder.newFile("otro.p12");
		// A copy under another name, so that the added row can be told apart from soft.p12.
		Files.copy(new File(P12).toPath(), otro.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String[][] filas = new String[2][];
		CompletableFuture<Void> persona = persona("P12", (dialogo, tabla) -> {
			pulsa(boton(dialogo, "Buscar P12"));
			eligeFichero(otro);
			// Both the table (row 1) and the first configured path are expected to show the new
			// file, so a found P12 goes first in each.
			filas[0] = new String[] {(String) tabla.getValueAt(1, 0), CertificateConfig.getConnectionCertificate(config)};
			pulsaFila(tabla, 1);
			// Deleting row 1 is expected to bring back soft.p12 in that row and leave only P12 in
			// the config list.
			pulsa(boton(dialogo, "Borrar P12"));
			filas[1] = new String[] {(String) tabla.getValueAt(1, 0), String.join(",", CertificateConfig.getConnectionCertificates(config))};
			elige(dialogo, tabla, 1, "clave");
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("P12", config);
		persona.join();
		assertArrayEquals(new String[] {"otro.p12", otro.getAbsolutePath()}, filas[0]);
		assertArrayEquals(new String[] {"soft.p12", P12}, filas[1]);
		assertEquals("SOFT01", manager.getCertificateName());
		assertSame(manager.softwareCertificateManager, OmieSecuritySoftware.getCertificateManager());
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
	}

	/**
	 * The timeout bounds the wait in the constructor if the second dialog never takes the
	 * password.
	 */
	@Test(timeout = 60000)
	public void trasUnaClaveErroneaAceptarTomaLaFilaSeleccionada() throws Exception {
		CompletableFuture<Void> persona = persona("Clave", (dialogo, tabla) -> {
			elige(dialogo, tabla, 1, "mala");
			// El diálogo vuelve con el error y el P12 seleccionado: solo se escribe la clave
			Window otro = ventana("Clave", dialogo);
			escribe(busca(otro, JPasswordField.class, f -> true), "clave");
			pulsa(boton(otro, "Aceptar"));
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Clave", config);
		persona.join();
		assertEquals("SOFT01", manager.getCertificateName());
		assertSame(manager.softwareCertificateManager, OmieSecuritySoftware.getCertificateManager());
	}

	@Test
	public void sinConfigEligeElAlmacenSinPin() throws Exception {
		boolean[] pin = new boolean[1];
		// La fila elegida en un selector anterior con más filas (el del config.xml: tarjeta, P12 y almacén)
		NewGraphicCertificateSelector.ultimoFilaSeleccionada = 2;
		CompletableFuture<Void> persona = persona("Almacén", (dialogo, tabla) -> {
			assertEquals(2, tabla.getRowCount());
			pulsaFila(tabla, 1);
			pin[0] = busca(dialogo, JPasswordField.class, f -> true).isEnabled();
			pulsa(boton(dialogo, "Aceptar"));
		});
		// Without a config.xml only the card and the store rows are listed.
		GraphicCertificateManager manager = new GraphicCertificateManager("Almacén");
		persona.join();
		// Choosing the store row is expected to leave the PIN field disabled.
		assertFalse(pin[0]);
		assertEquals("WIN01", manager.getCertificateName());
		assertSame(manager.windowsCertificateManager, OmieSecuritySoftware.getCertificateManager());
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
	}

	@Test
	public void selectorConSoloElTituloMuestraElPin() throws Exception {
		NewGraphicCertificateSelector selector = new NewGraphicCertificateSelector("Selector");
		// Shown and later disposed on the event thread, as Swing requires.
		EventQueue.invokeAndWait(() -> selector.setVisible(true));
		try {
			assertTrue(selector.textPin.isShowing());
		} finally {
			EventQueue.invokeAndWait(selector::dispose);
		}
	}

	@Test
	public void tresPinErroneosMuestranElErrorYSalirTermina() throws Exception {
		// Runs main in a child JVM, because pressing Salir ends the process and the exit code must
		// be checked.
		String salida = hijo(GraphicCertificateManagerTest.class, config);
		// The error label appears only on the second and third dialogs, so two lines are expected.
		assertEquals(salida, 2, salida.split("error: " + Messages.getBundle().getString("pin.nook"), -1).length - 1);
		// The output must end with the printed button text followed by exit=0, so "no termina"
		// never ran and the process exited with status 0.
		assertTrue(salida, salida.matches("(?s).*Salir\\s+exit=0"));
	}

	/** Proceso hijo: tres PIN erróneos de la tarjeta y Salir en el diálogo de error. */
	public static void main(String[] args) throws Exception {
		String pinNook = Messages.getBundle().getString("pin.nook");
		CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = null;
				// Each new dialog is waited for as a window other than the previous one.
				for (int intento = 0; intento < 3; intento++) {
					dialogo = ventana("Tarjeta", dialogo);
					if (busca(dialogo, JLabel.class, l -> pinNook.equals(l.getText())) != null) {
						System.out.println("error: " + pinNook);
					}
					elige(dialogo, tabla(dialogo), 0, "0000");
				}
				Window error = ventana("Error");
				System.out.println(boton(error, "Salir").getText());
				pulsa(boton(error, "Salir"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Blocks until Salir ends the process, so the next line runs only if the selector returns.
		new GraphicCertificateManager("Tarjeta", args[0]);
		System.out.println("no termina");
	}
}
