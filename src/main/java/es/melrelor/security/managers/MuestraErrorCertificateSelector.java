package es.melrelor.security.managers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Muestra la pantalla de error de acceso y sale del programa.
 */
public class MuestraErrorCertificateSelector extends JDialog
{

    static final Logger log = Logger.getLogger(MuestraErrorCertificateSelector.class);

    /** Donde se almacenan los certificados disponibles */
    private JList certificateList = new JList();

    /** Panel que contiene la etiqueta y el boton */
    private JPanel contentPanel = new JPanel();

    /**
     * Etiqueta que informa al usuario del error.
     */
    private JLabel errorLabel = new JLabel();

    /**
     * Etiqueta con el detalle del error.
     */
    private JLabel detailLabel = new JLabel();

    /** Boton para cerrar la aplicacion. */
    private JButton exitButton = new JButton();

    /**
     * Constructor con parametros del titulo.
     *
     * @param sTitle Titulo de la ventana.
     */
    public MuestraErrorCertificateSelector(String sTitle)
    {
        // There is no owner frame and the dialog is not modal, so showing it does not block the
        // caller.
        super((Frame) null, sTitle, false);
        try
        {
            // A failure while building is only logged, so the dialog can still be shown with just
            // the components added before it.
            jbInit(sTitle);
        }

        catch (Exception e)
        {
            log.warn(es.melrelor.security.messages.Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        }
    }

    /**
     * Constructor con padre, titulo y modo.
     *
     * @param padre Padre de la ventana.
     * @param sTitle Titulo de la ventana.
     * @param modal Indica si la ventana tiene el comportamiento de ventana
     * modal.
     */
    public MuestraErrorCertificateSelector(Frame padre, String sTitle,
            boolean modal)
    {
        super(padre, sTitle, modal);
        try
        {
            jbInit(sTitle);
        }

        catch (Exception e)
        {
            log.warn(es.melrelor.security.messages.Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        }
    }

    /**
     * Constructor con parametros.
     *
     * @param padre Padre de la ventana.
     * @param sTitle Titulo de la ventana.
     * @param modal Indica si la ventana tiene el comportamiento de ventana
     * modal.
     * @param detalle Detalles del error.
     */
    public MuestraErrorCertificateSelector(Frame padre, String sTitle,
            boolean modal, String detalle)
    {
        super(padre, sTitle, modal);

        // The detail must be stored before jbInit runs, because jbInit only adds detailLabel to
        // the panel when it already has text. Null or an empty string leaves the label out.
        if (detalle != null && !detalle.equalsIgnoreCase(""))
        {
            this.detailLabel.setText(detalle);
        }

        try
        {
            jbInit(sTitle);
        }

        catch (Exception e)
        {
            log.warn(es.melrelor.security.messages.Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        }
    }

    /**
     * Configura la ventana.
     *
     * @param sTitle Titulo de la ventana.
     */
    private void jbInit(String sTitle)
    {
        this.setTitle(sTitle);
        this.setSize(new Dimension(350, 250));
        // With a null layout, every component is placed only by its setBounds rectangle, in
        // pixels. Bounds inside contentPanel are relative to its 300 by 200 area.
        getContentPane().setLayout(null);
        this.addWindowListener(new ErrorCertificateSelectorWindowAdapter(this));

        // Modificar variables del panel que contendra los botones
        contentPanel.setBounds(new Rectangle(5, 5, 300, 200));
        contentPanel.setLayout(null);

        // Configura el boton para cerrar la aplicacion
        exitButton.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.botonSalir"));
        exitButton.setBounds(new Rectangle(65, 150, 120, 35));
        exitButton.addMouseListener(new ErrorCertificateSelectorMouseAdapter(this));
        exitButton.addKeyListener(new keyaddapter());
        // Enter or Space pressed while the button or the dialog has focus ends the process through
        // exitApplication, with no confirmation.
        this.addKeyListener(new keyaddapter());

        // Configura errorLabel
        errorLabel.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.laberErrorTxt"));
        errorLabel.setBounds(new Rectangle(25, 30, 180, 25));
        errorLabel.setFont(new Font("TimesRoman", Font.BOLD, 12));
        errorLabel.addKeyListener(new keyaddapter());

        // Aqui se monta el detalle del error
        if (detailLabel.getText() != null
                && !detailLabel.getText().equalsIgnoreCase(""))
        {
            // The detail is drawn at y 100, between errorLabel (y 30 to 55) and exitButton (y 150
            // to 185).
            detailLabel.setBounds(new Rectangle(50, 100, 140, 20));
            detailLabel.setFont(new Font("TimesRoman", Font.BOLD, 14));
            detailLabel.setForeground(Color.RED);
            contentPanel.add(detailLabel, null);
        }

        // Agregar los elementos al panel
        contentPanel.add(errorLabel, null);
        contentPanel.add(exitButton, null);

        // Agregar el panel que contiene los botones al contenedor principal
        getContentPane().add(contentPanel, null);
    }

    /**
     * Finaliza la aplicacion generando antes un mensaje de log.
     */
    static void exitApplication()
    {
        log.info("Cerramos la aplicacion.");
        // This ends the whole JVM with status 0; no code after this call runs.
        System.exit(0);
    }

    /**
     * Finaliza la aplicacion.
     */
    static void forceExit()
    {
        // This is the same exit as exitApplication, but without the log line.
        System.exit(0);
    }

    /**
     * Constructor con dimensiones por defecto.
     */
    public MuestraErrorCertificateSelector()
    {
        // This constructor never calls jbInit, so the dialog gets no title, listeners or
        // components, only the sizes below.
        try
        {
            setDefaultSize();
        }

        catch (Exception e)
        {
            log.error("Error abriendo pantalla de error.", e);
        }
    }

    /**
     * Configura el tamano por defecto de la ventana.
     */
    private void setDefaultSize()
    {
        setSize(new Dimension(619, 551));
        certificateList.setSize(new Dimension(591, 413));
        contentPanel.setSize(new Dimension(275, 176));
        exitButton.setSize(new Dimension(257, 148));
    }

    /**
     * Cierra la aplicacion al pulsar enter o espacio.
     */
    public class keyaddapter extends KeyAdapter
    {

        /**
         * Se ha pulsado una tecla.
         *
         * @param e Informacion sobre la tecla.
         */
        @Override
        public void keyPressed(KeyEvent e)
        {
            // Pulsada enter o espacio
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                exitApplication();
            }
        }
    }
}
