package es.melrelor.security.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Implementación del gestor de claves extendiendo de X509KeyManager,
 * la cual gestionará las claves públicas y privadas de nuestros certificados.
 *
 */
public class KeyStoreKeyManager implements X509KeyManager
{
    private KeyStore keyStore;
    private String alias;
    /**
     * The array is kept as given and never cleared here. The same password unlocks whatever alias
     * getPrivateKey is asked for.
     */
    private char[] password;

    /**
     * Constructor
     * 
     * @param keyStore Almacen de claves
     * @param alias Alias del certificado
     * @param password Clave del alias del certificado
     */
    public KeyStoreKeyManager(KeyStore keyStore, String alias, char[] password)
    {
        this.keyStore = keyStore;
        this.alias = alias;
        this.password = password;
    }

    /**
     * Obtiene el alias con el que se developver el certificado al servidor autenticado
     * 
     * @param String[] keyType - Tipo de clave soportada
     * @param Principal[] principals - Identificador del certificado
     * @param Socket socket - Esta variable no se utiliza.  Véase el API para mas información
     */
    public String chooseClientAlias(String[] keyType,
            Principal[] principals,
            Socket socket)
    {
        // Always returns the alias from the constructor, whatever key types or issuers the peer
        // accepts.
        return (this.alias);
    }

    /**
     * Este método no se utiliza.  Véase el API para mas información
     */
    public String chooseServerAlias(String keyType, Principal[] principals,
            Socket socket)
    {
        // Returning null means this manager never offers a server certificate.
        return (null);
    }

    /**
     * Obtiene una cadena de certificados
     * 
     * @param alias Alias del certificado
     */
    public X509Certificate[] getCertificateChain(String alias)
    {
        try
        {
            // Obtenemos una cadena de certificados
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // Preparamos una variable para devolver la cadena de certificados
            X509Certificate[] ret;

            // Si obtenemos una cadena válida
            if (chain != null)
            {
                // Recorremos el array
                ret = new X509Certificate[chain.length];
                // Each entry is cast to X509Certificate. Any other certificate type throws, and
                // the catch below turns that into null.
                for (int i = 0;i < ret.length;i++)
                    ret[i] = (X509Certificate) chain[i];

                // Devolvemos la cadena de certificados
                return (ret);
            } else {
                // There is no chain stored under this alias.
                return (null);
            }
        } catch(Exception e)
        {
            e.printStackTrace();
            return (null);
        }
    }

    /**
     * Véase el API
     */
    public String[] getClientAliases(String keyType, Principal[] principals)
    {
        return (null);
    }

    /**
     * Obtiene una clave privada
     * 
     * @param alias Alias del certificado
     */
    public PrivateKey getPrivateKey(String alias)
    {
        try
        {
            // Obtenemos la clave privada al recuperar la clave en el almacén de certificados
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch(Throwable e){
            // A missing alias gives null. A wrong password or a key that is not private is wrapped
            // and thrown, unlike getCertificateChain, which returns null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Este método no se utiliza.  Véase el API para mas información
     * 
     */
    public String[] getServerAliases(String keyType, Principal[] principals)
    {
        return (null);
    }

}
