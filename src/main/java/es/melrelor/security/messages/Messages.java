package es.melrelor.security.messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {
	
	private static HashMap cache = new HashMap();
	
	/**
	 * Carga los recursos en el bundle correspondiente
	 * @param language Idioma, segun el formato "es"
	 * @return Bundle con el idioma cargado
	 */
	private static ResourceBundle loadBundle(String language) {
		try {
			ResourceBundle bundle = (ResourceBundle) cache.get(language);
			if (bundle == null) {
				bundle = ResourceBundle.getBundle("es/melrelor/security/resources/properties/textos", new Locale(language));
				if (bundle == null) throw new Exception("No se encuentran los textos del el idioma : " + language);
				cache.put(language, bundle);
			}
			return bundle;
		} catch (Throwable t) {
			throw rethrow(t); // Throw throwable
		}
	}
	/**
	 * Obtiene el Bundle con los textos para el idioma por defecto
	 * @return Bundle con los textos para el idioma por defecto
	 */
	public static ResourceBundle getBundle () {
		try {
			Locale locale = Locale.getDefault();
			return loadBundle(locale.toString());
		} catch (Exception e) { return null; }
	}

	/**
	 * Relanza cualquier Throwable sin declararlo
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
