package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CertificateManager;
import es.melrelor.security.messages.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * CertificateManager que obtiene certificados y firmas de un servicio remoto a traves de un socket.
 */
public class RemoteCertificateManager implements CertificateManager {
  
	private final static Logger logger = Logger.getLogger(RemoteCertificateManager.class);

	/**
	 * The first int of each exchange is the operation code. The second int is the request type, 3
	 * or 4, which selects the remote certificate to use.
	 */
	public static final int REMOTE_GETCERTIFICATE= 0;
  public static final int REMOTE_GETKEYLENGTH= 1;
  public static final int REMOTE_SIGNDATA= 2;
  public static final int REMOTE_SSL_CERTIFICATE= 3;
  public static final int REMOTE_SIGN_CERTIFICATE= 4;
  
  private String host;
  private int port;
  private int requestType;

  /**
   * Construye el <code>RemoteCertificateManager</code> con la direccion del host y el puerto
   * en el que se llevará a cabo la conexion.
   */
  public RemoteCertificateManager( String host, int port) {
    this.host= host;
    this.port= port;
    // Por defecto se usara el certificado SSL para firmar
    this.requestType= RemoteCertificateManager.REMOTE_SSL_CERTIFICATE;    
  }
  
  /**
   * La firma se llevara a cabo usando el certificado de firma.
   */
  public void setSignCertificate(){
    this.requestType= RemoteCertificateManager.REMOTE_SIGN_CERTIFICATE;    
  }

  /**
   * La firma se llevara a cabo usando el certificado SSL.
   */
  public void setSSLCertificate(){
    this.requestType= RemoteCertificateManager.REMOTE_SSL_CERTIFICATE;    
  }

  /**
   * Devuelve el nombre fijo del certificado remoto.
   */
  @Override
  public String getCertificateName(){
    return "RemoteCert";
  }
  
  /**
   * Devuelve el certificado que se esta usando para firmar.
   */  
  @Override
  public X509Certificate getCertificate(){
    // Throws a NullPointerException when getCertChain fails and returns null.
    return getCertChain()[0];    
  }

  /**
   * Devuelve la cadena de certificados que se está usando para firmar.
   */  
  @Override
  public X509Certificate[] getCertChain(){        
    Socket socket= null;
    try{
      socket= new Socket(this.host,this.port);
      DataInputStream dataInputStream= new DataInputStream(socket.getInputStream());       
      DataOutputStream dataOutputStream= new DataOutputStream(socket.getOutputStream());
      
      // The protocol writes the operation and request type, then reads a count. For each
      // certificate it reads a length followed by that many bytes of a serialized Java object.
      dataOutputStream.writeInt(REMOTE_GETCERTIFICATE);      
      dataOutputStream.writeInt(this.requestType);      
      int certChainLength= dataInputStream.readInt();
      // The count comes from the server. A negative value throws, and the method returns null.
      X509Certificate[] certChain= new X509Certificate[certChainLength];      
      for (int i=0;i<certChainLength;i++) {
        int certLength= dataInputStream.readInt();        
        byte[] certBytes= new byte[certLength];
        dataInputStream.readFully(certBytes);        
        ByteArrayInputStream bais= new ByteArrayInputStream(certBytes);
        ObjectInputStream ois= new ObjectInputStream(bais);
        // Solo se admite la forma serializada de un certificado
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;!*"));
        certChain[i]= (X509Certificate)ois.readObject();
      }
      return certChain;
    }catch ( Exception e ) {
    	logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
    }finally{
      // The socket is null if the connection failed. The resulting exception is swallowed.
      try{socket.close();}catch(Exception e){}
    }
    return null;
  }

  /**
   * Firma un array de bytes.
   */  
  @Override
  public byte[] sign( byte[] data) {    
    Socket socket= null;
    try{
      socket= new Socket(this.host,this.port);
      DataOutputStream dataOutputStream= new DataOutputStream(socket.getOutputStream());
      DataInputStream dataInputStream= new DataInputStream(socket.getInputStream());
      
      dataOutputStream.writeInt(REMOTE_SIGNDATA);
      dataOutputStream.writeInt(this.requestType);      
      // The server sends the signature length before the data is written, so this order must match
      // the server's.
      int longitudFirma= dataInputStream.readInt();
      dataOutputStream.writeInt(data.length);      
      dataOutputStream.write(data);             
      byte[] dataRespuesta= new byte[longitudFirma];
      dataInputStream.readFully(dataRespuesta);            
      return dataRespuesta;              
    }catch ( Exception e ) {
    	logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
    }finally{
      try{socket.close();}catch(Exception e){}
    }
    return null;    
  }

  /**
   * Devuelve el tamaño de clave
   */  
  @Override
  public int getKeySize() {
    Socket socket= null;
    try {
      socket= new Socket(this.host,this.port);
      DataOutputStream dataOutputStream= new DataOutputStream(socket.getOutputStream());
      DataInputStream dataInputStream= new DataInputStream(socket.getInputStream());
      dataOutputStream.writeInt(REMOTE_GETKEYLENGTH);
      dataOutputStream.writeInt(this.requestType);
      // On any failure, the error is logged and 0 is returned.
      return dataInputStream.readInt();                  
    } catch (Exception e) {
    	logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);      
    }finally{
      try{socket.close();}catch(Exception e){}
    }    
    return 0;
  }

}
