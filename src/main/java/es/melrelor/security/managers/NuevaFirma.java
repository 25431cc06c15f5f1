/*
 * Signs data with an RSA key held on a PKCS#11 token, reached through the native gclib.dll module
 * and the IAIK providers. iniEnvio initialises the module and scans each slot that has a token
 * present through loadSlotCertificates. For each certificate UID it finds, it records a provider,
 * an open session and an empty PIN in static tables that all instances share. preparaFirma then
 * logs in on the session stored for one UID and picks the key whose certificate subject matches
 * the UID given to ini. hashData and signData produce the SHA-1 digest and RSA signature, and
 * destroy finalises the module and removes the IAIK providers.
 */
package es.melrelor.security.managers;

import es.melrelor.security.pkcs11.PKCS11Manager;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import java.util.Base64;

public class NuevaFirma {

	private final static Logger logger = Logger.getLogger(NuevaFirma.class);

    private static final String LANGUAGE_KEY = "idioma";
    private static final String DEFAULT_LANGUAGE = "es";
    private static final String PKCS11_VERSION_KEY = "PKCS11_VERSION";
    private static final String SIGNATURE_TMP_PATH = "resources/signature.tmp";
    private static final String BODY_TMP_PATH = "resources/body.tmp";
    private static final String SIGNED_INFO_TMP_PATH = "resources/signedinfo.tmp";
    private String pendingToken;
    private String pendingSignerId;
    private String pendingName;

    Vector sesiones = new Vector();
	
	private static Base64.Encoder base64Encoder;
    
    static Hashtable certs = new Hashtable();
    
    /**
     * These static tables come from ThreadDatos when the class loads, are keyed by certificate UID
     * and are shared by every instance.
     */
    private static Hashtable htProviders = ThreadDatos.getHtProviders();
	
	private static Hashtable htSessions = ThreadDatos.getHtSessions();
	
	private static Hashtable htPin = ThreadDatos.getHtPIN();
	
	private static Hashtable htSignatureKey = ThreadDatos.getHtSignatureKey();

	// private generated signature key object
	protected PrivateKey signatureKey_;

	// public verification key corresponding to private key
	protected PublicKey verificationKey_;

	// digester engine used to create message digest
	protected MessageDigest digestEngine_;

	// signature
	protected String signerCertif;
	protected byte[] signature_;
    protected X509Certificate cert = null;

	Module pkcs11Module;

	// the iaik pkcs11 security provider
	IAIKPkcs11 pkcs11Provider = null;

	private String pin;
	
	Vector vTotalCertificates = null;
	
	private String uid = null;
	
    /**
     * Stores the UID of the certificate to look for and creates the
     * Base64 encoder used for the signer certificate.
     * 
     */
    public void ini(String uidCert, String /* contrasenia */ pass){
    	// ini must run before preparaFirma, which matches subjects against this uid and encodes
    	// the signer certificate with this encoder; the encoder is static, so each call replaces
    	// it for all instances.
    	this.uid = uidCert;
    	base64Encoder = Base64.getMimeEncoder();
    }

