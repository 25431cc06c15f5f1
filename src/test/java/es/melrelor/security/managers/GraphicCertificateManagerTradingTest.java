/*
 * Applies the same persona-driven approach to GraphicCertificateManagerTrading, whose selector
 * lists only the P12 files from config.xml and the Windows store, with no card row. The tests
 * reuse config(), persona, elige and tipo from GraphicCertificateManagerTest. They check the rows
 * shown, the manager installed in OmieSecuritySoftware and its signature, and an empty case that
 * needs Buscar P12. A wrong password is run in a child process because Salir ends it.
 */
package es.melrelor.security.managers;

import static es.melrelor.security.Dialogos.boton;
import static es.melrelor.security.Dialogos.busca;
import static es.melrelor.security.Dialogos.eligeFichero;
import static es.melrelor.security.Dialogos.hijo;
import static es.melrelor.security.Dialogos.pulsa;
import static es.melrelor.security.Dialogos.tabla;
import static es.melrelor.security.Dialogos.ventana;
import static es.melrelor.security.managers.GraphicCertificateManagerTest.elige;
import static es.melrelor.security.managers.GraphicCertificateManagerTest.persona;
import static es.melrelor.security.managers.GraphicCertificateManagerTest.tipo;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.P12;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.messages.Messages;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Selector de trading: PKCS#12 del config.xml y almacén de Windows, sin tarjeta.
 */
public class GraphicCertificateManagerTradingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String config;

	private final byte[] data = "datos".getBytes(StandardCharsets.UTF_8);

	@Before
	public void config() throws Exception {
		// Also resets the selector's static last row, which these tests share with the general
		// selector tests.
		config = GraphicCertificateManagerTest.config(folder);
	}

	@Test
	public void listaP12YAlmacenSinTarjetaYEligeElP12() throws Exception {
		List<String> filas = new ArrayList<>();
		CompletableFuture<Void> persona = persona("Trading", (dialogo, tabla) -> {
			for (int fila = 0; fila < tabla.getRowCount(); fila++) {
				filas.add(tabla.getValueAt(fila, 0) + ": " + tipo(tabla, fila));
			}
			// Row 0 is the P12 here, because no card row comes before it.
			elige(dialogo, tabla, 0, "clave");
		});
		GraphicCertificateManagerTrading manager = new GraphicCertificateManagerTrading("Trading", config);
		persona.join();
		assertEquals(List.of("soft.p12: Fichero P12", "WIN01: Certificado del registro del sistema"), filas);
		assertEquals("SOFT01", manager.getCertificateName());
		assertSame(manager.softwareCertificateManager, OmieSecuritySoftware.getCertificateManager());
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
	}

	@Test
	public void sinConfigEligeElAlmacen() throws Exception {
		CompletableFuture<Void> persona = persona("Trading", (dialogo, tabla) -> {
			// With a single row, Aceptar is pressed without clicking a row, and the test still
			// expects WIN01 to be chosen.
			assertEquals(1, tabla.getRowCount());
			pulsa(boton(dialogo, "Aceptar"));
		});
		GraphicCertificateManagerTrading manager = new GraphicCertificateManagerTrading("Trading");
		persona.join();
		assertEquals("WIN01", manager.getCertificateName());
		assertSame(manager.windowsCertificateManager, OmieSecuritySoftware.getCertificateManager());
	}

	@Test
	public void sinCertificadosBuscaUnP12() throws Exception {
		File config = folder.newFile("vacio.xml");
		Files.writeString(config.toPath(), "<ConfigDA>\n</ConfigDA>\n");
		File almacen = folder.newFile("vacio.p12");
		// An empty PKCS#12 written to disk; with sunmscapi.store pointing at it, the test expects
		// the store to add no row, so the table starts with 0 rows.
		KeyStore vacio = KeyStore.getInstance("PKCS12");
		vacio.load(null, null);
		try (OutputStream out = new FileOutputStream(almacen)) {
			vacio.store(out, "almacen".toCharArray());
		}
		// setProperty returns the previous value, which the finally block puts back.
		String store = System.setProperty("sunmscapi.store", almacen.getPath());
		try {
			int[] filas = new int[2];
			CompletableFuture<Void> persona = persona("Trading", (dialogo, tabla) -> {
				filas[0] = tabla.getRowCount();
				pulsa(boton(dialogo, "Buscar P12"));
				eligeFichero(new File(P12));
				filas[1] = tabla.getRowCount();
				// After the search the found file is the only row, so the counts are 0 then 1 and
				// row 0 is chosen.
				elige(dialogo, tabla, 0, "clave");
			});
			GraphicCertificateManagerTrading manager = new GraphicCertificateManagerTrading("Trading", config.getPath());
			persona.join();
			assertArrayEquals(new int[] {0, 1}, filas);
			assertEquals("SOFT01", manager.getCertificateName());
		} finally {
			System.setProperty("sunmscapi.store", store);
		}
	}

	@Test
	public void claveErroneaMuestraElError() throws Exception {
		// Runs main in a child JVM, because Salir ends the process.
		String salida = hijo(GraphicCertificateManagerTradingTest.class, config);
		assertTrue(salida, salida.contains("error: " + Messages.getBundle().getString("pin.nook")));
		// An output ending in exit=0 shows the process ended with status 0 and never printed "no
		// termina".
		assertTrue(salida, salida.matches("(?s).*exit=0"));
	}

	/** Proceso hijo: clave errónea del PKCS#12; el diálogo de error muestra el motivo, y Salir termina. */
	public static void main(String[] args) throws Exception {
		CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana("Trading");
				// A wrong password, so the error dialog opens instead of the selector closing.
				elige(dialogo, tabla(dialogo), 0, "otra");
				Window error = ventana("Error");
				// The error dialog is expected to show the same text that the message bundle holds
				// for a wrong PIN.
				JLabel detalle = busca(error, JLabel.class, l -> l.getText().equals(Messages.getBundle().getString("pin.nook")));
				System.out.println("error: " + detalle.getText());
				pulsa(boton(error, "Salir"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Blocks until Salir ends the process.
		new GraphicCertificateManagerTrading("Trading", args[0]);
		System.out.println("no termina");
	}
}
