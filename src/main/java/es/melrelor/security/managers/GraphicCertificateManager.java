/*
 * Lets the user pick a signing certificate from a dialog and then sends each signing call to the
 * backend that holds that certificate. Certificates come from three places: the smart card through
 * PKCS11Manager, the file paths listed in the configuration file, and the Windows "Windows-MY" key
 * store. Construction calls createSelector, which builds and centres the dialog and then calls
 * setCertificateName to fill the table, show the dialog and create the matching manager. After
 * that, the support value picks which manager answers getCertChain, getCertificate,
 * getCertificateName, getKeySize and sign. The second constructor rebuilds the dialog after a
 * failure, showing the error message, until a selection succeeds or the PIN attempts run out.
 */
package es.melrelor.security.managers;

import es.melrelor.config.CertificateConfig;
import es.melrelor.security.OmieSecurity;
import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import oracle.jdeveloper.layout.XYConstraints;

import org.apache.log4j.Logger;

/**
 * <p>Descripci&oacute;n: Gestiona la firma digital mediante certificado en tarjeta inteligente o
 * en software</p>
 */
public class GraphicCertificateManager implements SoftwareCertificateManager {

	static final Logger logger = Logger.getLogger(GraphicCertificateManager.class);

	private String title;
	private String lastCertificate = null;

	NewGraphicCertificateSelector selector;
	private String configFile;
	private String support;
	/**
	 * Static, so all instances share it: each setCertificateName call resets it and then sets it
	 * to the last card certificate name it lists, or leaves it null if the card has none. The
	 * constructor compares the selection with it to decide whether a failure counts as a PIN
	 * attempt.
	 */
	public static String certTarjeta = null;
	/**
	 * Set when the title contains "&". setCertificateName then lists only card certificates and
	 * skips the P12 files and the Windows store.
	 */
	private boolean hasAmpersand = false;
	/**
	 * True only when a P12 file is listed and no card certificate is. In that case the delete
	 * button stays enabled.
	 */
	private boolean p12Preferred = false;
	/**
	 * Tells setCertificateName whether any row was added, so it can grey out and disable the PIN
	 * field when the table is empty.
	 */
	private boolean hasCertificates = false;

	/**
	 * colorfon is the background for selected rows, both in the table and in MyRenderer; colornor
	 * is the background for unselected cells.
	 */
	static final Color colorfon = new Color(204, 204, 255);
	static final Color colornor = new Color(255, 255, 255);

	/**
	 * Only the manager that matches support is created. The others stay null, and the dispatching
	 * getters never touch them.
	 */
	ParametrizedCertificateManager pkcs11CertificateManager;
	ParametrizedSoftwareCertificateManager softwareCertificateManager;
	WindowsSoftwareCertificateManager windowsCertificateManager;
	
	/**
	 * Together with counter starting at 1, this gives three failed card attempts: counter becomes
	 * 2, 3 and then 4, and 4 > 3 ends the loop.
	 */
	private int maxPinAttempts = 3;


