/*
 * Lets the user pick a certificate from the current user's Windows personal store, then acts as a
 * SoftwareCertificateManager by delegating to a WindowsSoftwareCertificateManager built for that
 * choice. Both constructors run a retry loop around showCertificateSelector, which creates and
 * centres a modal selector dialog and calls setCertificate to fill its table and wait for the
 * user. After a selection, setCertificate stores the delegate in windowsCertificateManager and
 * passes it to OmieSecuritySoftware. The selector's static ultimoFilaSeleccionada carries the last
 * chosen row from one dialog to the next.
 */
package es.melrelor.security.managers.windowsmy;

import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.managers.MuestraErrorCertificateSelector;
import es.melrelor.security.managers.WindowsSoftwareCertificateManager;
import es.melrelor.security.messages.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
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
 * <p>
 * Gestor gr&aacute;fico de certificados software del almac&eacute;n de Windows.
 * </p>
 */
public class GraphicWindowsMYCertificateManager implements SoftwareCertificateManager {

  /** Logger de la clase. */
  static final Logger logger = Logger.getLogger(GraphicWindowsMYCertificateManager.class);

  /** T&iacute;tulo de la ventana. */
  private String title;

  /** Nombre del certificado. */
  private String certName = null;

  /** Selector gr&aacute;fico de certificados. */
  GraphicWindowsMYCertificateSelector selector;

  /** Color de fondo de la fila seleccionada. */
  final static Color colorfon = new Color(204, 204, 255);

  /** Color de fondo de las filas no seleccionadas. */
  final static Color colornor = new Color(255, 255, 255);

  /** Gestor de certificados en Windows. */
  public WindowsSoftwareCertificateManager windowsCertificateManager;

  /**
   * Total number of times the dialog is shown before giving up; field initializers run before the
   * constructor body, so the retry loops already see 3.
   */
  private int maxRetries = 3;

