package es.melrelor.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Escuchador de acciones del selector gráfico de certificados.</p>
 *
 */
final class NewCertificateSelectorSearchActionListener implements ActionListener {
    /** Referencia a la ventana selectora. */
    final NewGraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana selectora
     */
    NewCertificateSelectorSearchActionListener(final NewGraphicCertificateSelector frame) {
        // Only keeps the selector reference; this listener holds no state of its own.
        outer = frame;
    }

    /**
     * Atender evento de añadir desde fichero.
     *
     * @param actionevent Evento de añadir desde fichero
     */
    @Override
    public final void actionPerformed(final ActionEvent actionevent) {
        // Swing calls this on the event dispatch thread; choosing the file and adding it is left
        // to the selector.
        outer.addCertificateFromFile();
    }
}
