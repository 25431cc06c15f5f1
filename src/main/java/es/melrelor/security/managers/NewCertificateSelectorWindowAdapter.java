package es.melrelor.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p>Escuchador de cierre de ventana del selector gráfico de certificados.</p>
 *
 *
 */
final class NewCertificateSelectorWindowAdapter extends WindowAdapter {
    /** Referencia al selector gráfico de certificados. */
    final NewGraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana del selector de certificados
     */
    NewCertificateSelectorWindowAdapter(final NewGraphicCertificateSelector frame) {
        outer = frame;
    }

    /**
     * Atender cierre de la ventana.
     *
     * @param windowevent Evento de cerrado de ventana del usuario
     */
    @Override
    public final void windowClosing(final WindowEvent windowevent) {
        outer.cancelAndExit();
    }
}
