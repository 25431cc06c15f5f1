package es.melrelor.security.managers;

import javax.swing.table.DefaultTableModel;

/**
 * Modelo de tabla de certificados no editable.
 *
 */

final class TradingCertificateTableModel extends DefaultTableModel {

    /** Versión de serialización. */
    private static final long serialVersionUID = 1L;

    TradingCertificateTableModel(final GraphicCertificateManagerTrading graphicCertificateTradingManager) {
        outer = graphicCertificateTradingManager;
    }

    /**
     * Ninguna celda es editable.
     *
     * @param i Fila
     * @param j Columna
     */

    @Override
    public final boolean isCellEditable(final int i, final int j) {
        return false;
    }

    /** Referencia al gestor gráfico. */
    final GraphicCertificateManagerTrading outer;

}
