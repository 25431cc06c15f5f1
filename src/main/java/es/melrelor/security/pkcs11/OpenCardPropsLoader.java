package es.melrelor.security.pkcs11;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.SystemAccess;

/**
 * Clase que carga propiedades necesarias para el acceso a los lectores de
 * tarjetas con openCard.
 */
public final class OpenCardPropsLoader implements OpenCardConfigurationProvider {
 
     /**
      * M&eacute;todo heredado de la clase <code>OpenCardConfigurationProvider</code>
      * que se llama al cargar propiedades del sistema. Registra la factor&iacute;a
      * de terminales PC/SC.
      * @see opencard.core.util.OpenCardConfigurationProvider
      */
    @Override
    public final void loadProperties() {
        SystemAccess accesoSistema = SystemAccess.getSystemAccess();
        Properties propiedadesSistema = accesoSistema.getProperties();
		propiedadesSistema.put("OpenCard.terminals","com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
    }
}
