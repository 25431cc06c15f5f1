package es.melrelor.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Escuchador de acciones del selector gráfico de certificados.</p>
 *
 *
 */
final class CertificateSelectorActionListener implements ActionListener {
    /** Referencia al selector gráfico. */
    final GraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param graphicCertificateSelector Referencia al selector gráfico
     */
    CertificateSelectorActionListener(final GraphicCertificateSelector graphicCertificateSelector) {
        outer = graphicCertificateSelector;
    }

    /**
     * Atender evento de búsqueda de fichero de certificado.
     *
     * @param actionevent Evento de acción
     */
    @Override
    public final void actionPerformed(final ActionEvent actionevent) {
        outer.browseCertificateFile();
    }
}
