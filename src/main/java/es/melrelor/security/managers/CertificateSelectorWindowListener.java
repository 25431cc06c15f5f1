package es.melrelor.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p>Escuchador de cierre de ventana del selector gráfico de certificados.</p>
 *
 *
 */
final class CertificateSelectorWindowListener extends WindowAdapter {
    /** Referencia a clase externa. */
    final GraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param graphicCertificateSelector Referencia a selector gráfico
     */
    CertificateSelectorWindowListener(final GraphicCertificateSelector graphicCertificateSelector) {
        outer = graphicCertificateSelector;
    }

    /**
     * Atender cancelación de selección.
     *
     * @param windowevent Evento de cierre de ventana del cliente
     */
    @Override
    public final void windowClosing(final WindowEvent windowevent) {
        outer.cancelSelection();
    }
}