	/**
	 * Builds the selector once with no error message and no retry. Any throwable, checked or not,
	 * is rethrown unchanged through sneakyThrow.
	 */
	public GraphicCertificateManager(String title) {
		this.title = title;
		configFile = "";
		try {
			createSelector(null);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Loops on createSelector, feeding each failure's message into the next dialog. The loop stops
	 * on success, on CKR_PIN_LOCKED, or once too many failures have happened with the card
	 * certificate selected. The two stop cases after a failure open the PIN-blocked dialog.
	 */
	public GraphicCertificateManager(String title, String configFile){
		if(title.indexOf("&")!=-1){
			hasAmpersand=true;
		}
		this.title = title;

		this.configFile = configFile;
		// Creaci&oacute;n del certificate selector. Si se produce un error, se vuelve a crearlo (en la constructora)
		// mostrando el error.

		boolean creado = false;
		int counter = 1;
		String errorMessage = null;
		while (!creado){
			try{
				// Creaci&oacute;n del certificate selector (la constructora no termina hasta que se ha seleccionado o
				// cancelado el certificado).
				createSelector(errorMessage);
				creado = true;
			}
			catch (PKCS11Exception e){
				logger.error("PKCS11Exception.", e);
				// This text becomes the message of the next dialog, or of the blocked-PIN dialog,
				// for every PKCS11 failure, not only a locked PIN.
				errorMessage = "PIN blocked. (" + e.getMessage()+ ")";
				// PIN bloqueado: se muestra el error y no se reintenta.
				if (e.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED){
					logger.error("Error PIN BLOQUEADO.");
					creado = true;
					showPinBlockedError(errorMessage);
				}
				else if (selector.certSelected.equals(GraphicCertificateManager.certTarjeta)){
					counter ++;
					if (counter > maxPinAttempts){
						// Si el usuario ha seleccionado el certificado de tarjeta y no ha introducido el PIN 
						// correctamente tres veces, se asume el error de PIN_BLOQUEADO.
						creado = true;
						showPinBlockedError(errorMessage);
					}
				}
			}
			catch (Exception e){
				logger.error("Error.", e);
				errorMessage = e.getMessage();
				if (selector.certSelected.equals(GraphicCertificateManager.certTarjeta)){
					counter ++;
					if (counter > maxPinAttempts){
						// Ver comentario anterior sobre PKCS11.
						creado = true;
						showPinBlockedError(errorMessage);
					}
				}
			}
		}
	}


	/**
	 * Fills a new two-column table: card certificates first, then existing P12 files, then Windows
	 * store certificates not already on the card. It then shows the dialog and, from the chosen
	 * support, creates and registers the matching manager. The returned value is the selected
	 * name, path or UID, and any failure is rethrown unchanged.
	 */
	public String setCertificateName() {
		try {
			String[] ficherosCert = null;
			certTarjeta = null;

			DefaultTableModel modelo = null;

			modelo = new CertificateTableModel(this);
			selector.certTable = new JTable(modelo);
			modelo.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaCertificado"));
			modelo.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaTipo"));



			// Obtenemos el fichero de configuración y los certificados.
			if ((configFile!=null) && !configFile.equals("")){
				// Only a non-empty configFile is read. Otherwise ficherosCert stays null, and the
				// P12 loop adds nothing.
				ficherosCert = CertificateConfig.getConnectionCertificates(configFile);
				selector.setFicheroConfig(configFile);
			}

			// A module that is already initialized is expected, because each retry runs this
			// again, so that case is not logged. No failure here stops the listing.
			try {
				PKCS11Manager.openPKCS11(false);
			} catch (PKCS11Exception e) {
				if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
					logger.warn("No se ha podido obtener la lista de certificados en tarjeta : " + e.getMessage(), e);
			} catch (Exception e) {
				logger.warn("No se ha podido inicializar el módulo PKCS11", e);
			}

			Collection certificateList = null;
			try {
				certificateList = PKCS11Manager.getCertificateList();
			} catch (Exception e) {
				logger.warn("No se ha podido obtener la lista de certificados en tarjeta : " + e.getMessage(), e);
				// An empty key set stands in for the list, so the loops below still run and just
				// find no card certificates.
				certificateList = new HashMap().keySet();
			}

			selector.textPin.setText("");

			//
			// DBG: Pongo los certificados de tarjeta el primer en el JTable.
			//

			Iterator iterator = certificateList.iterator();
			String certName;
			while (iterator.hasNext()) {
				certName = (String)iterator.next();
				// When the card has several certificates, certTarjeta ends up holding the last one
				// listed.
				certTarjeta = certName;
				Vector vector = new Vector();
				vector.add(certName);
				vector.add("graphicCertificateSelector.certificadoTarjetaInsertada");
				hasCertificates = true;
				modelo.addRow(vector);
				selector.certificadosTarjetaInsertada.add(new Object[] {certName, certName});
			}

			//
			// DBG : Pongo los certificados de software en el JTable.
			//

			if (!hasAmpersand) {
				if (ficherosCert != null) {
					for (int i=0; i<ficherosCert.length; i++) {
						// Empty entries and paths that are missing or not regular files are
						// skipped silently. Only the file name is shown, while the absolute path
						// is kept for selection.
						if (ficherosCert[i].equals(""))
							continue;
						File cert = new File(ficherosCert[i]);
						if (cert.exists() && cert.isFile()) {
							Vector vectorP12 = new Vector();
							vectorP12.add(cert.getName());
							vectorP12.add("graphicCertificateSelector.certificadoP12");
							modelo.addRow(vectorP12);
							hasCertificates = true;
							if (GraphicCertificateManager.certTarjeta == null)
								p12Preferred = true;
							selector.certificadosSofware.add(new Object[] {cert.getName(), cert.getAbsolutePath()});
						}
					}
				}

				// The SunMSCAPI provider gives access to the current user's Windows certificate
				// store. Each alias is handled on its own, so one bad entry is logged and skipped
				// without ending the listing.
				KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			 	ks.load(null, null);
				for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
					try {
				    	Certificate[] certChain = ks.getCertificateChain((String)e.nextElement());
			    		X509Certificate x509Cert = (X509Certificate)certChain[0];
			    		// This throws for an expired or not-yet-valid certificate, so those
			    		// certificates are never listed.
			    		x509Cert.checkValidity();
			    		String principal = x509Cert.getSubjectX500Principal().toString().toUpperCase();
			    		String uid;
			    		int uidIndex;
			    		// The UID is the text after "UID=" up to the next comma, or up to the end
			    		// of the string. For example, "CN=A, UID=X1, C=ES" gives "X1". The second
			    		// clause only moves uidIndex to that end point. Certificates without a UID
			    		// are skipped.
			    		if (((uidIndex = principal.indexOf("UID=")) != -1) &&
			    				((uidIndex = (uidIndex = principal.indexOf(",", uidIndex)) == -1? principal.length(): uidIndex) != -1)) {
							uid = principal.substring(principal.indexOf("UID=") + "UID=".length(), uidIndex);
			    			boolean[] usage = x509Cert.getKeyUsage();
			    			// In X.509 key usage, bits 0, 1 and 2 are digitalSignature,
			    			// nonRepudiation and keyEncipherment. All three must be set, and a
			    			// missing extension (null) excludes the certificate.
			    			if ((usage != null) && usage[0] && usage[1] && usage[2]) {
			    				boolean match = false;
			    				Iterator i = certificateList.iterator();
			    				while (i.hasNext())
			    					if (((String)i.next()).equalsIgnoreCase(uid))
			    						match = true;
			    				// A UID that equals a card certificate name, ignoring case, is not
			    				// added again, so a certificate on the card is not listed twice.
			    				if (!match) {
			    					Vector v = new Vector();
			    					v.add(uid);
			    					v.add("graphicCertificateSelector.certificadoRegSistema");
	    							modelo.addRow(v);
			    					selector.certificadosWindows.add(new Object[] {uid, uid});
			    				}
			    			}
			    		}
					} catch (Exception ex2) {
						logger.error("Se ha producido un error buscando certificados software en el keystore de windows.", ex2);
					}
				}
			}

			selector.certTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			selector.certTable.getColumnModel().getColumn(0).setPreferredWidth(140);
			selector.certTable.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer(this));
			selector.certTable.getColumnModel().getColumn(1).setPreferredWidth(388);
			selector.certTable.getColumnModel().getColumn(1).setCellRenderer(new MyRenderer(this));
	 		selector.certTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			selector.certTable.getTableHeader().setReorderingAllowed(false);

			selector.scrollcertTable = new JScrollPane(selector.certTable);

			selector.certTable.setGridColor(Color.black);
			selector.certTable.setBackground(Color.white);
			// This re-selects the previously chosen row, but only if that index still exists in
			// the new table.
			if (selector.ultimoFilaSeleccionada < modelo.getRowCount())
				selector.certTable.setRowSelectionInterval(selector.ultimoFilaSeleccionada, selector.ultimoFilaSeleccionada);
			selector.certTable.setFont(new Font("Arial", Font.PLAIN, 12));
			selector.certTable.setSelectionBackground(colorfon);
			selector.certTable.setSelectionForeground(Color.black);
	    	selector.scrollcertTable = new JScrollPane(selector.certTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			selector.jPanelCertificado.add(selector.scrollcertTable, new XYConstraints(5, 0, 550, 160));


			// Both flags are reset after use because a retry runs this method again on the same
			// manager.
			if (!p12Preferred)
				selector.bBorrarCertificado.setEnabled(false);
			p12Preferred = false;
	        if (!hasCertificates) {
	        	selector.textPin.setBackground(new Color(200, 200, 200));
	        	selector.textPin.setEnabled(false);
	            }
	        hasCertificates = false;

	   		selector.certTable.addMouseListener(new CertificateListMouseAdapter(this));
	   		selector.certTable.addKeyListener(new CertificateListKeyAdapter(this));


			// The selected certificate and PIN are read right after this returns. A null selection
			// throws, and the exception goes up to the constructor's retry loop.
			selector.setVisible(true);
			selector.toFront();

			if (selector.certSelected == null)
				throw new Exception("No se ha seleccionado un certificado.");
			logger.info("Certificado seleccionado : " + selector.certSelected);


			// The comparisons ignore case. "software" and "windows" pick their managers, and any
			// other value falls through to the card (PKCS11) manager.
			support=selector.getSoporte();
			if (selector.getSoporte().equalsIgnoreCase("software")){
				logger.debug("Soporte software ...");
				softwareCertificateManager = new ParametrizedSoftwareCertificateManager(selector.certSelected, selector.pinSelected);
				OmieSecuritySoftware.setCertificateManager(softwareCertificateManager);
			}
			else if (selector.getSoporte().equalsIgnoreCase("windows")){
				logger.debug("Soporte software (certificado en keystore de windows)...");
				windowsCertificateManager = new WindowsSoftwareCertificateManager(selector.certSelected);
				OmieSecuritySoftware.setCertificateManager(windowsCertificateManager);
			}
			else{
				logger.debug("Soporte : " + selector.getSoporte());
				pkcs11CertificateManager = new ParametrizedCertificateManager(selector.certSelected, selector.pinSelected);
				// Opening the card session is where a wrong PIN can fail. That PKCS11Exception
				// reaches the constructor, which counts it as an attempt.
				pkcs11CertificateManager.initPKCS11Connection();
				OmieSecurity.setCertificateManager(pkcs11CertificateManager);
			}
			return selector.certSelected;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns the PIN typed in the current selector. It is meaningful only after a selection.
	 */
	public String setPin(){
		return selector.pinSelected;
	}


	/**
	 * A new dialog is built on every call, so each retry starts with fresh lists. It is centred on
	 * screen, with its size limited to the screen size. For example, a 600x400 dialog on a
	 * 1920x1080 screen is placed at (660, 340).
	 */
	private void createSelector (String errorMessage) throws Exception {
		selector = new NewGraphicCertificateSelector(
				null, title, true, new File(configFile), errorMessage);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = selector.getSize();

		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		selector.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

		try {
			setCertificateName();
		} catch (Exception e) {
			logger.warn("Error estableciendo certificado : " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Centres the error dialog the same way createSelector centres the selector, then shows it.
	 */
	private static void showPinBlockedError (String messageError){
		MuestraErrorCertificateSelector errorDialog = new MuestraErrorCertificateSelector(
				null, "Error", true, messageError);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = errorDialog.getSize();
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		errorDialog.setLocation((screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);
		try{
			errorDialog.setVisible(true);
			errorDialog.toFront();
		}
		catch (Exception e){
			logger.warn("Error estableciendo certificado : " + e.getMessage(), e);
			// The try block throws no checked exception, so rethrowing e compiles without a throws
			// clause.
			throw e;
		}
	}

	@Override
	public String getPasswordP12(){
		// For Windows store certificates there is no file or password, so both this method and
		// getPath return null.
		if (!support.equalsIgnoreCase("windows"))
			return selector.pinSelected;
		else
			return null;
	}

	@Override
	public String getPath(){
		if (!support.equalsIgnoreCase("windows"))
			return selector.certSelected;
		else
			return null;
	}

   @Override
   public java.security.cert.X509Certificate[] getCertChain() {
   		// These methods dispatch on the same support strings as setCertificateName, so they all
   		// assume a selection has already succeeded.
   		if (support.equalsIgnoreCase("software"))
   			return softwareCertificateManager.getCertChain();
   		else if (support.equalsIgnoreCase("windows"))
   			return windowsCertificateManager.getCertChain();
   		else
	   		return pkcs11CertificateManager.getCertChain();
    }
   @Override
   public X509Certificate getCertificate(){
   		if (support.equalsIgnoreCase("software"))
   			return softwareCertificateManager.getCertificate();
   		else if (support.equalsIgnoreCase("windows"))
   			return windowsCertificateManager.getCertificate();
   		else
   			return pkcs11CertificateManager.getCertificate();
   }
	@Override
	public String getCertificateName(){
		if (support.equalsIgnoreCase("software"))
   			return softwareCertificateManager.getCertificateName();
		else if (support.equalsIgnoreCase("windows"))
   			return windowsCertificateManager.getCertificateName();
   		else
   			return pkcs11CertificateManager.getCertificateName();
	}
	@Override
	public int getKeySize(){
		if (support.equalsIgnoreCase("software"))
   			return softwareCertificateManager.getKeySize();
		else if (support.equalsIgnoreCase("windows"))
   			return windowsCertificateManager.getKeySize();
   		else
	   		return pkcs11CertificateManager.getKeySize();
	}

	@Override
	public byte[] sign(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateExpiredException, CertificateNotYetValidException{
		if (support.equalsIgnoreCase("software"))
   			return softwareCertificateManager.sign(data);
		else if (support.equalsIgnoreCase("windows"))
   			return windowsCertificateManager.sign(data);
   		else
	   		return pkcs11CertificateManager.sign(data);
	}
	public String getSoporte(){
		return support;
	}
	@Override
	public byte[] getBytesCertificate(){
		// Always returns null, whatever certificate was selected.
		return null;
	}

    /**
     * Resolves the image name against the classpath of this class. A null name, or a failure while
     * loading, gives a null Image, which is only logged.
     */
    protected static Image getImageM(String imagen){

        Image mimg = null;

        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            if(imagen!=null){
                mimg=toolkit.createImage(GraphicCertificateManager.class.getResource(imagen));
            }
        }catch(Exception e){
            logger.error("Se ha producido una excepción en DescarAutoPanel.getImageM(): " + e);
            logger.error("No se ha podido obtener la imagen: " + imagen);
        }
        return(mimg);
    }

    public JTable getJTable(){
    	return selector.certTable;
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, and at the call sites T is inferred as RuntimeException, so
        // checked exceptions pass through undeclared. The RuntimeException return type lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

	/**
	 * Clase que muestra en una celda de la tabla el nombre de un certificado y su icono correspondiente
	 * seg&uacute;n sea un certificado en tarjeta, software, o software en el almac&eacute;n de Windows.
	 */
	public static class MyRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		final GraphicCertificateManager manager;

		/**
		 * setCertificateName creates one instance for each column, so the column 0 instance never
		 * sets an icon.
		 */
		public MyRenderer(GraphicCertificateManager manager) {
			this.manager = manager;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean sel,
				boolean focus, int row, int col) {

			String item = (String) value;

			// Column 1 holds a message key, not text. The key is turned into a localized label and
			// an icon. Any key other than the store or P12 key, including the card key, gets the
			// card icon.
			if (col == 1) {
				ImageIcon icon = null;

				if (item.equals("graphicCertificateSelector.certificadoRegSistema")) {
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/Software.gif"));
					item = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
				} else if (item.equals("graphicCertificateSelector.certificadoP12")) {
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/P12.gif"));
					item = Messages.getBundle().getString("graphicCertificateSelector.certificadoP12");
				} else {
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/melrelor/security/images/Tarjeta.gif"));
					item = Messages.getBundle().getString("graphicCertificateSelector.certificadoTarjetaInsertada");
				}

				setIcon(icon);
			}

			setEnabled(true);
			setFont(new Font("Arial", Font.PLAIN, 13));
			setText(item);
			// Cell colours are set on every call because the one renderer component is reused for
			// all cells in its column.
			if (sel) {
				setBackground(GraphicCertificateManager.colorfon);

			} else {
				setBackground(GraphicCertificateManager.colornor);
			}

			return this;
		}

	}

}
