/*
 * Lets the user pick a signing certificate in a modal Swing dialog, then hands signing and
 * certificate queries to a matching manager. Each constructor calls initSelector, which centres a
 * new NewGraphicCertificateSelector and runs setCertificateName. That method fills the dialog's
 * table with the certificate files named in the configuration and the qualifying entries of the
 * Windows personal keystore, then shows the dialog. Once a certificate is chosen, it builds a
 * ParametrizedSoftwareCertificateManager or a WindowsSoftwareCertificateManager, based on the
 * selector's soporte value, and registers it with OmieSecuritySoftware. The getters and sign then
 * forward to that manager, so they need a completed selection first.
 */
package es.melrelor.security.managers;

import es.melrelor.config.CertificateConfig;
import es.melrelor.security.OmieSecuritySoftware;
import es.melrelor.security.interfaces.SoftwareCertificateManager;
import es.melrelor.security.messages.Messages;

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
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import lombok.SneakyThrows;

import oracle.jdeveloper.layout.XYConstraints;

import org.apache.log4j.Logger;

public class GraphicCertificateManagerTrading implements SoftwareCertificateManager {

    static final Logger logger = Logger.getLogger(GraphicCertificateManagerTrading.class);
    private String title;
    /**
     * Replaced on every initSelector call; setCertificateName builds this dialog's table and reads
     * the user's choice back from it.
     */
    NewGraphicCertificateSelector selector;
    private String configFile;
    /**
     * Stays null until setCertificateName finishes a selection; every delegating method below
     * branches on it, so none of them may be called before that.
     */
    private String soporte;
    private boolean ready = false;
    /**
     * Set while file rows are added and reset at the end of each setCertificateName, so a later
     * retry starts from false.
     */
    private boolean existenCertificadosFichero = false;
    /**
     * Background for selected cells, used both by the table's selection colour and by MyRenderer.
     */
    static final Color colorfon = new Color(204,204,255);
    static final Color colornor = new Color(255,255,255);
    /**
     * Only the manager that matches the chosen soporte is created, so at most one of these two is
     * in use after a selection.
     */
    ParametrizedSoftwareCertificateManager softwareCertificateManager;
    WindowsSoftwareCertificateManager windowsCertificateManager;
    
    /**
     * Constructor sin fichero de configuracion */
    public GraphicCertificateManagerTrading(String _title) {
        // Por defecto buscamos unicamente
        // certificados en almacen de windows
        title = _title;
        // An empty configFile makes setCertificateName skip the configuration lookup, so only
        // Windows keystore certificates are offered.
        configFile = "";
        // There is no retry loop here: an exception from the selection goes straight to the
        // caller.
        initSelector(null);
    }

    /**
     * Constructor. Los certificados se buscan en los ficheros indicados
     * en la configuracion y en el almacen de windows. Si se produce un
     * error se muestra y se vuelve a pedir el certificado.
     * @param _configFile
     * @param _title
     */
    public GraphicCertificateManagerTrading(String _title, String _configFile) {
        title = _title;
        configFile = _configFile;
        // Keeps building a fresh selector until one selection completes without an exception; the
        // last error text is passed to the next selector.
        boolean repetir = true;
        String mensajeError = null;
        while( repetir ) {
            try {
                initSelector(mensajeError);
                repetir = false;
            }
            catch ( Exception ex ) {
                logger.error("Error.",ex);
                mensajeError = ex.getMessage();
                // The error dialog is clamped to the screen size and centred. For example, a
                // 600x400 frame on a 1920x1080 screen is placed at (660, 340).
                MuestraErrorCertificateSelector frame = new MuestraErrorCertificateSelector(null,"Error", true, mensajeError);
                Dimension frameSize = frame.getSize();
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                if (frameSize.height > screenSize.height) {
                    frameSize.height = screenSize.height;
                }
                if (frameSize.width > screenSize.width) {
                    frameSize.width = screenSize.width;
                }
                frame.setLocation((screenSize.width - frameSize.width) / 2,
                               (screenSize.height - frameSize.height) / 2);
                try {
                    frame.setVisible(true);
                    frame.toFront();
                } catch (Exception exception) {
                    logger.warn("Error estableciendo certificado : " + exception.getMessage(),
                                exception);
                    throw exception;
                }
            }
        }
        
    }

