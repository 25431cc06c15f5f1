package es.melrelor.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier
{
    /**
     * Acepta cualquier nombre de servidor
     * 
     * @param host Nombre del servidor
     * @param sslSession Sesion SSL
     *  
     */
    public final boolean verify (String host, SSLSession sslSession)
    {
        return true;
    }
}
