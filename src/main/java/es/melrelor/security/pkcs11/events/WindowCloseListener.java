/*
 * When the user closes the owning removal dialog's window, hides the dialog and stops the whole
 * JVM with exit status -1, as the dialog's button does.
 */
package es.melrelor.security.pkcs11.events;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {

    WindowCloseListener(GraphicRemoveCardEvent graphicremovecardevent) {
		owner = graphicremovecardevent;
	}

    @Override
    public final void windowClosing(WindowEvent windowevent) {
    	owner.hide();
		System.exit(-1);
    }

    final GraphicRemoveCardEvent owner;
}
