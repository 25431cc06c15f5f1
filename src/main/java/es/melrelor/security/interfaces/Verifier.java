package es.melrelor.security.interfaces;

/**
 * Interfaz para verificación de objetos.
 * 
 *
 */
public interface Verifier {

	/**
	 * Verificar un objeto.
	 * @param input Entrada para verificación.
	 * @return Resultado de verificación.
	 */
	public boolean verify(Object input);
	
}
