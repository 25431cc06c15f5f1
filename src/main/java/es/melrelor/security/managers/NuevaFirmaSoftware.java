/*
 * Loads an RSA signing key and its certificate without a token, either from a PKCS#12 keystore (a
 * file path or raw bytes) or from the Windows personal store through SunMSCAPI. It then hashes and
 * signs data with SHA-1 and RSA. ini must run first, since every preparaFirma variant reads the
 * stored uid and the static Base64 encoder. A successful preparaFirma leaves signatureKey_ set for
 * signData, and iniEnvio and destroy do nothing.
 */
package es.melrelor.security.managers;

import es.melrelor.security.OmieSecuritySoftware;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import java.util.Base64;

public class NuevaFirmaSoftware {
	
	private static Base64.Encoder base64Encoder;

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
    X509Certificate certificate = null;
    
    private String uid = null;


    /**
     * Stores the UID of the certificate to look for and creates the
     * Base64 encoder used for the signer certificate.
     * 
     */
    public void ini(String uidCert){
    	this.uid = uidCert;
    	base64Encoder = Base64.getMimeEncoder();
    }

    
	public void iniEnvio() {
	}

	/**
     * Load the user's key store and try reading the signature key and the
     * matching certificate from it.
     * 
     */
    public boolean preparaFirma(String password) {
		try {
		    boolean certificadoValido = false;
		    Certificate certificate = null;
			PrivateKey keyObj = null;

			// When the certificate manager held by OmieSecuritySoftware has a path, that PKCS#12
			// file is opened, and its password also unlocks the key stored under the alias equal
			// to uid. A missing alias makes getCertificate return null, so the next line throws,
			// and the exception is rethrown to the caller.
			if(OmieSecuritySoftware.getCertificateManager().getPath() != null){
		    	KeyStore ks = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream(OmieSecuritySoftware.getCertificateManager().getPath())) {
					ks.load(in, OmieSecuritySoftware.getCertificateManager().getPasswordP12().toCharArray());
				}
				
				keyObj = (PrivateKey) ks.getKey(this.uid, OmieSecuritySoftware.getCertificateManager().getPasswordP12().toCharArray());
				certificate = ks.getCertificate(this.uid);
				
            	signatureKey_ = keyObj;
	            verificationKey_ = certificate.getPublicKey();
			    signerCertif = base64Encoder.encodeToString(certificate.getEncoded());
		        certificadoValido = true;

		    }
		    else{
	            	// Otherwise the Windows personal store is searched; this keystore takes no
	            	// stream or password, hence load(null, null).
	            	KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
					ks.load( null, null );
								
					Enumeration  enumeration = ks.aliases();

			        while (enumeration.hasMoreElements()) {
			        	try{
				            String alias = (String) enumeration.nextElement();
	
				            Certificate[] certs = ks.getCertificateChain(alias);
				            
				            String uidCert = "";
				            
			            	X509Certificate x509Certificate = (X509Certificate) certs[0];
			            	
			            	// An expired or not-yet-valid certificate throws here and, like any
			            	// error in this loop, is printed before the next alias is tried.
			            	x509Certificate.checkValidity();
			            	
			            	// The subject is upper-cased: "CN=X, UID=ABC1, O=Y" yields "ABC1", the
			            	// text after "UID=" up to the next comma, or up to the end when UID is
			            	// the last RDN.
			            	String nameCert = x509Certificate.getSubjectX500Principal().toString().toUpperCase();
		
			            	int iniRDN = nameCert.indexOf("UID=");
			            	if(iniRDN!=-1){
			            		int finRDN = nameCert.indexOf(",", iniRDN);
			            		if(finRDN == -1){// es el último RDN
			            			finRDN = nameCert.length();
			            		}
	                			uidCert = nameCert.substring(iniRDN+4, finRDN);
			            	
			            		
			            		boolean keyUsage[] = x509Certificate.getKeyUsage();

				            	// Needs key-usage bits 0, 1 and 2 (digitalSignature,
				            	// nonRepudiation, keyEncipherment) all set, a non-null uid and a
				            	// case-insensitive UID match; the first such alias ends the
				            	// search, and false is returned if none qualifies.
				            	if( (keyUsage != null) && 
					            	(	keyUsage[0] == true && 
					            		keyUsage[1] == true && 
					            		keyUsage[2] == true
					            	) && 
					            	(this.uid != null) && 
					            	(uidCert.equalsIgnoreCase(this.uid))
				            		){
					            		keyObj = (PrivateKey) ks.getKey(alias, null);
					            		certificate = certs[0];
						            	
						            	signatureKey_ = keyObj;
							            verificationKey_ = certificate.getPublicKey();
							            signerCertif = base64Encoder.encodeToString(certificate.getEncoded());
							            certificadoValido = true;
						                break;
				            	}
			            	}
			            	
			        	}
			        	catch(Exception e){
			        		System.err.println("Error : "+e.getLocalizedMessage());
			        	}
	                }
            }
		    
    		return certificadoValido;

		}catch(Throwable t){
			throw rethrow(t);
		}

    }

    /**
     * Load the PKCS12 key store from the given path and read the signature key
     * and the matching certificate from it.
     * 
     */
    public boolean preparaFirma(String certificado, String path, String password) {
    	try {
		    Certificate certificate = null;
			PrivateKey keyObj = null;
	    	KeyStore ks = KeyStore.getInstance("PKCS12");

	    	try (FileInputStream in = new FileInputStream(path)) {
	    		ks.load(in, password.toCharArray());
	    	}
			
			// The keystore password also unlocks the key under alias uid; this variant returns
			// true or throws on a bad password, file or alias.
			keyObj = (PrivateKey) ks.getKey(this.uid, password.toCharArray());
			certificate = ks.getCertificate(this.uid);
			
	    	signatureKey_ = keyObj;
	        verificationKey_ = certificate.getPublicKey();
		    
		    signerCertif = base64Encoder.encodeToString(certificate.getEncoded());
    		
    		return true;
		}catch(Throwable t){
			throw rethrow(t);
		}
    }


    /**
     * Load the PKCS12 key store from the given bytes and read the signature key
     * and the matching certificate from it.
     * 
     */
    public boolean preparaFirma(String certificado, byte[] certBytes, String password) {
    	try {
	    	
    		KeyStore ks = KeyStore.getInstance("PKCS12");

	    	// It does the same lookup as the path variant but reads the keystore from memory.
	    	ks.load(new ByteArrayInputStream(certBytes), password.toCharArray());
	    	
		    Certificate certificate = null;
			PrivateKey keyObj = null;
			
			keyObj = (PrivateKey) ks.getKey(this.uid, password.toCharArray());
			certificate = ks.getCertificate(this.uid);
			
	    	signatureKey_ = keyObj;
	        verificationKey_ = certificate.getPublicKey();
		    
		    signerCertif = base64Encoder.encodeToString(certificate.getEncoded());
    		
    		return true;
		}catch(Throwable t){
			throw rethrow(t);
		}
    }

	
    //Cerramos todo
    public void destroy(){


    }

		
    //SHA-1 hash of the data
    public byte [] hashData(byte[] display)  throws NoSuchAlgorithmException{
		digestEngine_ = MessageDigest.getInstance("SHA1");
		digestEngine_.update(display);
		return digestEngine_.digest();
    }

    public byte[] signData(byte[] hashedDisplay) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException{
		// The engine hashes its input again before the RSA signature is made.
		Signature signEngine = Signature.getInstance("SHA1WithRSA");
		signEngine.initSign(signatureKey_);
		signEngine.update(hashedDisplay);
		signature_ = signEngine.sign();
		return signature_;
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
		// Erasure makes this cast a no-op, so the original throwable is rethrown unchecked.
		throw (T) thrown;
	}

}
