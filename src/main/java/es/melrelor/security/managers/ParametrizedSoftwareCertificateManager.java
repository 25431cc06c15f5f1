/*
 * Supplies a PKCS#12 certificate, given as a file path or as raw bytes, together with its password
 * to the base software certificate manager. Each constructor computes the certificate name once,
 * after its fields are set, and setCertificateName returns it. The same password serves as PIN and
 * PKCS#12 password.
 */
package es.melrelor.security.managers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ParametrizedSoftwareCertificateManager extends BasicSoftwareCertificateManager {

	private final static Logger logger = Logger.getLogger(ParametrizedSoftwareCertificateManager.class);
	private String path;
	private String certificateName;
	private String password;
	private byte[] certBytes;
	
	public ParametrizedSoftwareCertificateManager(String path, String password) {
		super(path, password);
		this.path = path;
		this.password = password;
		this.certificateName = getCertificateName();
	}
	
	public ParametrizedSoftwareCertificateManager(byte[] certBytes, String password) {
		super(certBytes, password);
		this.certBytes = certBytes;
		this.password = password;
		this.certificateName = getCertificateName();
	}

	@Override
	public byte[] getBytesCertificate() {
		// The file at the path is read on first use and cached. Null comes back when there are
		// neither bytes nor a path, or when reading fails.
		if(this.certBytes != null){
			return this.certBytes;
		}
		else{
			if(getPath() != null){
				this.certBytes = readFileBytes(new File(getPath()));
				return this.certBytes;
			}
			return null;
		}
	}

	@Override
	public String setCertificateName() {
		return this.certificateName;
	}
	
	public String setPin() {
		return this.password;
	}

	@Override
	public String getPath(){
		return this.path;
	}

	@Override
	public String getPasswordP12(){
		return this.password;
	}
	
	private static byte[] readFileBytes(File f){
		try {
			// A single read fills an array sized to the file length; any error is logged and
			// yields null rather than an exception.
			byte fileBytes[] = new byte[(int)f.length()];
			InputStream in = null;

			try {
				in = new FileInputStream(f);
				int leidos = in.read(fileBytes);
				if (leidos==-1){
					throw new IOException("Se ha producido un error leyendo el fichero : " + f.getAbsolutePath());
				}
			}finally{
				try{
					if(in != null){
						in.close();
					}
				}catch(IOException io){}
			}
			return fileBytes;

		}catch (Exception e){
			logger.error("No se ha podido leer el fichero :" + f.getAbsolutePath(), e);
		}
		return null;

	}

}
