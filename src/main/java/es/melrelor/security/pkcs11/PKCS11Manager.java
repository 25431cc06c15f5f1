package es.melrelor.security.pkcs11;

import es.melrelor.security.messages.Messages;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Gestiona la conexi&oacute;n (session) con los distintos almacenes de claves:
 * - Tarjeta Criptogr&acute;fica
 * - Lector USB
 * - USBToken
 * - etc.
 *
 * Ventajas:
 *  - Puede haber distintas sesiones con certificados distintos con sus claves
 *    en la misma tarjeta simultaneamente.
 *  - Es posible realizar operaciones de encriptaci&oacute;n y solicitar el pin
 *    del usuario s&oacute;lo en determinados casos.
 */
public final class PKCS11Manager {
	private static final Logger logger = Logger.getLogger(PKCS11Manager.class);
    /**
     * Nombres de las librer&iacute;as PKCS11 que se intentan cargar por
     * defecto.
     */
    private static final String[] libraryNames = { "gclib", "pk2priv" };

	/**
     * Almacena las sesiones de cada uno de los certificados, para poder
     * encriptar sin necesidad de volver a realizar una nueva conexi&oacute;n
     * con el lector. Clave: UID del certificado; Valor: Vector de Objects
     * [0] -> Certificado, [1] -> Session, [2] -> SlotID, [3] -> PIN, [4] ->
     * Etiqueta, [5] -> Certificado PKCS11
     */
    private static HashMap certificateCache = new HashMap();

	/**
	 * Si la librer&iacute;a est&aacute; inicializada o no.
	 */
	private static boolean initialized = false;

	/**
	 * Indica si se ha elegido una librer&iacute;a PKCS11 espec&iacute;fica
	 * donde hay que buscar el certificado o no.
	 */
	private static String libraryName = null;

	/**
	 * Modulo PKCS11 iaik asociado a cada librer&iacute;a PKCS11.
	 */
	private static Module module = null;

	/**
	 * Referencias actuales a getInstance en esta instancia. (Para la
	 * destrucci&oacute;n del objeto)
	 */
	private static int referenceCount;

	/**
	 * Nombre del certificado.
	 */
	private String certName = null;

	/**
	 * Objeto sesi&oacute;n.
	 */
	private Session session = null;

	/**
	 * Manejador de la clave privada.
	 */
	private RSAPrivateKey privateKey = null;

    /**
     * Obtiene un objeto <code>PKCS11Manager</code> para el certificado
     * indicado.
     * @param certName String con el nombre del certificado
     * @return <code>PKCS11Manager</code> para el certificado indicado
     */
    @SneakyThrows
    public static PKCS11Manager getInstance(String certName) {
			// An empty cache triggers a full reload, which also happens when no slot held a valid
			// certificate. In that case every call scans the readers again.
			if ((certificateCache == null) || certificateCache.isEmpty()) {
				// Cargar librerias criptograficas y tokens existentes
				openPKCS11();
			}
			// certName must be a UID value taken from a certificate subject, because the cache is
			// keyed by UID and not by label.
			if (certificateCache.get(certName) == null) {
				throw new Exception(Messages.getBundle().getString(
						"exceptions.pkcs11manager.noExisteManajador")
						+ certName);
			}
			PKCS11Manager pKCS11Manager = new PKCS11Manager(certName);
			// Incrementamos las referencias para saber cuando hay que destruir
			// el manejador
			referenceCount++;
			return pKCS11Manager;
	}

    /**
     * Obtiene un objeto <code>PKCS11Manager</code> para el certificado
     * indicado.
     * @param certName String con el nombre del certificado
     * @param libraryName String con el nombre de la librer&iacute;a a la que
     * debe pertenecer el certificado indicado
     * @return <code>PKCS11Manager</code> para el certificado indicado
     */
    public static PKCS11Manager getInstance(String libraryName, String certName) {
        // Stored in a static field, so it also applies to later calls that pass no library. It is
        // only read when openPKCS11 chooses which library to load.
        PKCS11Manager.libraryName = libraryName;
		return getInstance(certName);
    }