  /**
   * Builds a new dialog for each attempt, showing the previous attempt's error message (null on
   * the first), centres it and runs setCertificate; any failure is logged and rethrown to the
   * constructor loop.
   */
  private void showCertificateSelector(String errorMessage) {    
    selector = new GraphicWindowsMYCertificateSelector(null, title, true, errorMessage);
    final Dimension paneSize = selector.getSize();
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Clamping keeps the centring offsets from going negative: a 600x300 dialog on a 1920x1080
    // screen lands at (660, 390), while an oversized one is placed at 0.
    if (paneSize.height > screenSize.height) {
      paneSize.height = screenSize.height;
    }
    if (paneSize.width > screenSize.width) {
      paneSize.width = screenSize.width;
    }
    selector.setLocation((screenSize.width - paneSize.width) / 2,
    (screenSize.height - paneSize.height) / 2);
    try {
      setCertificate();
    } catch (Exception e) {
      logger.warn("Error estableciendo certificado : " + e.getMessage(), e);
      throw e;
    }
  }
  

  
  /**
   * Shows the final error in a modal dialog, centred the same way as the selector.
   */
  private static void showError(String message) {
    final MuestraErrorCertificateSelector selector = new MuestraErrorCertificateSelector(null, "Error", true,message);
    final Dimension paneSize = selector.getSize();
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    if (paneSize.height > screenSize.height) {
      paneSize.height = screenSize.height;
    }
    if (paneSize.width > screenSize.width) {
      paneSize.width = screenSize.width;
    }
    selector.setLocation((screenSize.width - paneSize.width) / 2,
    (screenSize.height - paneSize.height) / 2);
    try {
      selector.setVisible(true);
      selector.toFront();
    } catch (Exception e) {
      logger.warn("Error estableciendo certificado : " + e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Constructor. Crea una instancia de GraphicWindowsMYCertificateManager con el
   * t&iacute;tulo indicado.
   */
  public GraphicWindowsMYCertificateManager(String inTitle) {
    // i counts attempts: failures raise it to 2, 3, then 4, and only at 4 (above maxRetries) does
    // the loop stop and show the error, so the selector appears at most three times.
    int i = 1;
    boolean reintentar = true;
    String errorMessage = null;
    // The title must be set before the loop because showCertificateSelector reads it.
    title = inTitle;
    while (reintentar) {
      try {
        showCertificateSelector(errorMessage);

        reintentar = false;
      } catch (Exception e) {
        logger.error("Error.", e);
        errorMessage = e.getMessage();
        i++;
        if (i > maxRetries) {
          reintentar = false;

          showError(errorMessage);
        }
      }
    }
  }

  /**
   * Constructor. Crea una instancia de GraphicWindowsMYCertificateManager con
   * t&iacute;tulo por defecto.
   */
  public GraphicWindowsMYCertificateManager() {
    // Same retry loop as the other constructor, with a fixed default title.
    title = "Seleccione un certificado.";
    int i = 1;
    boolean reintentar = true;
    String errorMessage = null;

    while (reintentar) {
      try {
        showCertificateSelector(errorMessage);

        reintentar = false;
      } catch (Exception e) {
        logger.error("Error.", e);
        errorMessage = e.getMessage();
        i++;
        if (i > maxRetries) {
          reintentar = false;

          showError(errorMessage);
        }
      }
    }
  }

  /**
   * Muestra el selector con los certificados del almac&eacute;n de Windows y
   * establece el gestor del certificado elegido.
   * 
   * @return Certificado seleccionado.
   */
  public String setCertificate() {
    try {
      KeyStore keystore;

      // A new non-editable model is built for each call, so rows from an earlier dialog are never
      // reused.
      final DefaultTableModel certsModel = new CertificateTableModel(this);
      selector.certTable = new JTable(certsModel);
      certsModel.addColumn(Messages.getBundle().getString(
          "graphicCertificateSelector.columnaCertificado"));
      certsModel.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaTipo"));

      // The SunMSCAPI "Windows-MY" store needs load(null, null) before its aliases can be read.
      keystore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
      keystore.load(null, null);
      Enumeration aliases = keystore.aliases();

      while (aliases.hasMoreElements()) {

        // Each alias is checked on its own: a null chain, an expired or not yet valid certificate,
        // or any other error is logged and that entry skipped, and the rest are still listed.
        try {                
          final Certificate[] chain = keystore.getCertificateChain((String) aliases.nextElement());
          final X509Certificate cert = (X509Certificate) chain[0];                        
          cert.checkValidity();
          
          // The subject is upper-cased so the "UID=" search is case-insensitive, and the value
          // listed is upper-case.
          final String certPrincipal = cert.getSubjectX500Principal().toString().toUpperCase();
          
          // obtenemos el uid
          final int uidStart = certPrincipal.indexOf("UID=");

          if (uidStart != -1) {
            int uidEnd = certPrincipal.indexOf(",", uidStart);

            if (uidEnd == -1) {
              uidEnd = certPrincipal.length();
            }

            // Takes the text after "UID=" up to the next comma, or to the end: "CN=X, UID=AB12,
            // O=Y" gives "AB12".
            String certificate = certPrincipal.substring(uidStart + 4, uidEnd);

            final boolean[] kuBits = cert.getKeyUsage();

            
            // Only certificates whose key usage has bits 0, 1 and 2 set (digitalSignature,
            // nonRepudiation, keyEncipherment) are offered; a certificate with no key usage
            // extension is skipped.
            if (kuBits != null && kuBits[0] && kuBits[1] && kuBits[2]) {
              final Vector v = new Vector();

              v.add(certificate);
              // Column 1 holds a message key, not text; MyRendererMY turns it into the localized
              // label and icon.
              v.add("graphicCertificateSelector.certificadoRegSistema");
              certsModel.addRow(v);
              // The pair lets the selector's onAccept map the listed value to the one to use and
              // mark the support as "windows".
              selector.certificadosWindows.add(new Object[] {
                  certificate, certificate
              });
              
            } 
          }

        } catch (Exception ex) {
          logger.error("Se ha producido un error buscando certificados software en el keystore de windows.", ex);
        }
      }

      // With auto-resize off, the two preferred widths (140 + 388) fit inside the 550-pixel area
      // the scroll pane gets below.
      selector.certTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      selector.certTable.getColumnModel().getColumn(0).setPreferredWidth(140);
      // Each column gets its own renderer instance, so the icon set for column 1 never shows up in
      // column 0.
      selector.certTable.getColumnModel().getColumn(0).setCellRenderer(new MyRendererMY(this));
      selector.certTable.getColumnModel().getColumn(1).setPreferredWidth(388);
      selector.certTable.getColumnModel().getColumn(1).setCellRenderer(new MyRendererMY(this));
      selector.certTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      selector.certTable.getTableHeader().setReorderingAllowed(false);
      selector.scrollcertTable = new JScrollPane(selector.certTable);
      selector.certTable.setGridColor(java.awt.Color.black);
      selector.certTable.setBackground(Color.white);
      // Restores the row chosen in the previous dialog, but only if that many rows exist; with an
      // empty table nothing is selected.
      if (GraphicWindowsMYCertificateSelector.ultimoFilaSeleccionada < selector.certTable.getRowCount())
        selector.certTable.setRowSelectionInterval(GraphicWindowsMYCertificateSelector.ultimoFilaSeleccionada, GraphicWindowsMYCertificateSelector.ultimoFilaSeleccionada);

      selector.certTable.setFont(new Font("Arial", Font.PLAIN, 12));
      selector.certTable.setSelectionBackground(colorfon);
      selector.certTable.setSelectionForeground(Color.black);
      // Only this scroll pane, with scrollbars as needed, is added to the panel.
      selector.scrollcertTable = new JScrollPane(selector.certTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      selector.jPanelCertificado.add(selector.scrollcertTable, new XYConstraints(5, 0, 550, 160));

      // Selection is read on mouse press and on key release, after arrow keys have moved the row,
      // so certSelected and the remembered row follow the user.
      selector.certTable.addMouseListener(new java.awt.event.MouseAdapter() {
        @Override
        public final void mousePressed(java.awt.event.MouseEvent e) {
          selector.certList_CertSelected();
        }
      });

      selector.certTable.addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
        public final void keyReleased(KeyEvent e) {
          selector.certList_CertSelected();
        }
      });

      // The dialog is modal, so this blocks until it is hidden by accept; closing it ends the
      // process instead.
      selector.setVisible(true);
      selector.toFront();

      if (selector.certSelected == null) {
        // This exception reaches the constructor loop, which counts it as a failed attempt.
        throw new Exception("No se ha seleccionado un certificado.");
      } else {
        logger.info("Certificado seleccionado : " + selector.certSelected);
      }

      
      logger.debug("Soporte software (certificado en keystore de windows)...");
      // The delegate that every certificate and signing method below forwards to.
      windowsCertificateManager = new WindowsSoftwareCertificateManager(selector.certSelected);
      OmieSecuritySoftware.setCertificateManager(windowsCertificateManager);
      return selector.certSelected;
    } catch (Throwable t) {
      // Passes any throwable, including checked keystore exceptions, to the caller unchanged
      // without a throws clause; sneakyThrow never returns.
      throw sneakyThrow(t);
    }

  }

  /**
   * This and the other forwarding methods need a completed setCertificate, the only place
   * windowsCertificateManager is assigned.
   */
  @Override
  public String getCertificateName() {
    return windowsCertificateManager.getCertificateName();
  }

  /**
   * This manager reads from the Windows store, so it returns no file path here, no PKCS#12
   * password and no encoded certificate bytes.
   */
  @Override
  public String getPath() {
    return null;
  }

  @Override
  public String getPasswordP12() {
    return null;
  }

  @Override
  public X509Certificate[] getCertChain() {   
    return windowsCertificateManager.getCertChain();
  }

  @Override
  public X509Certificate getCertificate() {
    return windowsCertificateManager.getCertificate();
  }

  @Override
  public int getKeySize() {
    return windowsCertificateManager.getKeySize();
  }

  @Override
  public byte[] sign(byte[] bytesToSign) throws InvalidKeyException, NoSuchAlgorithmException,
      SignatureException, CertificateExpiredException, CertificateNotYetValidException {
    return windowsCertificateManager.sign(bytesToSign);
  }

  /**
   * Devuelve la cadena "windows".
   * 
   * @return String "windows".
   */
  public String getSoporte() {
    return "windows";
  }

  @Override
  public byte[] getBytesCertificate() {
    return null;
  }

  /**
   * Obtiene la imagen del recurso indicado.
   * 
   * @param inPic Ruta del recurso.
   * @return Imagen, o null si no se ha podido obtener.
   */
  protected static Image getImageM(String inPic) {
    Image tempImage = null;

    try {
      final Toolkit tk = Toolkit.getDefaultToolkit();

      if (inPic != null) {
        // The resource is looked up relative to this class, so a leading slash makes it an
        // absolute classpath path.
        tempImage = tk.createImage(GraphicWindowsMYCertificateManager.class.getResource(inPic));
      }

    } catch (Exception e) {
      logger.error("Se ha producido una excepci\u00f3n en DescarAutoPanel.getImageM(): " + e);
      logger.error("No se ha podido obtener la imagen: " + inPic);
    }

    return tempImage;
  }

  public JTable getJTable() {
    return selector.certTable;
  }

  /** Relanza la excepci&oacute;n recibida sin necesidad de declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable is thrown as is, with no wrapping.
    throw (T) thrown;
  }

  public static class MyRendererMY extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      // Every value added to the model is a String, so the cast holds for all rows.
      String item = (String) value;

      if (column == 1) {
        ImageIcon icon = null;

        // For column 1, any value other than the known key is shown as plain text with no icon.
        if (item.equals("graphicCertificateSelector.certificadoRegSistema")) {
          icon = new ImageIcon(
              GraphicWindowsMYCertificateManager.getImageM("/es/melrelor/security/images/Software.gif"));

          item = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
        }

        this.setIcon(icon);
      }

      this.setEnabled(true);
      this.setFont(new Font("Arial", Font.PLAIN, 13));
      this.setText(item);

      // Sets the background by hand to the same colours the table uses for selected and normal
      // rows.
      if (isSelected) {
        this.setBackground(GraphicWindowsMYCertificateManager.colorfon);
      } else {
        this.setBackground(GraphicWindowsMYCertificateManager.colornor);
      }

      return this;
    }
  
    final GraphicWindowsMYCertificateManager manager;  
  
    public MyRendererMY(final GraphicWindowsMYCertificateManager manager) {
      super();    
      this.manager = manager; 
    
    }
  }
}