    /**
     * Opens one read-only session and maps each certificate UID to {session, "manufacturer
     * slot-description", UID}, all sharing that session. A token that cannot be opened gives an
     * empty table. A token without certificates has its session closed; otherwise the session
     * stays open for the caller. A repeated UID keeps only the later certificate.
     */
    private static Hashtable loadSlotCertificates(Slot slot) {
      try {

        //  look whether the slot contains any usable certificate
        Hashtable certificadosSlot = new Hashtable();
        Session session = null;
		try {
			session = slot.getToken().openSession(true, false, null, null);
		} catch (Exception e1) {
			return certificadosSlot;
		}

		// find the first X509 certificate  
        X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		session.findObjectsInit(template);

		// Objects come one at a time until the search returns an empty array; findObjectsFinal
		// then ends the search.
		iaik.pkcs.pkcs11.objects.PKCS11Object[] objects = session.findObjects(1);
		while (objects.length != 0) {

            X509PublicKeyCertificate cert = (X509PublicKeyCertificate)objects[0];
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

			ByteArrayInputStream bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
			X509Certificate certX509 = (X509Certificate)cf.generateCertificate(bais);
			bais.close();
			
			Object[] certificado = new Object[3];
			String UID = PKCS11Manager.getCertificateData(certX509, "UID");
			certificado[0] = session;
			certificado[1] = slot.getSlotInfo().getManufacturerID().trim() + " " + slot.getSlotInfo().getSlotDescription().trim();
			certificado[2] = UID;
			
			certificadosSlot.put(UID, certificado);
			
			objects = session.findObjects(1);

		}
		// free object search now
		session.findObjectsFinal();
		if (certificadosSlot.isEmpty()) {
			session.closeSession();
		}
		
		return certificadosSlot;
      } catch (Throwable t) {
    	// rethrow never returns, so checked exceptions escape undeclared; the throw keyword only
    	// satisfies the compiler.
    	throw rethrow(t);
      }
    }

   
	public void iniEnvio() {
	  try {
		vTotalCertificates = new Vector();
        pkcs11Module = Module.getInstance("gclib.dll");
        try {
			// CKR_CRYPTOKI_ALREADY_INITIALIZED is tolerated so iniEnvio can run again; any other
			// error code is rethrown.
			pkcs11Module.initialize(null);
		} catch (PKCS11Exception e) {
			System.out.println("modulo PKCS11 ya iniciado: " + e.getErrorCode() + " -> " + e.getMessage());
			if(e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED){
				throw e;
			}
		}
        Hashtable htCertificados = new Hashtable();
        
        Properties providerProps = new Properties();
        providerProps.put("PKCS11_NATIVE_MODULE", "gclib.dll");
        
        Provider iaikProviderPkcs11 = new IAIK();
        Security.addProvider(iaikProviderPkcs11);

        // enumerate all slots with present token 
        Slot[] slots = pkcs11Module.getSlotList(true);
        for (int i = 0; i < slots.length; i++) {
        	
        	Hashtable certificados = loadSlotCertificates(slots[i]);
        	if(!certificados.isEmpty()){
        		
                try {
		        	// Each slot with certificates gets its own provider; insertProviderAt is
		        	// 1-based, so slot 0 goes to position 2 and slot 1 to position 3.
		        	IAIKPkcs11 pkcs11Provider = new IAIKPkcs11(providerProps);
		    		
		    		Security.insertProviderAt(pkcs11Provider, i+2);
				
					Enumeration enumCertificados = certificados.keys();
					while (enumCertificados.hasMoreElements()) {
						String key = (String)enumCertificados.nextElement();
						Object[] dat = (Object[])certificados.get(key);
						
						htProviders.put(key, pkcs11Provider);
						htSessions.put(key, dat[0]);
						vTotalCertificates.add(key);
						// preparaFirma later overwrites this empty PIN with the one it receives.
						htPin.put(key, "");
						
					}

			    	
				} catch (IAIKPkcs11Exception e) {
					// If the provider cannot be created, the error is logged and that slot's
					// certificates enter none of the tables.
					logger.error("Error creando el proveedor PKCS#11 del slot.", e);
				}

        	}
        }
	  } catch (Throwable t) {
		throw rethrow(t);
	  }
	}

	/**
     * Load the user's key store and try reading the signature key and the
     * matching certificate from the token.
     * 
     */
    public boolean preparaFirma(String certificado, String pin) { 
	  try {
		try{
	    	boolean certificadoValido = false;
	    	// certificado must be a UID registered by iniEnvio; an unknown one leaves provider or
	    	// session null, and the resulting NullPointerException is reported below as
	    	// CKR_PIN_INCORRECT.
	    	this.pkcs11Provider = (IAIKPkcs11)htProviders.get(certificado);
					
			Session session = (Session)htSessions.get(certificado);
			
			// get the token manager
	        TokenManager tm = pkcs11Provider.getTokenManager();
	
	        // login the user
	        tm.loginUser(session, pin.toCharArray());
      
	        KeyStore keystore = tm.getKeyStore(); 
	        // enumerate the aliases of all objects   
	        Enumeration enumer = keystore.aliases();
	        
	        while (enumer.hasMoreElements()) {
	        	try{
		            Object obj = enumer.nextElement();
		            String alias = obj.toString(); 
		            
		            Key keyObj = keystore.getKey(alias, null);
		            if (!(keyObj instanceof RSAPrivateKey)){
		            	continue;
		            }
		            Certificate[] certificates = keystore.getCertificateChain(alias);

		            Certificate certificate = certificates[0];
		            // get the intended key usage as an array of booleans  
		            boolean keyUsage[] = ((X509Certificate)certificate).getKeyUsage();
		            
		            // uidCert runs from the first '=' to the first ',' with the '=' kept:
		            // "UID=ABC1, CN=X" gives "=ABC1". A subject without a comma makes substring
		            // throw, leaving uidCert empty.
		            String nameCert = (((X509Certificate)certificate).getSubjectDN()).getName();
		    		String uidCert = "";
		    		try{
		    			uidCert = nameCert.substring(nameCert.indexOf("="), nameCert.indexOf(","));
		    		}catch(Exception ex){
		    			logger.error("Error al obtener uidCert", ex);
		    		}
		            
		            
		    		// Passes when uidCert contains uid, so "=ABC1" matches "ABC1". It also needs
		    		// key-usage bit 0 (digitalSignature) or bit 1 (nonRepudiation), or no
		    		// key-usage extension; the first match ends the loop.
		    		if(!((uidCert.indexOf(this.uid) == -1) && (!uidCert.equals(this.uid)))){
		    			if ((keyUsage == null) || keyUsage[0] || keyUsage[1]) {
		    	            signatureKey_ = (PrivateKey)keyObj;
		    	            verificationKey_ = certificate.getPublicKey();
		    				signerCertif = base64Encoder.encodeToString(certificate.getEncoded());
		    	            certificadoValido = true;
			                break;
		    	        } 		    			
		    		}
		    		
	            }catch(ArrayIndexOutOfBoundsException ex){}
	        	catch(Exception e){
	        		logger.error("Error preparando firma.", e);
	        	}
	        }

                        
	        if (certificadoValido) {
	        	htSignatureKey.put(certificado, signatureKey_);
	        }
	        
	        // The PIN is stored even when no key matched, while the key is cached only on a match.
	        htPin.put(certificado, pin);
	        
			return certificadoValido; 	    
	 
		}catch(NullPointerException e){
    		logger.error("Error.", e);
			throw new PKCS11Exception(PKCS11Constants.CKR_PIN_INCORRECT);
		}
	  } catch (Throwable t) {
		throw rethrow(t);
	  }
    }

