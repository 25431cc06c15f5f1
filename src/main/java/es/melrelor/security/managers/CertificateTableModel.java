package es.melrelor.security.managers;

import javax.swing.table.DefaultTableModel;

/**
 * Modelo de tabla de certificados no editable.
 *
 */

final class CertificateTableModel extends DefaultTableModel {

    /** Versión de serialización. */
    private static final long serialVersionUID = 1L;

    /**
     * @param graphicCertificateManager Referencia al gestor gráfico
     */
    CertificateTableModel(final GraphicCertificateManager graphicCertificateManager) {
        outer = graphicCertificateManager;
    }

    /** Ninguna celda es editable. */
    @Override
    public final boolean isCellEditable(final int i, final int j) {
        return false;
    }

    /** Referencia al gestor gráfico. */
    final GraphicCertificateManager outer;

}
