package es.melrelor.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p>Escuchador de cierre de la ventana de error del selector de certificados.</p>
 *
 *
 */
final class ErrorCertificateSelectorWindowAdapter extends WindowAdapter {
    /** Referencia a la ventana de selección de certificados. */
    final MuestraErrorCertificateSelector outer;

    /**
     * Constructor.
     * @param frame Referencia a la ventana
     */
    ErrorCertificateSelectorWindowAdapter(final MuestraErrorCertificateSelector frame) {
        outer = frame;
    }

    /**
     * Captura evento de salida de la ventana.
     * @param windowevent Evento de cierre de ventana
     */
    @Override
    public final void windowClosing(final WindowEvent windowevent) {
        outer.forceExit();
    }
}