    @SneakyThrows
    public String setCertificateName() {
        String configCertNames[] = null;
        // Acceso a apariencia del panel de certificados
        DefaultTableModel model = new TradingCertificateTableModel(this);
        // A new table and model are built on every call, so rows from a failed earlier attempt
        // never carry over.
        selector.certTable = new JTable(model);
        model.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaCertificado"));
        model.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaTipo"));
        // Obtenemos los gestores contenidos en la configuracion
        if (configFile != null && !configFile.equals("")) {
            configCertNames = CertificateConfig.getConnectionCertificates(configFile);
            selector.setFicheroConfig(configFile);
        }
        logger.debug("No buscamos certificados insertados en tarjeta.");
        selector.textPin.setText("");
        // Obtenemos todos los posibles gestores de certificados
        if (configCertNames != null) {
            for (int i = 0; i < configCertNames.length; i++) {
                // Entries that are empty, missing, or not regular files are skipped silently, and
                // they add no row.
                if (configCertNames[i].equals("")) {
                    continue;
                }
                File certFile = new File(configCertNames[i]);
                if (!certFile.exists()) {
                    continue;
                }
                if (!certFile.isFile()) {
                    continue;
                }

                Vector v = new Vector();
                v.add(certFile.getName());
                // Column 1 holds a message key rather than display text; MyRenderer turns it into
                // a localized label and an icon.
                v.add("graphicCertificateSelector.certificadoP12");
                model.addRow(v);
                existenCertificadosFichero = true;
                // Guardamos los datos del certificado
                Object[] certSoftware = { certFile.getName(), certFile.getAbsolutePath() };
                selector.certificadosSofware.add(certSoftware);
            }
        }
        // Obtenemos los posibles certificados contenidos en el KeyStore de Windows
        KeyStore ks = KeyStore.getInstance("Windows-MY","SunMSCAPI");
        ks.load(null, null);
        Enumeration enumeration = ks.aliases();
        while (enumeration.hasMoreElements()) {
            try {
                // Any failure for one alias (no chain, a chain that is not X.509, or a date
                // outside its validity period detected by checkValidity) is caught below, logged,
                // and skips only that alias.
                Certificate[] c = ks.getCertificateChain((String) enumeration.nextElement());
                X509Certificate cer = (X509Certificate) c[0];
                cer.checkValidity();
                String principal = cer.getSubjectX500Principal().toString().toUpperCase();
                // The subject is upper-cased before the search, so a lower-case "uid=" also
                // matches. For "CN=X, UID=7ABC, O=Y" the value runs from after "UID=" up to the
                // next comma, giving "7ABC"; with no later comma it runs to the end.
                int idx = principal.indexOf("UID=");
                if( idx != -1 ) {
                    int idxFin = principal.indexOf(",",idx);
                    if( idxFin == -1 )
                        idxFin=principal.length();
                   String uid = principal.substring(idx+4,idxFin);
                    boolean[] key = cer.getKeyUsage();
                    // X.509 key-usage bits 0, 1 and 2 are digitalSignature, nonRepudiation and
                    // keyEncipherment; all three must be set, and a certificate with no key-usage
                    // extension (null) is left out.
                    if ((key != null) && key[0] && key[1] && key[2]) 
                    {
                        // Comprobar si uid es de Registro de Sistema
                        boolean registroSistema = true;
                        Integer iTipoEntidad=null;
                        try{
                            // Only a leading digit below 5 excludes the certificate. "3ABC" is
                            // dropped, while "7ABC" is kept, and so is "AB12", whose
                            // NumberFormatException leaves registroSistema true. An empty UID also
                            // stays listed, because its substring failure is caught the same way.
                            String sTipoEntidad = uid.substring(0, 1);
                            iTipoEntidad = new Integer(sTipoEntidad);
                        if( iTipoEntidad.intValue() < 5 )
                            registroSistema = false;
                        }
                        catch(NumberFormatException e)
                        {
                            logger.debug(" - Certificado : " + uid);
                        }
                        catch(Exception e1)
                        {
                            logger.debug(" - Certificado : " + uid);
                        }
                        if( registroSistema ) 
                        {
                          Vector v = new Vector();
                          v.add(uid);
                          v.add("graphicCertificateSelector.certificadoRegSistema");
                          model.addRow(v);
                          // Guardamos los datos del certificado
                          Object[] certWindows = { uid, uid };
                          selector.certificadosWindows.add(certWindows);
                        }

                    }
                }
            } catch (Exception e) {
                logger.error("Se ha producido un error buscando certificados software en el keystore de windows.",e);
            }
        }
        
        selector.certTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel tcolModCertTable =
            selector.certTable.getColumnModel();
        // Configuramos e inicializamos color de las celdas
        tcolModCertTable.getColumn(0).setPreferredWidth(140);
        // Each column gets its own renderer instance, so an icon set while painting column 1 never
        // appears in column 0.
        tcolModCertTable.getColumn(0).setCellRenderer(new MyRenderer());
        tcolModCertTable.getColumn(1).setPreferredWidth(388);
        tcolModCertTable.getColumn(1).setCellRenderer(new MyRenderer());
        selector.certTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        //Deshabilitar movimiento de columnas
        selector.certTable.getTableHeader().setReorderingAllowed(false);
        // Permitir "Rows" dinámicas
        selector.scrollcertTable = new JScrollPane(selector.certTable);
        //Color de la tabla
        selector.certTable.setGridColor(Color.black);
        selector.certTable.setBackground(Color.white);
        //Seleccion del ultimo certificado seleccionado
        if (selector.ultimoFilaSeleccionada < model.getRowCount())
            selector.certTable.setRowSelectionInterval(selector.ultimoFilaSeleccionada,selector.ultimoFilaSeleccionada);
        selector.certTable.setFont(new Font("Arial",Font.PLAIN,12));
        selector.certTable.setSelectionBackground(colorfon);
        selector.certTable.setSelectionForeground(Color.black);
        // This second scroll pane, with scroll bars shown only as needed, is the one added to the
        // panel.
        selector.scrollcertTable = new JScrollPane(selector.certTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        selector.jPanelCertificado.add(selector.scrollcertTable,
                     new XYConstraints(5, 0, 550, 160));
        //Deshabilitar botón borrado
        selector.bBorrarCertificado.setEnabled(false);
        ready = false;
        // The PIN field is greyed out and disabled when no file certificate is listed, since only
        // file certificates use it here.
        if (!existenCertificadosFichero){
            selector.textPin.setBackground(new Color(200,200,200));
            selector.textPin.setEnabled(false);
        }
        existenCertificadosFichero = false;
        //Listener al cliquear la tabla
        selector.certTable.addMouseListener(new TradingCertificateListMouseAdapter(this));
                    

        selector.certTable.addKeyListener(new TradingCertificateListKeyAdapter(this));
           

        // Mostramos el panel
        selector.setVisible(true);
        selector.toFront();

        // Obtenemos el certificado seleccionado
        if (selector.certSelected == null) {
            // No selection raises an exception. In the two-argument constructor this leads to an
            // error dialog and a new selector; in the one-argument constructor it reaches the
            // caller.
            throw new Exception("No se ha seleccionado un certificado.");
        }
        logger.info(" - Certificado seleccionado : " + selector.certSelected);
        soporte = selector.getSoporte();
        // The comparison ignores case. Any soporte other than "software" goes to the Windows
        // keystore manager.
        if (selector.getSoporte().equalsIgnoreCase("software")) {
            // El soporte es software
            logger.debug("Soporte software ...");
            softwareCertificateManager =
                    new ParametrizedSoftwareCertificateManager(selector.certSelected,
                                                          selector.pinSelected);
            OmieSecuritySoftware.setCertificateManager(softwareCertificateManager);
        }
        else{
            // Soporte software (certificados en windows)
            logger.debug("Soporte software (certificado en keystore de windows)...");
                windowsCertificateManager=new WindowsSoftwareCertificateManager(selector.certSelected);
                OmieSecuritySoftware.setCertificateManager(windowsCertificateManager);
        }
        
        return selector.certSelected;
        
    }
  public String setPin()
  {
    // Returns the PIN typed in the selector, whatever the support type.
    return selector.pinSelected;

  }


    private void initSelector(String mensajeError) {
        // The new File is built from configFile even when it is empty, as in the one-argument
        // constructor.
        selector = new NewGraphicCertificateSelector(null,title,true,new File(configFile), mensajeError);
        Dimension frameSize = selector.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        selector.setLocation((screenSize.width - frameSize.width) / 2,
                       (screenSize.height - frameSize.height) / 2);
        try {
            setCertificateName();
        } catch (Exception exception) {
            logger.warn("Error estableciendo certificado : " + exception.getMessage(),
                        exception);
            // The exception is rethrown after logging, so the two-argument constructor can show it
            // and retry.
            throw exception;
        }
    }
    /**
     * Builds the same centred error dialog as the retry loop, for a given message.
     */
    private static void showError(String mensaje) {
        MuestraErrorCertificateSelector frame = new MuestraErrorCertificateSelector(null,"Error", true, mensaje);
        Dimension frameSize = frame.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2,
                       (screenSize.height - frameSize.height) / 2);
        try {
            frame.setVisible(true);
            frame.toFront();
        } catch (Exception exception) {
            logger.warn("Error estableciendo certificado : " + exception.getMessage(),
                        exception);
            throw exception;
        }        
    }
    public String getPasswordP12() {
        String password = null;
        // A Windows keystore certificate has no file password, so this returns null; any other
        // support returns the PIN from the selector.
        if (!soporte.equalsIgnoreCase("windows"))
            password = selector.pinSelected;
        return password;
    }