	/**
	 * Constructor. Inicializa el nombre del certificado.
	 *
	 * @param certName
	 *            El certName de cliente
	 */
	private PKCS11Manager(String certName) {
		this.certName = certName;
	}

	/**
	 * Destructor del objeto. Libera la librer&iacute;a cuando no quedan
	 * referencias.
     */
    @Override
    public final void finalize() {
	// Runs when the garbage collector collects the instance, so the moment the count reaches zero
	// is not predictable.
	referenceCount--;
	if (referenceCount == 0) {
	    release();
	}
    }

    /**
     * Indica el name del certificado.
     * @return String con el name del certificado.
     */
    public final String getCertName() {
        return certName;
    }

    /**
     * Obtiene el certificado digital de este objeto.
     * @return <code>X509Certificate</code> certificado digital asociado a este
     * objeto.
     */
    public final X509Certificate getCertificate() {
		Object[] datosCert = (Object[]) certificateCache.get(certName);
		return (X509Certificate) datosCert[0];
	}

	/**
	 * <pre>
	 * 	<li>Valida el PIN.</li>
	 * 	<li>
	 *      Se trata de favorecer el consumo de recursos y granularizarlo lo m&aacute;s posible.
	 *  	Para ello se inicializa la sesi&oacute;n hasta que finalmente es necesario.
	 * </li>
	 * </pre>
     * @param pin String con el PIN para la sesi&oacute;n que se establece con
     * el cerificado.
     */
    @SneakyThrows
    public final void initializeSession(String pin) {
		// session is only set once login succeeds or the user is already logged in. After a wrong
		// PIN it stays null, so a later call tries again.
		if (session == null) {
			// Obtener del cache los datos del certificado
			Object[] datosCert = (Object[]) certificateCache.get(certName);
			Session sesion = (Session) datosCert[1];
			try {
				// The same Session object is shared by every certificate of the slot. A login
				// through any manager therefore logs in all of them.
				sesion.login(true, pin.toCharArray());
				// The PIN is kept in the cache entry so a reload of the slots carries it over and
				// later logins can be compared against it.
				datosCert[3] = pin;
			} catch (PKCS11Exception pe) {
				logger.debug(" Error e.getMessage(): " + pe.getMessage());
				if (pe.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) { // "Error" al estar logado
					// With no stored PIN (for example after a login done elsewhere), any PIN is
					// accepted here.
					if ((datosCert[3] != null) && !datosCert[3].equals(pin)) {
						// El PIN de las sesiones es diferente, no se puede compartir
						throw new Exception(Messages.getBundle().getString("pin.nook"));
					}
				} else {
					if (pe.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) { // PIN INCORRECTO
						throw new Exception(Messages.getBundle().getString("pin.nook"));
					} else {
						//lanzar nuevamente la excepcion
						throw pe;
					}
				}
			}
			// La sesión solo se guarda con el usuario ya autenticado
			session = sesion;
		}
	}

    /**
     * Obtiene la sesi&oacute;n asociada a los certificados de este objeto.
     * @return <code>Session</code> asociado a los certificados de este objeto.
     */
    @SneakyThrows
    public final Session getSession() {
	if (session == null) {
	    throw new Exception(Messages.getBundle().getString("exceptions.pkcs11manager.sessionNoInicializada"));
	}
	return session;
    }

	/**
	 * SlotID asociado al objeto PKCS11Manager.
	 *
	 * @return El SlotID
	 */
	public final String getSlotID() {
		Object[] datosCert = (Object[]) certificateCache.get(certName);
		return (String) datosCert[2];
	}

