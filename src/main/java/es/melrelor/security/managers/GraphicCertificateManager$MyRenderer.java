package es.melrelor.security.managers;

import es.melrelor.security.messages.Messages;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Clase que muestra en una celda de la tabla el nombre de un certificado y su icono correspondiente
 * seg&uacute;n sea un certificado en tarjeta, software, o software en el almac&eacute;n de Windows.
 */
public class GraphicCertificateManager$MyRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	final GraphicCertificateManager manager;

	public GraphicCertificateManager$MyRenderer(GraphicCertificateManager manager) {
		this.manager = manager;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean sel,
			boolean focus, int row, int col) {

		String chain = (String) value;

		if (col == 1) {
			ImageIcon icon = null;

			if (chain.equals("graphicCertificateSelector.certificadoRegSistema")) {
				try {
					// Keeps the IOException handler compilable.
					if (false) {
						throw (IOException) null;
					}
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/Software.gif"));
				} catch (IOException e) {
					GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software.");
				}
				chain = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
			} else if (chain.equals("graphicCertificateSelector.certificadoP12")) {
				try {
					if (false) {
						throw (IOException) null;
					}
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/P12.gif"));
				} catch (IOException e) {
					GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software (P12).");
				}
				chain = Messages.getBundle().getString("graphicCertificateSelector.certificadoP12");
			} else {
				try {
					if (false) {
						throw (IOException) null;
					}
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/Tarjeta.gif"));
				} catch (IOException e) {
					GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado tarjeta.");
				}
				chain = Messages.getBundle().getString("graphicCertificateSelector.certificadoTarjetaInsertada");
			}

			setIcon(icon);
		}

		setEnabled(true);
		setFont(new Font("Arial", Font.PLAIN, 13));
		setText(chain);
		if (sel) {
			setBackground(GraphicCertificateManager.colorfon);

		} else {
			setBackground(GraphicCertificateManager.colornor);
		}

		return this;
	}

}
