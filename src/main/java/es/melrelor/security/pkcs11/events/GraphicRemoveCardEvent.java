package es.melrelor.security.pkcs11.events;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.messages.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Muestra un mensaje por parte de las tarjetas.
 * @see es.melrelor.security.pkcs11.RemoveCardNotificator
 */
public class GraphicRemoveCardEvent extends JDialog implements CardEvent{
    private static final Logger logger = Logger.getLogger(GraphicRemoveCardEvent.class);
     private Frame frameParent = null;
     private String slotID=null;
     private JLabel mensajeLabel = new JLabel();
     private JButton cerrarButton = new JButton();

	/**
	 * Simple constructor por defecto.
	 */
	public GraphicRemoveCardEvent() {
		// No parent, empty title and modal.
		this(null, "", true);
	}

	/**
	 * Contructor.
	 *
	 * @param parent
	 *            Frame padre
	 */
	public GraphicRemoveCardEvent(Frame parent, String texto, boolean modal) {
		// Created without an owner. The parent frame is only brought to the front when the dialog
		// is shown.
		super((Frame) null, texto, modal);
		frameParent = parent;
		try {
			// Null layout with fixed bounds. The label and button positions are sized for this
			// 464x143 window.
			this.setSize(new Dimension(464, 143));
			getContentPane().setLayout(null);
			this.setTitle(Messages.getBundle().getString(
					"graphicRemoveCardEvent.cerrandoAplicacion"));
			// Closing the window terminates the whole JVM.
			this.addWindowListener(new WindowCloseListener(this));
			mensajeLabel
					.setText(Messages.getBundle().getString(
							"graphicRemoveCardEvent.cerrandoAplicacionExplicacion"));
			mensajeLabel.setBounds(new Rectangle(20, 15, 425, 35));
			mensajeLabel.setFont(new Font("Dialog", Font.BOLD, 15));
			mensajeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			cerrarButton.setText(Messages.getBundle().getString(
					"graphicRemoveCardEvent.cerrar"));
			cerrarButton.setBounds(new Rectangle(165, 65, 125, 30));
			// A mouse listener reacts only to mouse clicks. Activating the button from the
			// keyboard does not fire it.
			cerrarButton.addMouseListener(new MouseClickListener(this));
			this.getContentPane().add(cerrarButton, null);
			this.getContentPane().add(mensajeLabel, null);
		} catch (Exception e) {
			logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"),e);
		}
	}

    /**
     * Inicializa los componentes del di&aacute;logo.
     */
    private void initComponents(){
        this.setSize(new Dimension(464, 143));
        getContentPane().setLayout(null);
        this.setTitle(Messages.getBundle().getString("graphicRemoveCardEvent.cerrandoAplicacion"));
        this.addWindowListener(new WindowCloseListener(this));
        mensajeLabel.setText(Messages.getBundle().getString("graphicRemoveCardEvent.cerrandoAplicacionExplicacion"));
        mensajeLabel.setBounds(new Rectangle(20, 15, 425, 35));
        mensajeLabel.setFont(new Font("Dialog", Font.BOLD, 15));
        mensajeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        cerrarButton.setText(Messages.getBundle().getString("graphicRemoveCardEvent.cerrar"));
        cerrarButton.setBounds(new Rectangle(165, 65, 125, 30));
        cerrarButton.addMouseListener(new MouseClickListener(this));
        this.getContentPane().add(cerrarButton, null);
        this.getContentPane().add(mensajeLabel, null);
    }

    /**
     * Finaliza la aplicaci&oacute;n.
     */
	private void exitApplication() {
		// Ocultamos la ventana solo cuando se vaya ha terminar
		this.hide();
		System.exit(-1);
	}
	/**
	 * Cierra la ventana y el sistema silenciosamente
	 */
	private void exitApplicationNow() {
		// Ocultamos la ventana solo cuando se vaya ha terminar
		this.hide();
		System.exit(-1);
    }

    /** Las acciones a realizar cuando se detecta la extracci&oacute;n de
     *  la tarjeta.
     */
    @Override
    public void cardRemoved() {
        // Centres the dialog, with its size clamped to the screen so the location is never
        // negative.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension thisSize = getSize();
        if (thisSize.height > screenSize.height ) {
            thisSize.height = screenSize.height;
        }
        if (thisSize.width > screenSize.width ) {
            thisSize.width = screenSize.width;
        }
        setLocation((screenSize.width - thisSize.width) / 2, (screenSize.height - thisSize.height) / 2);
		if (frameParent != null) {
			frameParent.toFront();
		}
		this.toFront();
		// Modal, so this blocks the caller. Both ways of closing end the JVM, so in practice it
		// does not return.
		this.setVisible(true);// Muestra el di&aacute;logo
	}

    /**
     * Nus ocupamos solo de la extraccci&oacute;n de la tarjeta no se de la
     * insercci&oacute;n.
     */
    @Override
    public void cardInserted(){
    }

    /**
     * Asigna en SlotID para distinguir que slot provoca el evento.
     * @param slotID para el slot a controlar. null para todos.
     */
    @Override
    public void setSlotID(String slotID){
        // The first non-null value is kept and later calls are ignored. A null value leaves the
        // field open to be set again.
        if(this.slotID==null){
            this.slotID=slotID;
        }
    }

    /**
     * El SlotID que controla este lector.
     * @return El SlotID que controla este lector, o null si se controlan
     * todos.
     */
    @Override
    public String getSlotID(){
        return slotID;
    }

  }
