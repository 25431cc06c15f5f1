package es.melrelor.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p>Escuchador de cierre de ventana del selector gráfico de certificados.</p>
 *
 *
 */
final class CertificateSelectorCloseListener extends WindowAdapter {
    /** Referencia al selector gráfico. */
    final GraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param graphicCertificateSelector Referencia al selector gráfico.
     */
    CertificateSelectorCloseListener(final GraphicCertificateSelector graphicCertificateSelector) {
        outer = graphicCertificateSelector;
    }

    /**
     * Método de salida.
     *
     * @param windowevent Evento de cierre de ventana
     */
    @Override
    public final void windowClosing(final WindowEvent windowevent) {
        outer.cancelSelection();
    }
}
