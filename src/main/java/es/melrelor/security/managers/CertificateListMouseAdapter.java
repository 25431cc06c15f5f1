package es.melrelor.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Escuchador de ratón sobre la lista de certificados.
 *
 */

final class CertificateListMouseAdapter extends MouseAdapter {

    /**
     * @param graphicCertificateManager Referencia al gestor gráfico
     */
    CertificateListMouseAdapter(final GraphicCertificateManager graphicCertificateManager) {
        outer = graphicCertificateManager;
    }

    /** Referencia al gestor gráfico. */
    final GraphicCertificateManager outer;

    /**
     * Notifica la selección de un certificado.
     *
     * @param mouseevent Evento de ratón
     */

    @Override
    public final void mousePressed(final MouseEvent mouseevent) {
        outer.selector.certList_CertSelected();
    }
}
