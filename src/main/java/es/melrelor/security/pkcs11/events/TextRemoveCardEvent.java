package es.melrelor.security.pkcs11.events;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.messages.Messages;

/**
 * Muestra un mensaje por consola cuando el usuario a extra&iacute;do la
 * tarjeta.
 *
 * @see es.melrelor.security.pkcs11.RemoveCardNotificator
 */
public class TextRemoveCardEvent implements CardEvent {

    /**
     * SlotID al que est&aacute; asociando este objeto.
     */
    private String slotID=null;

 	/** Las acciones a realizar cuando se detecta la extracci&oacute;n de la
     * tarjeta.
     */
    @Override
    public void cardRemoved(){
	System.out.println();
	System.out.println();
	System.out.println("****************************************");
	System.out.println(Messages.getBundle().getString("textRemoveCardEvent.mensajeCierre"));
	System.out.println("****************************************");
	System.out.println();
	System.exit(-1);
    }

    /**
     * Nus ocupamos solo de la extraccci&oacute;n de la tarjeta no se de la
     * insercci&oacute;n.
     */
    @Override
    public void cardInserted(){
    }

    /**
     * Asigna en SlotID para distinguir que slot provoca el evento.
     * @param slotID para el slot a controlar. null para todos.
     */
    @Override
    public void setSlotID(String slotID){
        if(this.slotID==null){
            this.slotID=slotID;
        }
    }

    /**
     * El SlotID que controla este lector.
     * @return El SlotID que controla este lector, o null si se controlan
     * todos.
     */
    @Override
    public String getSlotID(){
        return slotID;
    }
  }
