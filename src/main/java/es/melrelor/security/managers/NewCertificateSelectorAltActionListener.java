package es.melrelor.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Escuchador de acciones del selector gráfico de certificados.</p>
 *
 *
 */
final class NewCertificateSelectorAltActionListener implements ActionListener {
    /** Referencia a la ventana selectora del certificado. */
    final NewGraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana selectora de certificados
     */
    NewCertificateSelectorAltActionListener(final NewGraphicCertificateSelector frame) {
        outer = frame;
    }

    /**
     * Atender evento de aceptación.
     *
     * @param actionevent Evento de acción
     */
    @Override
    public final void actionPerformed(final ActionEvent actionevent) {
        outer.acceptSelection();
    }
}
