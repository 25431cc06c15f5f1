package es.melrelor.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Escuchador de acciones del selector gráfico de certificados.</p>
 *
 *
 */
final class NewCertificateSelectorRemoveActionListener implements ActionListener {

    /** Referencia a la ventana del selector de certificados. */
    final NewGraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana del selector
     */
    NewCertificateSelectorRemoveActionListener(final NewGraphicCertificateSelector frame) {
        // Only keeps the selector reference; this listener holds no state of its own.
        outer = frame;
    }

    /**
     * Atender evento de borrado del certificado seleccionado.
     *
     * @param actionevent Evento de acción
     */
    @Override
    public final void actionPerformed(final ActionEvent actionevent) {
        // Swing calls this on the event dispatch thread; the whole removal is left to the
        // selector, and this listener only forwards the click.
        outer.removeSelectedCertificate();
    }
}
