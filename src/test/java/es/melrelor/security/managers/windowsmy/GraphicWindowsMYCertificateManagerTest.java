/*
 * Drives the Windows store selection dialog from a helper thread. The helper checks the table has
 * one row, reads the uid cell and the rendered type label with its icon, selects the row and
 * presses Aceptar. The main thread builds the manager, joins, then checks the row contents, that
 * the chosen manager is installed as the global software manager, and that it signs with a 256 key
 * size.
 */
package es.melrelor.security.managers.windowsmy;

import static es.melrelor.security.Dialogos.boton;
import static es.melrelor.security.Dialogos.pulsa;
import static es.melrelor.security.Dialogos.pulsaFila;
import static es.melrelor.security.Dialogos.tabla;
import static es.melrelor.security.Dialogos.ventana;
import static es.melrelor.security.managers.ParametrizedSoftwareCertificateManagerTest.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.melrelor.security.OmieSecuritySoftware;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

/**
 * Diálogo del almacén de Windows, bajo Xvfb, manejado desde otro hilo.
 */
public class GraphicWindowsMYCertificateManagerTest {

	@Test
	public void eligeElCertificadoDelAlmacen() throws Exception {
		// Uid and type text copied out of the table so the main thread can assert on them after
		// join.
		String[] fila = new String[2];
		CompletableFuture<Void> persona = CompletableFuture.runAsync(() -> {
			try {
				Window dialogo = ventana("Almacén");
				JTable tabla = tabla(dialogo);
				assertEquals(1, tabla.getRowCount());
				// The type text and icon are checked on the renderer's component rather than on
				// the model value, so cell row 0, column 1 is rendered by hand, unselected and
				// unfocused.
				JLabel tipo = (JLabel) tabla.getCellRenderer(0, 1).getTableCellRendererComponent(tabla, tabla.getValueAt(0, 1), false, false, 0, 1);
				fila[0] = (String) tabla.getValueAt(0, 0);
				fila[1] = tipo.getText();
				assertNotNull(tipo.getIcon());
				pulsaFila(tabla, 0);
				pulsa(boton(dialogo, "Aceptar"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		GraphicWindowsMYCertificateManager manager = new GraphicWindowsMYCertificateManager("Almacén");
		persona.join();
		assertEquals("WIN01", fila[0]);
		assertTrue(fila[1].contains("registro del sistema"));
		assertEquals("WIN01", manager.getCertificateName());
		assertSame(manager.windowsCertificateManager, OmieSecuritySoftware.getCertificateManager());
		byte[] data = "datos".getBytes(StandardCharsets.UTF_8);
		assertTrue(verifica(manager.getCertificate(), data, manager.sign(data)));
		assertEquals(256, manager.getKeySize());
	}
}
