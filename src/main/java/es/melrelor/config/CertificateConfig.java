package es.melrelor.config;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Clase con objeto de gestionar el acceso al certificado de conexión de
 * los ficheros de configuración del software de conexión.
 * 
 */
public class CertificateConfig {
	
	private final static Logger log = Logger.getLogger(CertificateConfig.class); 
			
	/**
	 * Lee del fichero de configuración las rutas a los certificados de conexión.
	 * 
	 * @param configXmlPath	Ruta al fichero de configuración del software.
	 *		
	 * @return String[]	Rutas a los certificados.
	 *
	 */
	public static String[] getConnectionCertificates(String configXmlPath) {
		DocumentBuilderFactory documentFactory;
		DocumentBuilder documentBuilder;
		Document dom;
		NodeList nodeList;
		// Stays null when there are no entries or the file cannot be read, whereas
		// getConnectionCertificate returns an empty string in those cases.
		String[] connectionCertificates = null;
		
		try {
			documentFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so parsing does not load
			// files or URLs referenced from a DTD.
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = documentFactory.newDocumentBuilder();
			dom = documentBuilder.parse(new File(configXmlPath));
			dom.getDocumentElement().normalize();
		
			nodeList = dom.getElementsByTagName("ConfigCertificados");
			if ((nodeList == null) || (nodeList.getLength() == 0)) {
				log.info("No existe ningún certificado en el fichero de configuracion.");
			} else {

				// The search covers the whole document, not only the children of
				// ConfigCertificados; that element only has to exist somewhere.
				nodeList = dom.getElementsByTagName("CertificadoConexion");
				if ((nodeList == null) || (nodeList.getLength() == 0)) { 
					log.info("No existe ningún certificado en el fichero de configuracion.");
				} else {
					connectionCertificates = new String[nodeList.getLength()];
					for (int i = 0; i < nodeList.getLength(); i++) {
						connectionCertificates[i] = ((Element) nodeList.item(i)).getTextContent();
					}
				}
			}			
		} catch (Exception e) {
			log.error("No se ha podido leer correctamente el fichero de configuracion " + configXmlPath);
		}
		return connectionCertificates;
	}
	
	/**
	 * Lee del fichero de configuración la ruta al certificado de conexión.
	 * 
	 * @param configXmlPath	Ruta al fichero de configuración del software.
	 *		
	 * @return String	Ruta al certificado.
	 *
	 */
	public static String getConnectionCertificate(String configXmlPath) {
		DocumentBuilderFactory documentFactory;
		DocumentBuilder documentBuilder;
		Document dom;
		NodeList nodeList;
		String connectionCertificate = "";
		
		try {
			documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = documentFactory.newDocumentBuilder();
			dom = documentBuilder.parse(new File(configXmlPath));
			dom.getDocumentElement().normalize();

			nodeList = dom.getElementsByTagName("ConfigCertificados");
			if ((nodeList == null) || (nodeList.getLength() == 0)) {
				log.error("No existe ningún certificado");
			} else {
				nodeList = dom.getElementsByTagName("CertificadoConexion");
				if ((nodeList == null) || (nodeList.getLength() == 0)) { 
					log.error("No existe ningún certificado");
				} else {
					// Takes the first element in document order, which is the one
					// writeConnectionCertificate inserts ahead of the others, so the most recently
					// written path wins.
					connectionCertificate = ((Element) nodeList.item(0)).getTextContent();
				}
			}			
		} catch (Exception e) {
			log.error("No se ha podido leer correctamente el fichero de configuracion " + configXmlPath);
		}
		return connectionCertificate;
	}
	