	/**
	 * Obtiene la clave privada del certificado contenido en la sesi&oacute;n
	 * indicada en el manejador.
	 *
	 * @return La clave privada del certificado.
	 */
	@SneakyThrows
	public final RSAPrivateKey getPrivateKey() {
		if (session == null) {
			throw new Exception(Messages.getBundle().getString(
					"exceptions.pkcs11manager.sessionNoInicializada"));
		}
		// Inicializar
		if (privateKey == null) {
			// A private key that can sign and has the same CKA_ID as the certificate. The ID is
			// what pairs a key with its certificate on the token.
			RSAPrivateKey template = new RSAPrivateKey();
			Object[] datosCert = (Object[]) certificateCache.get(certName);
			template.getSign().setBooleanValue(true);
			template.getId().setByteArrayValue(
					((X509PublicKeyCertificate) datosCert[5]).getId()
							.getByteArrayValue());
			session.findObjectsInit(template);
			// If no key matches, indexing [0] throws.
			privateKey = (RSAPrivateKey) session.findObjects(1)[0];
			// PKCS#11 allows only one active search per session, so the search must be closed
			// before the session searches again.
			session.findObjectsFinal();
		}
		return privateKey;
	}

    /**
     * Realiza la firma de los datos indicados utilizando la clave privada
     * asociada al certificado digital de este objeto.
     * @param datos byte[] con los datos a firmar
     * @return byte[] con la firma
     */
    @SneakyThrows
    public final byte[] sign(byte[] datos) {
	if (session == null) {
	    throw new Exception(Messages.getBundle().getString("exceptions.pkcs11manager.sessionNoInicializada"));
	}
	if (privateKey == null) {
	    getPrivateKey();
	}
	byte[] result = null;
	// Codificar lock multihilo para la session
	synchronized (session) {
	    // CKM_RSA_PKCS applies PKCS#1 v1.5 padding only and does not hash. datos must already be
	    // the encoded digest and fit in the key size minus 11 bytes.
	    session.signInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), privateKey);
	    result = session.sign(datos);
	}
	return result;
    }

    /**
     * Indica la el tama&ntilde;o de la clave privada del certificado digital
     * asociado a este objeto.
     * @return int tama&ntilde;o de la clave privada.
     */
    public final int getKeySize() {
        X509Certificate certificate = getCertificate();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
        // toByteArray adds a leading sign byte when the top bit is set. A 2048-bit modulus gives
        // 257 bytes, so this returns 256. The result is in bytes, not bits.
        return rsaPublicKey.getModulus().toByteArray().length-1;
    }

    /**
     * Obtiene una lista con los name de los certificados.
     * @return Una listas con los nombres de todos los certificados disponibles.
     */
    public static Collection getCertificateList() {
		if ((certificateCache == null) || certificateCache.isEmpty()) {
			// Cargar librerias criptograficas y tokens existentes
			openPKCS11();
		}
        // This is a view of the current map. A later reload assigns a new map, and the returned
        // view does not follow it.
        return certificateCache.keySet(); 
    }

	/**
	 * Obtiene un dato del Distinguished name de un certificado digital. (Los
	 * valores m&iacute;s habituales pueden ser CN(nombre del usuario), O, OU,
	 * E(E-mail), etc).
	 *
	 * @param certificate
	 *            Certificado digital
	 * @param key
	 *            Clave distiguida a buscar
	 * @return Valor asociado a la clave distinguida.
	 */
	public static String getCertificateData(X509Certificate certificate,
			String key) {
		String datosCert = certificate.getSubjectX500Principal().toString();
		// Takes the first "key=" anywhere in the string, so a key can match the tail of a longer
		// attribute name (for example "N" inside "CN=").
		int index = datosCert.indexOf(key + "=");
		if (index == -1) {
			return null;
		}
		int end = datosCert.indexOf(",", index);
		if (end == -1) {
			end = datosCert.length();
		}
		// Example: "CN=X, UID=12345" with key "UID". Here index points at "UID=", end is the
		// string length, and the value is "12345". A value with an escaped comma is cut at that
		// comma.
		return datosCert.substring(index + 1 + key.length(), end);
	}

	/**
	 * Se asegura de que la librer&iacute;a est&eacute; cargada. Lee todos los
	 * tokens criptogr&aacute;ficos existentes en los slots para la
	 * librer&iacute;a correspondiente al fichero que contiene la librer&iacute;a
	 * nativa de la criptograf&iacute;a.
	 */
	@SneakyThrows
	public synchronized static void openPKCS11() {
		openPKCS11(true);
	}

	/**
	 * Se asegura de que la librer&iacute;a est&eacute; cargada. Lee todos los
	 * tokens criptogr&aacute;ficos existentes en los slots para la
	 * librer&iacute;a correspondiente al fichero que contiene la librer&iacute;a
	 * nativa de la criptograf&iacute;a. Libera la librer&iacute;a si ya hab&iacute;a
	 * sido inicializada si la opci&oacute;n de liberaci&oacute;n est&aacute;
	 * activada.
	 *
	 * @param forzarLiberar
	 *            Indicar a true si quiere forzar la liberaci&oacute;n de la
	 *            librer&iacute;a antes de cargar de nuevo sus certificados.
	 */
	@SneakyThrows
	public synchronized static void openPKCS11(boolean forzarLiberar) throws PKCS11Exception {
		if (initialized && forzarLiberar) {
			// Liberar la libreria PKCS11
			release();
		}
		String[] nombreLibrerias = null;
		if (libraryName == null) {
			nombreLibrerias = libraryNames;
		}else{
			nombreLibrerias = new String[] { libraryName };
		}
		// The first library that loads wins. The loop stops as soon as initialized is true.
		for (int i = 0; (i < nombreLibrerias.length) && !initialized; i++) {
			// loadModule also reports true when the library was already initialized.
			initialized = loadModule(nombreLibrerias[i]); //Si se carga el modulo, se inicializa
		}
		if(initialized == false) {
			throw new InstantiationException(Messages.getBundle().getString(
					"exceptions.pkcs11manager.errorInicalizacionLibreria"));
		}
		// Assigned only after reading the slots, because readSlotCertificates looks up PINs in the
		// previous map while it builds the new one.
		certificateCache = loadCertificatesFromSlots();
	}

	/**
	 * Punto de liberaci&oacute;n de la librer&iacute;a; no realiza ninguna
	 * operaci&oacute;n.
	 */
	private synchronized static void release() {
	}

    /**
     * Lee los objetos de todos los slots y crea el cache que relaciona
     * certificado / sesi&oacute;n(slot).
     * @return <code>HashMap</code> cache de certificados/session.
     */
	@SneakyThrows
	private static HashMap loadCertificatesFromSlots() {
		HashMap cache = new HashMap();
		// true restricts the list to slots with a token present.
		Slot[] sl = module.getSlotList(true);
		for (int i = 0; i < sl.length; i++) {
			cache.putAll(readSlotCertificates(sl[i]));
		}
		return cache;
	}

    /**
     * Lee todos los certificados disponibles en el slot indicado.
     * @param slot Slot donde buscar
     * @return <code>HashMap</code> Clave: UID del certificado; Valor: Vector
     * de Objects [0] -> Certificado, [1] -> Session, [2] -> SlotID, [3] -> PIN,
     * [4] -> Etiqueta, [5] -> Certificado PKCS11
     */
	@SneakyThrows
	private static HashMap readSlotCertificates(Slot slot) {
		HashMap cache = new HashMap();

		Session sessionToken = null;
		try {
			// A serial, read-only session. Any slot where it cannot be opened is skipped and
			// contributes nothing.
			sessionToken = slot.getToken().openSession(true, false, null,
					null);
		} catch (Exception e) {
			return cache;
		}
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		sessionToken.findObjectsInit(template);
		// Objects are fetched one at a time until the search returns an empty array.
		Object[] data = sessionToken.findObjects(1);
		while (data.length != 0) {
			X509PublicKeyCertificate certificate = (X509PublicKeyCertificate) data[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream certIn = new ByteArrayInputStream(certificate
					.getValue().getByteArrayValue());
			X509Certificate certificate509 = (X509Certificate) cf
					.generateCertificate(certIn);
			certIn.close();
			Object[] supplementaryData = new Object[6];
			// Certificates without a UID attribute all share the null key.
			String nombreCertificado = getCertificateData(certificate509, "UID");
			supplementaryData[0] = certificate509;
			// Every certificate of this slot references this same session.
			supplementaryData[1] = sessionToken;
			supplementaryData[2] = slot.getSlotInfo().getManufacturerID()
					.trim()
					+ " " + slot.getSlotInfo().getSlotDescription().trim();
			supplementaryData[3] = null;
			supplementaryData[4] = certificate.getLabel().getCharArrayValue();
			supplementaryData[5] = certificate;

			// *********************************************************************************
			// * Buscar en el cache actual si hay algun PIN que se haya
			// introducido como valido
			// *********************************************************************************
			Object[] datosCertCache = (Object[]) certificateCache
					.get(nombreCertificado);
			if (datosCertCache != null) {
				supplementaryData[3] = datosCertCache[3];
			}

			try {
				// Expired and not-yet-valid certificates are dropped without notice.
				certificate509.checkValidity();

				// **************************************************************************
				// Para eligir el mejor certificado de todos (coger el que mayor
				// fecha de caducidad tenga)
				// **************************************************************************
				Object[] datosCertAnterior = (Object[]) cache.get(nombreCertificado);
				if (datosCertAnterior != null) {
					// Si ya habia un certificado con el mismo UID, nos
					// quedamos con el mejor (el que tenga la fecha de caducidad
					// mas lejana)
					X509Certificate otro = (X509Certificate) datosCertAnterior[0];
					// Strict comparison: when the expiry dates are equal, the certificate found
					// first is kept.
					if (otro.getNotAfter().getTime() < certificate509
							.getNotAfter().getTime()) {
						cache.put(nombreCertificado, supplementaryData);
					} else {
						cache.put(nombreCertificado, datosCertAnterior);
					}
				} else {
					// Si no habia ningun certificado con el mismo UID, nos
					// quedamos con el valido actual
					cache.put(nombreCertificado, supplementaryData);
				}
			} catch (CertificateExpiredException e2) {
			} catch (CertificateNotYetValidException e3) {
			}

			data = sessionToken.findObjects(1);
		}
		sessionToken.findObjectsFinal();
		// The session stays open while any cache entry still references it. It is closed only when
		// no certificate of the slot was kept.
		if (cache.isEmpty()) {
			sessionToken.closeSession();
		}
		return cache;
	}

	/**
	 * Carga en memoria el PKCS11.
	 *
	 * @param nombreLibreria
	 * @return true si se ha podido cargar y false en caso contrario
	 */
	private static boolean loadModule(String nombreLibreria) {

		try {
			module = Module.getInstance(nombreLibreria);
			module.initialize(null);
			return true;
		} catch (PKCS11Exception pkcs11) {
			// A library initialized earlier in the process still counts as loaded.
			if (pkcs11.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				// Ya se habia cargado la libreria antes, no propagar la
				// excepcion, es correcto
				System.out.println("Modulo PKCS11 YA INICIADO: "
						+ pkcs11.getErrorCode() + "->" + pkcs11.getMessage());
				return true;
			} else {
				// No se ha podido cargar.
				// Si es un error desconocido registrarlo y descartar la
				// libreria PKCS11
				logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), pkcs11);
				// Cleared so that a failed library never remains as the current module.
				module = null;
				return false;
			}
		} catch (Exception e) {
			// No nos valdrá la libería y además hay que eliminarla de la
            // memoria
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
                module = null;
			return false;
		}
	}

}
