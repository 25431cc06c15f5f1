package es.melrelor.security.managers;

import es.melrelor.config.CertificateConfig;
import es.melrelor.config.ExtensionFileFilter;
import es.melrelor.security.messages.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.log4j.Logger;

/** 
 * Implementa un cuadro de di&aacute;logo que permite mostrar los certificados 
 * le&iacute;dos de una tarjeta o de un objeto siguiendo el 
 *   est&aacute;ndar PKCS11, as&iacute; como ficheros *.p12
 */
public class GraphicCertificateSelector extends JDialog  {
    /** Utilizado para el registro de mensajes */
    static final Logger logger = Logger.getLogger(GraphicCertificateSelector.class);

    /** Alias del certificado seleccionado */
    public String certSelected = null;
    
    /** Pin utilizado para acceso al certificado */
    public String pinSelected = null;
    private JList mainList = new JList();
    private JPanel panel = new JPanel();
    
    /** Lista de certificados que se muestra por la interfaz */
    public List certList = new List();

    /** Elemento de texto que contiene el pin insertado */
    public JPasswordField pin = new JPasswordField();
    private JLabel pinLabel = new JLabel();
    private JButton acceptButton = new JButton();
    private JButton searchButton = new JButton();
    JFileChooser fileChooser = new JFileChooser();
    String support = "tarjeta";
    String configFile = "";
    
    /**
     * Conjunto de pares [Nombre del fichero, Ruta absoluta] de certificados de tipo software
     * seleccionados por el usuario
     */
    HashSet certificadosSofware = new HashSet();
    String[] listaExtensiones = {".p12"};


