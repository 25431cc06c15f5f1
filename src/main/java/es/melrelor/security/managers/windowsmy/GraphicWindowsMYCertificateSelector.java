package es.melrelor.security.managers.windowsmy;

import es.melrelor.security.messages.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import oracle.jdeveloper.layout.XYLayout;

import org.apache.log4j.Logger;

/**
 * <p>
 * Di&aacute;logo gr&aacute;fico para seleccionar un certificado del
 * almac&eacute;n de Windows.
 * </p>
 */

public class GraphicWindowsMYCertificateSelector extends JDialog {

  private static final long serialVersionUID = -7130345999861594785L;

  /** Logger de la clase. */
  static final Logger logger = Logger.getLogger(GraphicWindowsMYCertificateSelector.class);

  /** Certificado seleccionado. */
  public String certSelected = null;

  /** Panel de visualizaci&oacute;n del/los certificado/s. */
  public JPanel jPanelCertificado = new JPanel();

  /** Panel de scroll que contendr&aacute; la lista de certificados. */
  public JScrollPane scrollcertTable = new JScrollPane();

  /** Lista de certificados (tabla). */
  public JTable certTable = new JTable();

  /**
   * Define el color de fondo de la ventana.
   */
  private final Color background = new Color(201,233,248);

  /** Guarda el indice del ultimo certificado seleccionado. */
  public static int ultimoFilaSeleccionada = 0;

  /** Listado de certificados. */
  public ArrayList certificadosList = new ArrayList();

  private JLabel messageLabel = new JLabel();
  private JButton acceptButton = new JButton();

  public JScrollPane scrollpane;
  String support="sistema";
  
  /**
   * Entries are Object[], whose hash is identity-based, so rows with the same UID are not merged.
   */
  HashSet certificadosWindows =  new HashSet();
  /**
   * Crea una ventana con el t&iacute; tulo dado.
   * 
   * @param inTitle titulo para la venta.
   */
  public GraphicWindowsMYCertificateSelector(String inTitle) {
    super((Frame) null, inTitle, false);
    try {
      buildUi(inTitle);
    } catch (Exception e) {
      logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
    }
  }

  /**
   * Crea una ventana para la selecci&oacute;n de certificados
   * 
   * @param padre Ventana padre.
   * @param inTitle Titulo de la ventana.
   * @param inModal Indicador de modalidad.
   */
  public GraphicWindowsMYCertificateSelector(Frame padre, String inTitle, boolean inModal) {
    super(padre, inTitle, inModal);

    try {
      buildUi(inTitle);
    } catch (Exception e) {
      logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
    }
  }