	/**
	 * Escribe la ruta al certificado de conexión en el fichero de configuración del software.
	 * Si existe el nodo ConfigCertificados se añade un nodo CertificadoConexion delante del primero existente;
	 * si no existe, se crea el nodo ConfigCertificados con el certificado.
	 * 
	 * @param configXmlPath	Ruta al fichero de configuración del software.
	 * @param certificate Ruta al certificado
	 *
	 */
	public static void writeConnectionCertificate(String configXmlPath, String certificate) {
		DocumentBuilderFactory documentFactory;
		DocumentBuilder documentBuilder;
		Document dom;
		NodeList nodeList;
		boolean found;
		
		try {
			documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = documentFactory.newDocumentBuilder();
			dom = documentBuilder.parse(new File(configXmlPath));
			dom.getDocumentElement().normalize();
			
			// This check runs after parsing, so an unreadable file is reported by the outer catch
			// even when the certificate is empty.
			if (certificate == null || "".equals(certificate)) {
				log.error("El certificado no es válido, por lo tanto no se editará el config.xml");
				return;
			}
			// La ruta se escribe como texto del XML
			certificate = certificate.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				
			String pathXmlConfig = new File(java.net.URI.create(dom.getBaseURI())).getPath();
						
			found = true;
			
			//Comprobamos si existe el nodo ConfigCertificados
			nodeList = dom.getElementsByTagName("ConfigCertificados");
			if ((nodeList == null) || (nodeList.getLength() == 0)) {
				found = false;
			} else {
				nodeList = dom.getElementsByTagName("CertificadoConexion");
				if ((nodeList == null) || (nodeList.getLength() == 0)) { 
					log.error("No existe el atributo CertificadoConexion del nodo ConfigCertificados en el config.xml");
				} else {
					((Element) nodeList.item(0)).getTextContent();
				}
			}
		
			try	{			
				File oldFile = new File(pathXmlConfig);
				File newFile = new File(pathXmlConfig + "_temp");
				
				Boolean config = false;
		
				FileReader fr = new FileReader(oldFile);
				BufferedReader br = new BufferedReader(fr);
				FileWriter fw = new FileWriter(newFile);
				BufferedWriter bw = new BufferedWriter(fw);
				
				String line;
				// The file is edited as plain text rather than through the DOM, which keeps its
				// layout. The new element goes before the first line containing the text
				// CertificadoConexion.
				if (found){
					while ((line = br.readLine()) != null) {

						//Insertamos el nuevo nodo CertificadoConexion delante del primero existente
						if (line.contains("CertificadoConexion") && !config) {	
							bw.write("\t\t<CertificadoConexion>" + certificate + "</CertificadoConexion>");
							config = true;
							bw.newLine();
						}		

						bw.write(line);
						bw.newLine();
					}					
				} else {
					while ((line = br.readLine()) != null) {
						//Creamos un nodo ConfigCertificados con el CertificadoConexion
						if (line.contains("</ConfigDA>")) {
							bw.newLine();
							bw.write("\t<ConfigCertificados>");
							bw.newLine();
							bw.write("\t\t<CertificadoConexion>" + certificate + "</CertificadoConexion>");
							bw.newLine();
							bw.write("\t</ConfigCertificados>");
							bw.newLine();
						}
						bw.write(line);
						bw.newLine();							
					}					
				}
				br.close();
				bw.close();
				// The temp file replaces the original only after the delete succeeds. If the
				// delete fails, the original stays as it was and the _temp file is left beside it.
				if (oldFile.delete()) {
					newFile.renameTo(oldFile);
				}
			} catch (IOException ex) {
				log.debug("ERROR - error al escribir el fichero config.xml");
				ex.printStackTrace();
				return;
			}
			
		} catch (Exception e) {
			log.error("No se ha podido escribir el certificado.");
		}
	}
	
	/**
	 * Eliminar del fichero de configuración la ruta al certificado de conexión.
	 * 
	 * @param configXmlPath	Ruta al fichero de configuración del software.
	 * @param certificate Ruta al certificado
	 * 		
	 *
	 */
	public static void removeConnectionCertificate(String configXmlPath, String certificate) {
		DocumentBuilderFactory documentFactory;
		DocumentBuilder documentBuilder;
		Document dom;
		
		try {
			documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = documentFactory.newDocumentBuilder();
			dom = documentBuilder.parse(new File(configXmlPath));
			dom.getDocumentElement().normalize();
			
			
			NodeList nodeListDA = dom.getElementsByTagName("ConfigDA");//nodo ConfigDA
			
			NodeList nodeListConfigCeritificados = dom.getElementsByTagName("ConfigCertificados"); //Nodo ConfigCertificados

			if ((nodeListConfigCeritificados == null) || (nodeListConfigCeritificados.getLength() == 0)) {
				log.error("No existe ningún certificado");
			} else {
				NodeList nodeList = dom.getElementsByTagName("CertificadoConexion");//nodo CertificadoConexion
				
				if ((nodeList == null) || (nodeList.getLength() == 0)) { 
					log.error("No existe ningún certificado");
				} else {
					// contains also matches when the argument is only part of a stored path. When
					// the only entry matches, the whole ConfigCertificados element is removed with
					// it.
					if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().contains(certificate)) {
						nodeListDA.item(0).removeChild(nodeListConfigCeritificados.item(0));
					} else {
						// The list from getElementsByTagName is live and shrinks on each removal,
						// so walking from the end keeps the remaining indices valid.
						for (int i = nodeList.getLength() - 1; i >= 0; i--) {
							if(nodeList.item(i).getTextContent().contains(certificate)){
								// removeChild is called on the first ConfigCertificados. An entry
								// with another parent throws, the outer catch logs it, and the
								// file is not rewritten.
								nodeListConfigCeritificados.item(0).removeChild(nodeList.item(i));
							}
						}
					}
				}
			}				
			// The file is rewritten in place even when nothing was removed, and the serializer
			// reformats the whole document.
			OutputFormat format = new OutputFormat(dom);
	        FileWriter outFile = new FileWriter(configXmlPath);
	        XMLSerializer serializer = new XMLSerializer(outFile, format);
	        
	        serializer.asDOMSerializer();
	        serializer.serialize(dom.getDocumentElement());
	        outFile.flush();
	        outFile.close();
	        
		} catch (Exception e) {
			log.error("No se ha podido leer correctamente el fichero de configuracion " + configXmlPath);
		}
	}
			
}