    public String getPath() {
        String path = null;
        // For file certificates certSelected is the file reference; for Windows certificates it is
        // the UID, so null is returned instead.
        if (!soporte.equalsIgnoreCase("windows"))
            path = selector.certSelected;
        return path;
    }

    /**
     * This method and the next four pick the manager the same way setCertificateName did:
     * "software" uses the file manager, and anything else uses the Windows manager.
     */
    public X509Certificate[] getCertChain() {
         if (soporte.equalsIgnoreCase("software"))
            return softwareCertificateManager.getCertChain();
         else
            return windowsCertificateManager.getCertChain();
    }

    public X509Certificate getCertificate() {
         if (soporte.equalsIgnoreCase("software"))
            return softwareCertificateManager.getCertificate();
         else
            return windowsCertificateManager.getCertificate();
    }

    public String getCertificateName() {
        if (soporte.equalsIgnoreCase("software")) {
            return softwareCertificateManager.getCertificateName();
        } else {
            return windowsCertificateManager.getCertificateName();
        }
    }

    public int getKeySize() {
        if (soporte.equalsIgnoreCase("software")) {
            return softwareCertificateManager.getKeySize();
        } else {
            return windowsCertificateManager.getKeySize();
        }    
    }

    public byte[] sign(byte[] data) throws InvalidKeyException,
                             NoSuchAlgorithmException, SignatureException,
                             CertificateExpiredException,
                             CertificateNotYetValidException {
        if (soporte.equalsIgnoreCase("software")) {
            return softwareCertificateManager.sign(data);
        } else {
            return windowsCertificateManager.sign(data);
        }
       
    }
    public String getSoporte(){
        return this.soporte;
    }

