package es.melrelor.security.interfaces;

/**
 * Interfaz de eventos de entrada/salida de tarjetas
 * 
 *
 */
public interface CardEvent {

	public void cardInserted();
	
	public void cardRemoved();
	
	public void setSlotID(String ID);
	
	public String getSlotID();
}
