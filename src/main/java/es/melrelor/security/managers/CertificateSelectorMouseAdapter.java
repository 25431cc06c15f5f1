package es.melrelor.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <p>Escuchador de ratón del selector gráfico de certificados.</p>
 *
 *
 */
final class CertificateSelectorMouseAdapter extends MouseAdapter {
    /** Referencia al selector gráfico. */
    final GraphicCertificateSelector outer;

    /**
     * Constructor.
     * @param graphicCertificateSelector Referencia al selector gráfico
     */
    CertificateSelectorMouseAdapter(final GraphicCertificateSelector graphicCertificateSelector) {
        outer = graphicCertificateSelector;
    }

    /**
     * Atender presión en los botones.
     * @param mouseevent Evento de ratón
     */
    @Override
    public final void mousePressed(final MouseEvent mouseevent) {
        outer.confirmSelection();
    }
}
