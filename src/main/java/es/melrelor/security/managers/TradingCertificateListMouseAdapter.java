package es.melrelor.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Escuchador de ratón sobre la lista de certificados.
 *
 */

final class TradingCertificateListMouseAdapter extends MouseAdapter {

    /**
     * Constructor.
     */
    TradingCertificateListMouseAdapter(final GraphicCertificateManagerTrading graphicCertificateTradingManager) {
        outer = graphicCertificateTradingManager;
    }

    /**
     * @param mouseevent Evento de ratón
     */

    @Override
    public final void mousePressed(final MouseEvent mouseevent) {
        outer.selector.certList_CertSelected();
    }

    /** Referencia al gestor gráfico. */
    final GraphicCertificateManagerTrading outer;

}
