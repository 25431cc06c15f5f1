package es.melrelor.security.managers;

import java.util.Hashtable;

/**
 * <p>Datos compartidos de la aplicación: proveedores, sesiones, pins, claves de firma y
 * nombre del certificado.</p>
 *
 *
 */
public class ThreadDatos implements Runnable {

    /** Lista de proveedores. */
    private static Hashtable providers = new Hashtable();
    /** Sesiones iniciadas. */
    private static Hashtable sessions = new Hashtable();
    /** Pins de tarjetas activas. */
    private static Hashtable pin = new Hashtable();
    /** Claves de firma. */
    private static Hashtable signatureKey = new Hashtable();
    /** Indicador de Iniciado o no. */
    private static boolean initialized = false;
    /** Nombre del certificado usado en Windows. */
    private static String certificateName = null;

    /** Sin implementación. */
    public void start() {

    }

    /** Sin implementación. */
    public void stop() {

    }

    /** Sin implementación. */
    @Override
    public void run() {

    }

    /**
     * @return Variable pin
     */
    public static Hashtable getHtPIN() {
        return pin;
    }

    /**
     * @param htPIN Pin
     */
    public static void setHtPIN(Hashtable htPIN) {
        pin = htPIN;
    }

    /**
     * @return Lista de proveedores
     */
    public static Hashtable getHtProviders() {
        return providers;
    }

    /**
     * @param htProviders Lista de proveedores
     */
    public static void setHtProviders(Hashtable htProviders) {
        providers = htProviders;
    }

    /**
     * @return Las sesiones iniciadas
     */
    public static Hashtable getHtSessions() {
        return sessions;
    }

    /**
     * @param htSessions sesiones iniciadas
     */
    public static void setHtSessions(Hashtable htSessions) {
        sessions = htSessions;
    }

    /**
     * @return the signatureKey
     */
    public static Hashtable getHtSignatureKey() {
        return signatureKey;
    }

    /**
     * @param signatureKey the signatureKey to set
     */
    public static void setHtSignatureKey(Hashtable signatureKey) {
        ThreadDatos.signatureKey = signatureKey;
    }

    /**
     * Indica si ya se han inicializado los datos.
     *
     * @return Indicador de si se han inicializado los datos
     */
    public static boolean isIniciado() {
        return initialized;
    }

    /**
     * Informa de si ya se han inicializado los datos.
     *
     * @param iniciado Indicador de si se han inicializado los datos
     */
    public static void setIniciado(boolean iniciado) {
        initialized = iniciado;
    }

    /**
     * Entrega el nombre del certificado usado en Windows.
     *
     * @return Nombre del certificado
     */
    public static String getNombreCertificado() {
        return certificateName;
    }

    /**
     * @param nombreCertificado Nombre del certificado usado por Windows
     */
    public static void setNombreCertificado(String nombreCertificado) {
        certificateName = nombreCertificado;
    }
}
