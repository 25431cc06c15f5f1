package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.pkcs11.PKCS11Manager;
import es.melrelor.security.messages.Messages;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Collection;

import org.apache.log4j.Logger;

/** Utilizado para la selecci&oacute;n de un certificado a partir de la lista 
 * proporcionada por PKCS11Manager.
 */

public class GraphicPKCS11CertificateManager extends BasicPKCS11CertificateManager {
	
    private static final Logger logger = Logger.getLogger(GraphicPKCS11CertificateManager.class);
    private String title;
    private String preferredCertificate = null;
    private GraphicCertificateSelector selector;
    
    /**
     * Con el par&aacute;metro especificado indicas el titulo del
     * di&aacute;logo.
     * @param title T&iacute;tulo del cuadro de di&aacute;logo
     */
    public GraphicPKCS11CertificateManager(String title) {
        this.title = title;
        initSelector();
    }
    
    /**
     * Por un lado tienes el t&iacute;tulo del di&aacute;logo y por otro el
     * nombre del certificado que se debe preseleccionar en el listado
     * de certificados.
     * @param title T&iacute;tulo del cuadro de di&aacute;logo
     * @param preferredCertificate Nombre del certificado a preseleccionar
     */
    public GraphicPKCS11CertificateManager(String title, String preferredCertificate) {
        this.title = title;
        this.preferredCertificate = preferredCertificate;
        initSelector();
    }
    
    /**
     * Igual que el primer constructor, pero se a&ntilde;ade un
     * par&aacute;metro con el CardEvent que se pasa a la clase base.
     * @param title T&iacute;tulo del cuadro de di&aacute;logo
     * @param cardEvent CardEvent que se pasa a la clase base
     */
    public GraphicPKCS11CertificateManager(String title, CardEvent cardEvent) {
        super(cardEvent);
        this.title = title;
        initSelector();
    }
    
    /**
     * Igual que el segundo constructor, pero se a&ntilde;ade un
     * par&aacute;metro con el CardEvent que se pasa a la clase base.
     * @param title T&iacute;tulo del cuadro de di&aacute;logo
     * @param preferredCertificate Nombre del certificado a preseleccionar
     * @param cardEvent CardEvent que se pasa a la clase base
     */
    public GraphicPKCS11CertificateManager(String title, String preferredCertificate, CardEvent cardEvent) {
        super(cardEvent);
        this.title = title;
        this.preferredCertificate = preferredCertificate;
        initSelector();
    }

    /** {@inheritDoc}
     * Lanza al usuario un cuadro de di&aacute;logo que le permite seleccionar 
     * el certificado con el que se va a hacer la firma.
     */
    @Override
    public String setCertificateName() {
    	Collection aliasList;
        try {
            // An empty alias list, or any failure while reading it, returns null without showing
            // the dialog.
            aliasList= PKCS11Manager.getCertificateList();
            if (aliasList.isEmpty()) {
                return null;
            } 
        }
        catch (Exception ex) {
            logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
            return null;
        }
        
        // The selector is reused between calls, so the pin and list from the previous call are
        // cleared.
        selector.pin.setText("");
        selector.certList.removeAll();
        
        // When the preferred alias is present, it is the only entry offered. When it is absent,
        // every alias is listed.
        if ((preferredCertificate != null) && aliasList.contains(preferredCertificate)) {
        	selector.certList.add(preferredCertificate);
        }
        else {
        	for (Object alias : aliasList) {
        		selector.certList.add((String)alias);        	
        	}
        }
        
        // The list cannot be empty here, so index 0 always exists and confirmSelection has a
        // selection.
        selector.certList.select(0);
        // The dialog is modal, so this call blocks until confirmSelection or cancelSelection hides
        // it.
        selector.setVisible(true);
        selector.toFront();

        // This is null if the user cancelled.
        return selector.certSelected;
    }
    
    /** {@inheritDoc}
     * obtiene el pin introducido en el cuadro de di&aacute;logo.
     */
    @Override
    public String setPin() {
        // The value is only meaningful after setCertificateName has returned.
        return selector.pinSelected;
    }

    /** Crea el cuadro de di&aacute;logo y lo centra en la pantalla */
    private void initSelector() {
    	selector = new GraphicCertificateSelector(null, title, true);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = selector.getSize();

        // The size is clamped so the centring offsets never go negative. For example, 400x311 on a
        // 1024x768 screen gives (312, 228).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        selector.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }
}