  /**
   * Crea una ventana para la selecci&oacute;n de certificados
   * 
   * @param frame Ventana padre.
   * @param title Titulo de la ventana.
   * @param descripcionError Descripcion del error, si existe.
   * @param modal Indicador de modalidad.
   */
  public GraphicWindowsMYCertificateSelector(Frame frame, String title, boolean modal,
      String descripcionError) {
    super(frame, title, modal);

    // The text is set before buildUi, which adds the label only when it is non-empty.
    if ((descripcionError != null) && (!descripcionError.equalsIgnoreCase(""))) {
      messageLabel.setText(descripcionError);
    }

    try {
      buildUi(title);
    } catch (Exception e) {
      logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
    }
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
        tempImage = tk.createImage(GraphicWindowsMYCertificateSelector.class.getResource(inPic));
      }

    } catch (Exception e) {
      logger.error("Se ha producido una excepci\u00f3n en DescarAutoPanel.getImageM(): " + e);
      logger.error("No se ha podido obtener la imagen: " + inPic);
    }

    return tempImage;
  }

  /**
   * Construye la apariencia del componente, establece color de la ventana y
   * proporciona un adaptador para poder cerrar la ventana.
   * 
   * @param title titulo de la ventana.
   * @throws ClassNotFoundException si no encuentra LookAndFell.
   * @throws IllegalAccessException si no puede acceder a los recursos.
   * @throws InstantiationException si no puede instanciar LookAndFell
   * @throws UnsupportedLookAndFeelException si la caracteristica visual no es
   *           soportada.
   */
  private void buildUi(String title) throws ClassNotFoundException, IllegalAccessException,
      InstantiationException, UnsupportedLookAndFeelException {
    // This changes the look and feel for the whole application each time a dialog is built. If it
    // throws, the rest of buildUi is skipped and the constructor only logs the exception.
    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
    this.setTitle(title);
    this.setSize(new Dimension(600, 300));
    this.setBackground(background);
    // With a null layout every child needs explicit bounds. add() on the dialog goes to the
    // content pane.
    getContentPane().setLayout(null);
    addWindowListener(new WindowAdapter() {
      @Override
      public final void windowClosing(WindowEvent e) {
        onClose();
      };
    });

    jPanelCertificado.setBounds(new Rectangle(10, 5, 575, 200));
    jPanelCertificado.setBorder(BorderFactory.createTitledBorder(Messages.getBundle().getString(
        "graphicCertificateSelector.tituloBorde")));
    jPanelCertificado.setBackground(background);
    jPanelCertificado.setLayout(new XYLayout());
    acceptButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));

    add(acceptButton);
    acceptButton.setBounds(new Rectangle(235, 215, 80, 30));
    acceptButton.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public final void mousePressed(java.awt.event.MouseEvent e) {
        onAccept();
      }
    });

    acceptButton.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public final void keyPressed(java.awt.event.KeyEvent e) {

        if ((e.getKeyCode() == KeyEvent.VK_ENTER) ||

        (e.getKeyCode() == KeyEvent.VK_SPACE)) {
          onAccept();
        }
      }
    });

    this.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public final void keyPressed(java.awt.event.KeyEvent e) {

        if ((e.getKeyCode() == KeyEvent.VK_ENTER) ||

        (e.getKeyCode() == KeyEvent.VK_SPACE)) {
          onAccept();
        }
      }
    });

    if ((messageLabel.getText() != null) && (!messageLabel.getText().equalsIgnoreCase(""))) {
      messageLabel.setBounds(new Rectangle(100, 265, 570, 20));

      messageLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      messageLabel.setForeground(Color.RED);
      add(messageLabel);

    }
    getContentPane().add(jPanelCertificado);
    getContentPane().setBackground(background);
  }

  /**
   * Evento con el que se proporciona la funcionalidad al bot&oacute;n
   * aceptar
   */
  private void onAccept() {

    // With no row selected the first row is taken. With an empty table the lookup throws and the
    // dialog stays open.
    int indice = 0;

    if (certTable.getSelectedRow() != -1) {
      indice = certTable.getSelectedRow();
    }

    certSelected = (String) certTable.getModel().getValueAt(indice, 0);

    logger.info("Botón aceptar pulsado ...");

    // The comparison is case-insensitive. On a match, support becomes "windows"; otherwise it
    // stays "sistema".
    for (Iterator iterator = certificadosWindows.iterator(); iterator.hasNext();) {
      Object[] objs = (Object[]) iterator.next();
      
      if (certSelected.equalsIgnoreCase((String)objs[0])) {
        
        certSelected=(String)objs[1];
        support="windows";
        
      }

    }
    // Hiding the dialog releases the blocked setVisible call in the manager's setCertificate.
    this.hide();

  }

  /**
   * Evento con el que se proporciona la funcionalidad de cerrar la ventana.
   * El certificado se pondra a nulo y se finalizar&aacute; la ejecucion.
   */
  private void onClose() {
    certSelected = null;
    logger.info("Se cierra la aplicacion por pulsar en el boton de cierre.");
    // Closing ends the whole JVM with status 0, so no retry happens and the caller never resumes.
    System.exit(0);
  }
  
  /**
   * This constructor never calls buildUi. It only sets a 619x551 size.
   */
  public GraphicWindowsMYCertificateSelector () {
    super() ;
    try  {
      this.resizeDefault() ;
    } catch (Exception exc) {
      exc.printStackTrace() ;
    }
  }
  private void resizeDefault () {
    setSize(new Dimension(619, 551) ) ;
  }

  public void certList_CertSelected () {

    try  {
      
        int indiceColumn = certTable.getSelectedColumn();
        int indiceRow = certTable.getSelectedRow();
        
        // A click on the type column (1) reads column 0 of the same row, so certSelected always
        // holds the UID.
        if(indiceColumn>0)indiceColumn--;
        
        // With no row selected, indiceRow is -1; the lookup throws and the error is only printed.
        certSelected = (String)certTable.getModel().getValueAt(indiceRow, indiceColumn);
        
        ultimoFilaSeleccionada=indiceRow;
        
        for (Iterator iterator = certificadosWindows.iterator(); iterator.hasNext();) {
          Object[] objs = (Object[]) iterator.next();
          
          certSelected.equals(objs[0]);
        }

    } catch(Exception exc) {
        System.err.println(" Error : " + exc.getMessage()) ;
    }
  }

  private void handleCertSelected_certSelector () {
    try {
      certList_CertSelected() ;
    }
    catch (Exception exc) {
      System.err.println("Error escuchando el evento. " + exc.getMessage()) ;
    }
  }
  
  public  String getSoporte(){    
    return  support;  
  }

}
