package es.melrelor.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <p>Escuchador de ratón de la ventana de error del selector de certificados.</p>
 *
 *
 */
final class ErrorCertificateSelectorMouseAdapter extends MouseAdapter {

    /** Referencia al selector gráfico. */
    final MuestraErrorCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana que provoca el error
     */
    ErrorCertificateSelectorMouseAdapter(final MuestraErrorCertificateSelector frame) {
        outer = frame;
    }

    /**
     * Atender eventos sobre el componente.
     *
     * @param mouseevent Evento de ratón
     */
    @Override
    public final void mousePressed(final MouseEvent mouseevent) {
        outer.exitApplication();
    }
}