	/**
	 * Arranca el cuadro de di&aacute;logo
	 * @param title T&iacute;tulo del cuadro de di&aacute;logo
	 */
    public GraphicCertificateSelector(String title) {
        // The cast picks the JDialog(Frame, String, boolean) constructor, because a bare null
        // would match more than one overload. This dialog is not modal.
        super((Frame) null, title, false);
        try {
            // Layout failures are only logged. The dialog is still built, possibly with a partial
            // layout.
            buildLayout(title);
        }
        catch (Exception ex) {
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
        }
    }
	/**
	 * Arranca el cuadro de di&aacute;logo
	 * @param frame Marco padre
	 * @param title T&iacute;tulo del cuadro de di&aacute;logo
	 * @param modal Determina si el cuadro de di&aacute;logo es modal frente al padre
	 */
    public GraphicCertificateSelector(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            buildLayout(title);
        }
        catch (Exception ex) {
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
        }
    }
	/**
	 * Arranca el cuadro de di&aacute;logo con funcionalidad de b&uacute;squeda de *.p12
	 * @param frame Marco padre
	 * @param title T&iacute;tulo del cuadro de di&aacute;logo
	 * @param modal Determina si el cuadro de di&aacute;logo es modal frente al padre
	 * @param file Fichero de configuraci&oacute;n (no se utiliza)
	 */
    public GraphicCertificateSelector(Frame frame, String title, boolean modal, File file) {
        // The file argument is never read. These steps are the same as buildLayoutWithSearch, so a
        // change to one needs the same change in the other.
        super(frame, title, modal);
        try {    	
            setTitle(title);
            this.setSize(new Dimension(400, 311));
            // With a null layout, each component is placed only by its own setBounds call.
            this.getContentPane().setLayout(null);
            this.addWindowListener(new CertificateSelectorCloseListener(this));
            panel.setBounds(new Rectangle(10, 5, 375, 270));
            panel.setBorder(BorderFactory.createTitledBorder(Messages.getBundle().getString("graphicCertificateSelector.tituloBorde")));
            panel.setLayout(null);
            certList.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
            certList.setBounds(new Rectangle(20, 25, 335, 140));
            pin.setBounds(new Rectangle(65, 175, 290, 25));
            pinLabel.setText(Messages.getBundle().getString("graphicCertificateSelector.pin"));
            pinLabel.setBounds(new Rectangle(25, 175, 35, 25));
            pinLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
            acceptButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
            acceptButton.setBounds(new Rectangle(65, 215, 120, 35));
            acceptButton.addMouseListener(new CertificateSelectorPanelMouseAdapter(this));
            pin.addKeyListener(new keyaddapter(this));
            certList.addKeyListener(new keyaddapter(this));
            pinLabel.addKeyListener(new keyaddapter(this));
            acceptButton.addKeyListener(new keyaddapter(this));
            addKeyListener(new keyaddapter(this));
            panel.add(acceptButton, null);
            panel.add(pinLabel, null);
            panel.add(pin, null);
            panel.add(certList, null);
            searchButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonBuscarP12"));
            searchButton.addActionListener(new CertificateSelectorActionListener(this));
            // This adds the button to the content pane, not to the panel, so its bounds are
            // measured from the content pane's corner.
            this.add(searchButton);
            searchButton.setBounds(new Rectangle(200, 220, 165, 35));
            panel.add(acceptButton, null);
            this.getContentPane().add(panel, null);
            getContentPane().add(mainList, BorderLayout.CENTER);
        }
        catch (Exception ex) {
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
        }
    }
    
    /** Prepara la interfaz del cuadro de di&aacute;logo */ 
    private void buildLayout(String title) {
	    
	    setTitle(title);
	    this.setSize(new Dimension(400, 311));
	    this.getContentPane().setLayout(null);
	    this.addWindowListener(new CertificateSelectorWindowListener(this));
	    panel.setBounds(new Rectangle(10, 5, 375, 270));
	    panel.setBorder(BorderFactory.createTitledBorder(Messages.getBundle().getString("graphicCertificateSelector.tituloBorde")));
	    panel.setLayout(null);
	    certList.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
	    certList.setBounds(new Rectangle(20, 25, 335, 140));
	    pin.setBounds(new Rectangle(65, 175, 290, 25));
	    pinLabel.setText(Messages.getBundle().getString("graphicCertificateSelector.pin"));
	    pinLabel.setBounds(new Rectangle(25, 175, 35, 25));
	    pinLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	    acceptButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
	    // With no search button here, x=120 puts the 120-wide button near the middle of the
	    // 375-wide panel: (375 - 120) / 2 = 127.
	    acceptButton.setBounds(new Rectangle(120, 215, 120, 35));
	    acceptButton.addMouseListener(new CertificateSelectorMouseAdapter(this));
	    pin.addKeyListener(new keyaddapter(this));
	    certList.addKeyListener(new keyaddapter(this));
	    pinLabel.addKeyListener(new keyaddapter(this));
	    acceptButton.addKeyListener(new keyaddapter(this));
	    addKeyListener(new keyaddapter(this));
	    panel.add(acceptButton, null);
	    panel.add(pinLabel, null);
	    panel.add(pin, null);
	    panel.add(certList, null);
	    this.getContentPane().add(panel, null);
	    getContentPane().add(mainList, BorderLayout.CENTER);		
	}
    
    /** Prepara la interfaz del cuadro de di&aacute;logo con funcionalidad de b&uacute;squeda de 
     * *.p12 */ 
    private void buildLayoutWithSearch(String title) {
	    
	    setTitle(title);
	    this.setSize(new Dimension(400, 311));
	    this.getContentPane().setLayout(null);
	    this.addWindowListener(new CertificateSelectorCloseListener(this));
	    panel.setBounds(new Rectangle(10, 5, 375, 270));
	    panel.setBorder(BorderFactory.createTitledBorder(Messages.getBundle().getString("graphicCertificateSelector.tituloBorde")));
	    panel.setLayout(null);
	    certList.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
	    certList.setBounds(new Rectangle(20, 25, 335, 140));
	    pin.setBounds(new Rectangle(65, 175, 290, 25));
	    pinLabel.setText(Messages.getBundle().getString("graphicCertificateSelector.pin"));
	    pinLabel.setBounds(new Rectangle(25, 175, 35, 25));
	    pinLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
	    acceptButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
	    acceptButton.setBounds(new Rectangle(65, 215, 120, 35));
	    acceptButton.addMouseListener(new CertificateSelectorPanelMouseAdapter(this));
	    pin.addKeyListener(new keyaddapter(this));
	    certList.addKeyListener(new keyaddapter(this));
	    pinLabel.addKeyListener(new keyaddapter(this));
	    acceptButton.addKeyListener(new keyaddapter(this));
	    addKeyListener(new keyaddapter(this));
	    panel.add(acceptButton, null);
	    panel.add(pinLabel, null);
	    panel.add(pin, null);
	    panel.add(certList, null);
	    searchButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonBuscarP12"));
	    searchButton.addActionListener(new CertificateSelectorActionListener(this));
	    this.add(searchButton);
	    searchButton.setBounds(new Rectangle(200, 220, 165, 35));
	    panel.add(acceptButton, null);
	    this.getContentPane().add(panel, null);
	    getContentPane().add(mainList, BorderLayout.CENTER);		
	}
    
    /** Busca la entrada en {@code certificadosSofware} correspondiente al certificado 
     * seleccionado en la lista y oculta el cuadro de di&aacute;logo si se ha introducido
     * alg&uacute;n pin
     */
    void confirmSelection(){
    	// An item must be selected whenever certificadosSofware has entries, because the loop
    	// below calls equalsIgnoreCase on this value.
    	this.certSelected = this.certList.getSelectedItem();
    	this.pinSelected = new String(pin.getPassword());
    	// Each confirmation resets the support to card first, so a software choice from an earlier
    	// call does not carry over.
    	support = "tarjeta";
    	// Each entry is a [file name, absolute path] pair. A name match is case-insensitive and
    	// replaces the shown name with the stored path. A card alias equal to a stored file name
    	// is therefore also treated as software.
    	for (Object certificado[] : (HashSet<Object[]>) this.certificadosSofware) {
    	
    		if (this.certSelected.equalsIgnoreCase((String)certificado[0])) {
    			this.certSelected = (String)certificado[1];
    			support="software";
    		}
			
		}
    	// With an empty pin the dialog stays open, but certSelected and pinSelected have already
    	// been updated.
    	if (!this.pinSelected.equals(""))
    		hide();
    }
	/** Deselecciona el certificado y oculta el cuadro de di&aacute;logo */
    void cancelSelection(){
    	// Both are cleared so callers read null as "nothing chosen".
    	this.certSelected = null;
    	this.pinSelected = null;
    	hide();
    }

    /**
     * This constructor only sets sizes. It adds no components and no listeners.
     */
    public GraphicCertificateSelector() {
        try {
            applySizes();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }   	    
    
    /** Fija las dimensiones de los elementos de interfaz */
    private void applySizes() {
        this.setSize(new Dimension(619, 551));
        mainList.setSize(new Dimension(591, 413));
        panel.setSize(new Dimension(275, 176));
        certList.setSize(new Dimension(320, 249));
        acceptButton.setSize(new Dimension(257, 148));
    }
    
    /** Muestra un cuadro de di&aacute;logo gr&aacute;fico que permite al usuario seleccionar un
     * fichero *.p12. Si se ha seleccionado el fichero, se carga en el
     * cuadro de di&aacute;logo y se guarda su ruta en el fichero de configuraci&oacute;n
     */
    void browseCertificateFile() {
    	/* initialize filechooser */
        fileChooser.setFileFilter(new ExtensionFileFilter("p12"));
        fileChooser.setCurrentDirectory(new File("c:/"));
        
        /* Process result of fileChooser */
        if ( fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) { 
            logger.info("Apertura de fichero abortada por el usuario"); 
        	return; 
        }
        
        //Check the file extension
        
        if (!fileChooser.getSelectedFile().getName().endsWith("p12") && !fileChooser.getSelectedFile().getName().endsWith("P12")){
        	logger.error("El fichero no tiene extensión .p12");
        	return;
        
        }
        // The file is appended at the end and then selected, so the next confirmSelection picks
        // it.
        certList.add(fileChooser.getSelectedFile().getName(), certList.getItemCount());
        certList.select(certList.getItemCount()-1);
        
        // Arrays compare by identity, so choosing the same file twice adds a second pair with the
        // same name.
        certificadosSofware.add(new Object[]{
        		fileChooser.getSelectedFile().getName(),
    			fileChooser.getSelectedFile().getAbsolutePath()});
        // The absolute path is stored in the file set through setFicheroConfig.
        CertificateConfig.writeConnectionCertificate(configFile, fileChooser.getSelectedFile().getAbsolutePath());
    }
    
    
    /**
     * Returns "tarjeta" or "software", as set by the last confirmSelection.
     */
    public String getSoporte(){
    	return support;
    }
    public String getFicheroConfig(){
    	return configFile;
    }
    /**
     * 
     * @param path Ruta al archivo que almacenar&aacute; informaci&oacute;n de los certificados
     * utilizados por el usuario
     */
    public void setFicheroConfig(String path){
    	configFile = path;    	
    }

    /** Confirma la selecci&oacute;n al pulsar Intro o la barra espaciadora */
    public static class keyaddapter extends KeyAdapter {
        /**
         * Enter or Space confirms. This listener is also on the pin field, so pressing Space there
         * confirms too.
         */
        final GraphicCertificateSelector selector;

        public keyaddapter(GraphicCertificateSelector selector) {
            this.selector = selector;
        }
        
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode()== KeyEvent.VK_ENTER
                    || e.getKeyCode()== KeyEvent.VK_SPACE) {
            	selector.confirmSelection();
                
            }
        }
        
    }
}