	//Cerramos todo
    public void destroy(){
    	
    	try{
    		if (pkcs11Module != null) {
    			pkcs11Module.finalize(null);
    		}
    	}
    	catch(Exception ex){
    		// Finalisation errors are only logged, so provider removal below still runs.
    		logger.debug("Exception finalizando el Manager:" +ex.getMessage());
    	}
    	
		// cerrando sesions
		try{
			
	    	Security.removeProvider("IAIK");
	    	//Obtenemos todos los providers
	    	Provider[] allProviders = Security.getProviders();

			// Each PKCS#11 provider met takes the next session in htSessions' enumeration order;
			// once that runs out, nextElement throws and is only logged for that provider.
			Enumeration enumKeys = htSessions.keys();
			for(int i=0 ; i< allProviders.length ; i++){
				Provider currentProvider = allProviders[i];
				
				//Recorremos si pertenecen a IAIK los cerramos
				if(currentProvider.getName().indexOf("IAIK") != -1){
					try{
						if (currentProvider.getName().indexOf("PKCS#11") != -1) {
					    	//Cerramos el provider
							((IAIKPkcs11)allProviders[i]).getTokenManager().getKeyStore().logout();
							((IAIKPkcs11)allProviders[i]).getTokenManager().closeSession((Session)htSessions.get(enumKeys.nextElement()));
					    }
					}catch(Throwable e){logger.debug(e.getMessage());}
					
					//Y lo quitamos
					Security.removeProvider(currentProvider.getName());
				} 
			}

		}catch(Throwable e){
			e.printStackTrace();
			logger.debug("exc destroy()==" + e.getMessage());
		}
    }

		
    //SHA-1 hash of the data
    public byte [] hashData(byte[] display)  throws NoSuchAlgorithmException{
		digestEngine_ = MessageDigest.getInstance("SHA1");
		digestEngine_.update(display);
		return digestEngine_.digest();
    }

    public byte[] signData(byte[] hashedDisplay) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException{
		// SHA1WithRSA hashes its input again, so the signature covers the SHA-1 of hashedDisplay
		// as passed; signatureKey_ must be set first by preparaFirma or setSignatureKey_.
		Signature signEngine = Signature.getInstance("SHA1WithRSA");
		signEngine.initSign(signatureKey_);
		signEngine.update(hashedDisplay);
		signature_ = signEngine.sign();
		return signature_;
    }

    
    public static Hashtable getHtProviders() {
		return htProviders;
	}


	public static void setHtProviders(Hashtable htProviders) {
		NuevaFirma.htProviders = htProviders;
	}


	public static Hashtable getHtPIN() {
		return htPin;
	}


	public static void setHtPIN(Hashtable htPin) {
		NuevaFirma.htPin = htPin;
	}


	public static Hashtable getHtSessions() {
		return htSessions;
	}


	public static void setHtSessions(Hashtable htSessions) {
		NuevaFirma.htSessions = htSessions;
	}


	public static Hashtable getHtSignatureKey() {
		return htSignatureKey;
	}


	public static void setHtSignatureKey(Hashtable htSignatureKey) {
		NuevaFirma.htSignatureKey = htSignatureKey;
	}


	public void setSignatureKey_(PrivateKey signatureKey) {
		signatureKey_ = signatureKey;
	}
	
	public PrivateKey getSignatureKey_() {
		return signatureKey_;
	}

	// Rethrows any exception unchecked, keeping its original type
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast to T a no-op, so the original throwable is thrown unchanged,
		// checked or not.
		throw (T) thrown;
	}

}
