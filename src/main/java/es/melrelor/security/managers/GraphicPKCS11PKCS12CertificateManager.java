package es.melrelor.security.managers;

import es.melrelor.config.CertificateConfig;
import es.melrelor.security.OmieSecurity;
import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.pkcs11.PKCS11Manager;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Muestra un di&aacute;logo para la selecci&oacute;n del certificado digital 
 * que se va a utilizar.
 * 
 * Este manager tiene la posibilidad de acceder tanto a los certificados PKCS#11
 * como PKCS#12.
 * Trabaja como un GraphicPKCS11CertificateManager, pero se le puede proporcionar el 
 * fichero de configuraci&oacute;n con la ruta de un certificado
 * PKCS#12, para su utilizaci&oacute;n mediante ParametrizedSoftwareCertificateManager
 */

public class GraphicPKCS11PKCS12CertificateManager implements 
SoftwareCertificateManager{

	private static final Logger logger = Logger.getLogger(GraphicPKCS11PKCS12CertificateManager.class);
	private String title;
	private String preferredCertificate = null;
	private GraphicCertificateSelector selector;
	private String filePath;
	private String support;
	ParametrizedCertificateManager pkcs11CertificateManager;
	ParametrizedSoftwareCertificateManager softwareCertificateManager;

	/**
	 * La ruta del fichero de configuraci&oacute;n con la ruta del certificado
	 * PKCS#12 se pasa con el segundo par&aacute;metro.
	 * @param title Titulo del di&aacute;logo
	 * @param path Ruta al archivo que almacenar&aacute; informaci&oacute;n 
	 * de los certificados utilizados por el usuario
	 */
	public GraphicPKCS11PKCS12CertificateManager(String title, String path) {
		this.title = title;
		this.filePath = path;
		// initSelector calls setCertificateName, so building this object shows the modal dialog
		// and waits for it to close.
		initSelector();
	}

	/**
	 * Por defecto no se suministra el fichero de configuraci&oacute;n.
	 * @param title Titulo del di&aacute;logo
	 */
	public GraphicPKCS11PKCS12CertificateManager(String title) {
		this.title = title;
		// An empty path makes setCertificateName skip reading a stored certificate path.
		this.filePath = "";
		initSelector();
	}

	/** {@inheritDoc} */
	public String setCertificateName() throws PKCS11Exception {
		String certConfig = "";

		// A null or empty path means no stored PKCS#12 file is offered, and the selector's config
		// file is left unset.
		if (filePath != null && !filePath.equals("")) { 
			certConfig = CertificateConfig.getConnectionCertificate(filePath);
			selector.setFicheroConfig(filePath);
		}

		try {
			// An already-initialised module is accepted. Other PKCS#11 errors propagate. Any other
			// failure is only logged, and listing continues.
			PKCS11Manager.openPKCS11(false);
		}
		catch (PKCS11Exception ex) {
			if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				throw ex;
			}
		}
		catch (Exception ex) {
			logger.warn("No se ha podido inicializar el módulo PKCS11");
		}
		Collection aliasList;
		try {
			aliasList= PKCS11Manager.getCertificateList();
		}
		catch (Exception e){
			logger.warn("No se ha podido obtener la lista de certificados en tarjeta : "+e.getMessage());
			// With no card aliases the dialog still opens, offering only a software file if one is
			// stored.
			aliasList = new HashMap().keySet();
		}
		{
			selector.pin.setText("");
			// certificadosSofware is not cleared here, so pairs from earlier calls still match by
			// name.
			selector.certList.removeAll();

			for (String alias : (Collection<String>)aliasList){
				selector.certList.add(alias);        	
			}

			File certFile = null;
			if (!certConfig.equals(""))
				certFile = new File(certConfig);

			// The stored path is offered only if it names an existing regular file. It is listed
			// after all card aliases.
			if (certFile != null && certFile.exists() && certFile.isFile()) {
				selector.certList.add(certFile.getName());	        
				selector.certificadosSofware.add(new Object[]{
						certFile.getName(), 
						certFile.getAbsolutePath()});        	}

			// This preselects the first entry, which is a card alias whenever the card listed any.
			selector.certList.select(0);
			selector.setVisible(true);
			selector.toFront();
		}
		logger.info("Certificado seleccionado : "+selector.certSelected);
		// Copied here so the delegating methods below know which manager to use.
		support = selector.getSoporte();
		if (selector.getSoporte().equalsIgnoreCase("software")) {
			logger.debug("Soporte software ...");
			// In the software case, certSelected holds the absolute path of the .p12 file, not a
			// display name.
			softwareCertificateManager = new ParametrizedSoftwareCertificateManager(
					selector.certSelected, selector.pinSelected);
			OmieSecuritySoftware.setCertificateManager(softwareCertificateManager);
		}
		else {
			logger.debug("Soporte : "+selector.getSoporte());
			pkcs11CertificateManager = new ParametrizedCertificateManager(selector.certSelected, selector.pinSelected);
			// The connection is opened before the manager is registered globally.
			pkcs11CertificateManager.initPKCS11Connection();
			OmieSecurity.setCertificateManager(pkcs11CertificateManager);
		}

		return selector.certSelected;
	}

	/** {@inheritDoc} */
	public String setPin() {
		return selector.pinSelected;
	}

	/** Crea y centra el cuadro de di&aacute;logo y lanza la selecci&oacute;n 
	 * de certificado
	 */
	private void initSelector() {

		// path must not be null, because new File(null) throws NullPointerException before the
		// dialog is built. The File itself is not read.
		selector = new GraphicCertificateSelector(null, title, true, new File(filePath));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = selector.getSize();

		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		selector.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		// Selection failures are only logged, so the constructor completes and support may still
		// be null.
		try{	
			this.setCertificateName();
		}
		catch (Exception e) {
			logger.warn("Error estableciendo certificado : "+e.getMessage());
		}
	}

	/** {@inheritDoc}
	 * Obtiene el PIN introducido con el cuadro de di&aacute;logo */
	@Override
	public String getPasswordP12() {
		return selector.pinSelected;
	}

	/** {@inheritDoc}. 
	 * Obtiene el path introducido con el cuadro de di&aacute;logo */
	@Override
	public String getPath() {
		return selector.certSelected;
	}
	
	/** {@inheritDoc} */
	@Override
	public X509Certificate[] getCertChain() {
		// support stays null until setCertificateName reaches the point where it records the
		// selection result. Until then every delegating method here throws NullPointerException.
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertChain();
		else
			return pkcs11CertificateManager.getCertChain();
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificate getCertificate() {
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertificate();
		else
			return pkcs11CertificateManager.getCertificate();
	}

	/** {@inheritDoc} */
	@Override
	public String getCertificateName() {
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertificateName();
		else
			return pkcs11CertificateManager.getCertificateName();
	}

	/** {@inheritDoc} */
	@Override
	public int getKeySize() {
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getKeySize();
		else
			return pkcs11CertificateManager.getKeySize();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] sign(byte[] data)
	throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
	CertificateExpiredException, CertificateNotYetValidException {
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.sign(data);
		else
			return pkcs11CertificateManager.sign(data);
	}
	/** Devuelve el soporte del certificado seleccionado ("software" o "tarjeta") */
	public String getSoporte(){
		return this.support;
	}

	/** {@inheritDoc}
	 * Devuelve siempre null.
	 * */
	@Override
	public byte[] getBytesCertificate() {
		return null;
	}

}
