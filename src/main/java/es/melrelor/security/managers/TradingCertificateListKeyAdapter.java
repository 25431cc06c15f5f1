package es.melrelor.security.managers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Escuchador de teclado sobre la lista de certificados.
 *
 */

final class TradingCertificateListKeyAdapter extends KeyAdapter {

    /** Constructor. */
    TradingCertificateListKeyAdapter(GraphicCertificateManagerTrading graphicCertificateManagerTrading) {
        outer = graphicCertificateManagerTrading;
    }

    /**
     * Notifica la selección de un certificado.
     *
     * @param keyevent Evento de teclado
     */
    @Override
    public final void keyReleased(final KeyEvent keyevent) {
        outer.selector.certList_CertSelected();
    }

    /** Referencia al gestor gráfico. */
    final GraphicCertificateManagerTrading outer;

}
