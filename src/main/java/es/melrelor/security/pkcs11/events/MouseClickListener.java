/*
 * On a mouse click on the component it is registered on, hides its owning removal dialog and then
 * stops the whole JVM with exit status -1.
 */
package es.melrelor.security.pkcs11.events;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickListener extends MouseAdapter {

    MouseClickListener(GraphicRemoveCardEvent graphicremovecardevent){
		owner = graphicremovecardevent;
	}

    @Override
    public final void mouseClicked(MouseEvent mouseevent){
    	owner.hide();
		System.exit(-1);
    }

    final GraphicRemoveCardEvent owner;
}
