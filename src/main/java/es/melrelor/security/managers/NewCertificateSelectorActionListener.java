package es.melrelor.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Escuchador de acciones del selector gráfico de certificados.</p>
 *
 *
 */
final class NewCertificateSelectorActionListener implements ActionListener {

    /** Referencia al selector gráfico de certificados. */
    final NewGraphicCertificateSelector outer;

    /**
     * Constructor.
     *
     * @param frame Referencia a la ventana del selector gráfico
     */
    NewCertificateSelectorActionListener(final NewGraphicCertificateSelector frame) {
        outer = frame;
    }

    /**
     * @param actionevent Evento de acción
     */
    @Override
    public final void actionPerformed(final ActionEvent actionevent) {
        outer.acceptSelection();
    }
}