    public byte[] getBytesCertificate() {
        // Always returns null; no encoded certificate is produced here.
        return null;
    }    

    /**
     * Paints both table columns with the same font and with selection colours that match the
     * table's own.
     */
    public class MyRenderer extends DefaultTableCellRenderer {
  
        private static final long serialVersionUID = 1L;
    
        public MyRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column) {
            // The cast assumes every cell holds a String, which holds for the rows added in
            // setCertificateName.
            String item = (String)value;
            if( column == 1 ) {
                ImageIcon icon = null;

                // Key values in column 1 are swapped for their localized label plus an icon; any
                // other value is shown as it is, with the icon cleared to null.
                if( item.equals("graphicCertificateSelector.certificadoRegSistema") ) {
                    icon =
                        new ImageIcon(getImageM("/es/melrelor/security/images/Software.gif"));
                    item = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
                }else if (item.equals("graphicCertificateSelector.certificadoP12")) {
                    icon =
                        new ImageIcon(getImageM("/es/melrelor/security/images/P12.gif"));
                    item = Messages.getBundle().getString("graphicCertificateSelector.certificadoP12");
                }
                                
                setIcon(icon);
            }
            setEnabled(true);
            setFont(new Font("Arial", Font.PLAIN, 13));
            setText(item);
            if (isSelected) {
              setBackground(colorfon);
            } else {
              setBackground(colornor);
            }
            return this;
          
        }
    }
    
    
    /**
     * Loads an image from the classpath next to this class. A null name, or a failure, gives null,
     * and failures are only logged, so the caller's ImageIcon receives null.
     */
    protected static Image getImageM(String nombfich)  {
        Image image = null;
        try {
          Toolkit toolkit = Toolkit.getDefaultToolkit();
          if (nombfich != null)
            image = toolkit.createImage(GraphicCertificateManagerTrading.class.getResource(nombfich));
        }
        catch (Exception e) {
          logger.error("Se ha producido una excepción en DescarAutoPanel.getImageM(): " + e);
          logger.error("No se ha podido obtener la imagen: " + nombfich);
        }
        return image;
    }


    public JTable getJTable() {
        // Returns the table of the current selector, which is replaced on every initSelector call.
        return selector.certTable;
    }

}
