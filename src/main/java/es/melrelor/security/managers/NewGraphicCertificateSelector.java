package es.melrelor.security.managers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

import oracle.jdeveloper.layout.XYLayout;

import org.apache.log4j.Logger;

import es.melrelor.config.CertificateConfig;
import es.melrelor.config.ExtensionFileFilter;

/**
 * Interfaz grafica para el gestor de certificados general.
 */
public class NewGraphicCertificateSelector extends JDialog
{

    /** Objeto encargado de mostrar los warning y mensajes. */
    static final Logger log = Logger.getLogger(NewGraphicCertificateSelector.class);

    /** Almacena el certificado seleccionado, */
    public String certSelected = null;

    /** Almacena el pin seleccionado. */
    public String pinSelected = null;

    /** Panel que contiene el cuadro select. */
    public JPanel jPanelCertificado = new JPanel();

    /** Lista de certificados. */
    public JScrollPane scrollcertTable;

    /** Donde se almacenan los certificados disponibles. */
    public JTable certTable = new JTable();

    /** Lista de certificados. */
    public Vector listaCertificados = new Vector();

    /** Color de fondo por defecto. */
    private final Color backgroundColor = new Color(201, 233, 248);

    /** Ultima fila seleccionada en la tabla. */
    public static int ultimoFilaSeleccionada = 0;

    /** Lista con la informacion de los certificados. */
    public ArrayList certificadosList = new ArrayList();

    /** Donde se almacena el pin del certificado seleccionado. */
    public JPasswordField textPin = new JPasswordField();

    /**
     * Etiqueta que precede el recuadro de texto de escritura del password.
     */
    private JLabel pinLabel = new JLabel();

    /** Muestra el detalle del error. */
    private JLabel errorLabel = new JLabel();

    /** Dispara la realizacion de la autentificacion. */
    private JButton acceptButton = new JButton();

    /** Asociado al ScrollPane */
    public JScrollPane scrollpane;

    /**
     * Boton para buscar un fichero P12.
     */
    private JButton searchButton = new JButton();

    /** Boton para borrar un certificado de la lista seleccionado. */
    public JButton bBorrarCertificado = new JButton();

    /** Panel donde se elige el fichero P12 a instalar. */
    JFileChooser fileChooser = new JFileChooser();

    /** Soporte del certificado seleccionado: tarjeta, software o windows. */
    String soporte = "tarjeta";

    /** Donde se almacena el nombre del fichero de configuracion. */
    String ficheroConfig = "";

    /** Lista de los certificados software que se pueden seleccionar. */
    HashSet certificadosSofware = new HashSet();

    /** Lista de los certificados windows que se pueden seleccionar. */
    HashSet certificadosWindows = new HashSet();

    /**
     * Lista de los certificados de la tarjeta insertada que se pueden
     * seleccionar.
     */
    HashSet certificadosTarjetaInsertada = new HashSet();

    /** Donde se almacenan las cadenas de texto que forman las extensiones. */
    String[] listaExtensiones = { ".p12" };

    /**
     * Constructor con parametros.
     *
     * @param sTitle Titulo de la ventana.
     */
    public NewGraphicCertificateSelector(String sTitle)
    {
        super((Frame) null, sTitle, false);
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
     * Constructor con padre, titulo y modo.
     *
     * @param padre Padre de la ventana.
     * @param sTitle Titulo de la ventana.
     * @param modo Indica si la ventana tiene el comportamiento de ventana
     * modal.
     */
    public NewGraphicCertificateSelector(Frame padre, String sTitle,
            boolean modo)
    {
        super(padre, sTitle, modo);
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
     * Constructor con parametros. Utiliza un panel clasico.
     *
     * @param padre Padre de la ventana.
     * @param sTitle Titulo de la ventana.
     * @param modo Indica si la ventana tiene el comportamiento de ventana
     * modal.
     * @param fichero Fichero; no se utiliza.
     */
    public NewGraphicCertificateSelector(Frame padre, String sTitle,
            boolean modo, File fichero)
    {
        super(padre, sTitle, modo);
        try
        {
            // initWindowsLayout first switches the look and feel of the whole application to
            // Windows Classic. If that class is not available, the exception is logged and nothing
            // else in the dialog is configured.
            this.initWindowsLayout(sTitle);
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
     * @param modo Indica si la ventana tiene el comportamiento de ventana
     * modal.
     * @param fichero Fichero; no se utiliza.
     * @param detalle Detalles del error.
     */
    public NewGraphicCertificateSelector(java.awt.Frame padre, String sTitle,
            boolean modo, File fichero, String detalle)
    {
        super(padre, sTitle, modo);

        // This is set before initWindowsLayout, which adds errorLabel only when it already has
        // text; null or empty leaves it out.
        if (detalle != null && !detalle.equalsIgnoreCase(""))
        {
            this.errorLabel.setText(detalle);
        }

        try
        {
            this.initWindowsLayout(sTitle);
        }

        catch (Exception e)
        {
            log.warn(es.melrelor.security.messages.Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        }
    }

    /**
     * Devuelve una derivacion de la clase Image.
     *
     * @param path Ruta donde se encuentra el fichero.
     * @return Objeto Image.
     */
    protected static Image getImageM(String path)
    {

        Image imagen = null;

        try
        {
            Toolkit tk = Toolkit.getDefaultToolkit();

            if (path != null)
            {

                // getResource resolves the path relative to this class's package unless it starts
                // with a slash. A null path returns null, and any exception is logged with null
                // returned.
                imagen = tk.createImage(NewGraphicCertificateSelector.class.getResource(path));
            }

        } catch (Exception e)
        {
            log.error("Se ha producido una excepción en DescarAutoPanel.getImageM(): " + e);
            log.error("No se ha podido obtener la imagen: " + path);
        }// Del catch

        return imagen;
    }

    /**
     * Configura la ventana con barra de tarea.
     * 
     * @param sTitle Titulo de la ventana.
     */
    private void jbInit(String sTitle)
    {
        // Configuramos la ventana
        this.setTitle(sTitle);
        this.setSize(new Dimension(600, 350));
        this.setBackground(backgroundColor);

        // With a null layout, components are placed only by setBounds, in pixels relative to their
        // container.
        getContentPane().setLayout(null);
        this.addWindowListener(new NewCertificateSelectorWindowAdapter(this));

        // Configura jPanelCertificado
        jPanelCertificado.setBounds(new Rectangle(10, 5, 575, 270));
        jPanelCertificado.setBorder(BorderFactory.createTitledBorder(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.tituloBorde")));
        jPanelCertificado.setBackground(backgroundColor);
        jPanelCertificado.setLayout(null);

        // Configurar el password
        textPin.setBounds(new Rectangle(65, 175, 290, 25));

        // Etiqueta que precede al password
        pinLabel.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.pin"));
        pinLabel.setBounds(new Rectangle(25, 175, 35, 25));
        pinLabel.setFont(new Font("Dialog", Font.BOLD, 14));

        // Configura acceptButton
        acceptButton.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
        // This is added to the dialog's content pane, not to jPanelCertificado, so its bounds are
        // relative to the content pane.
        this.add(acceptButton);
        acceptButton.setBounds(new Rectangle(17, 230, 80, 35));
        acceptButton.addActionListener(new NewCertificateSelectorActionListener(this));
        // Enter or Space on any of these accepts, even when acceptButton does not have focus.
        textPin.addKeyListener(new keyaddapter());
        pinLabel.addKeyListener(new keyaddapter());
        acceptButton.addKeyListener(new keyaddapter());
        this.addKeyListener(new keyaddapter());

        // Agregar los contenedores al contenedor principal del nodo
        jPanelCertificado.add(pinLabel, null);
        jPanelCertificado.add(textPin, null);
        // Later code casts the table model to DefaultTableModel, so any model set on certTable
        // must be one.
        scrollcertTable = new JScrollPane(certTable);
        scrollcertTable.setBounds(new Rectangle(20, 25, 535, 140));
        jPanelCertificado.add(scrollcertTable, null);
        getContentPane().add(jPanelCertificado, null);
        getContentPane().setBackground(backgroundColor);
    }

    /**
     * Configura la ventana con el estilo clasico.
     *
     * @param sTitle Titulo de la ventana.
     * @throws ClassNotFoundException Clase no encontrada.
     * @throws IllegalAccessException Acceso erroneo.
     * @throws InstantiationException Exception al crear objeto.
     * @throws UnsupportedLookAndFeelException Estilo no soportado.
     */
    private void initWindowsLayout(String sTitle) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException,
            UnsupportedLookAndFeelException
    {
        // Configuramos la ventana
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");

        this.setTitle(sTitle);
        this.setSize(new Dimension(600, 350));
        this.setBackground(backgroundColor);
        getContentPane().setLayout(null);
        this.addWindowListener(new NewCertificateSelectorCloseAdapter(this));

        // Configura jPanelCertificado
        jPanelCertificado.setBounds(new Rectangle(10, 5, 575, 240));
        jPanelCertificado.setBorder(BorderFactory.createTitledBorder(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.tituloBorde")));
        jPanelCertificado.setBackground(backgroundColor);
        jPanelCertificado.setLayout(new XYLayout());

        // Password
        textPin.setBounds(new Rectangle(120, 255, 290, 25));
        pinLabel.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.pin"));
        pinLabel.setBounds(new Rectangle(80, 255, 35, 25));
        pinLabel.setFont(new Font("Dialog", Font.BOLD, 14));
        acceptButton.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
        this.add(acceptButton);
        acceptButton.setBounds(new Rectangle(420, 250, 80, 35));
        acceptButton.addActionListener(new NewCertificateSelectorAltActionListener(this));
        textPin.addKeyListener(new keyaddapter());
        pinLabel.addKeyListener(new keyaddapter());
        acceptButton.addKeyListener(new keyaddapter());
        this.addKeyListener(new keyaddapter());        

        // Aqui se monta el detalle del error
        if (errorLabel.getText() != null
                && !errorLabel.getText().equalsIgnoreCase(""))
        {
            errorLabel.setBounds(new Rectangle(120, 285, 570, 20));
            errorLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            errorLabel.setForeground(Color.RED);
            this.add(errorLabel);
        }

        // These go on the content pane below jPanelCertificado, whose bounds end at y 245 (5 +
        // 240); the PIN row starts at y 255.
        this.add(pinLabel);
        this.add(textPin);

        // Configura searchButton
        searchButton.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.botonBuscarP12"));
        searchButton.addActionListener(new NewCertificateSelectorSearchActionListener(this));
        this.add(searchButton);
        searchButton.setBounds(new Rectangle(102, 195, 175, 35));

        // Configura bBorrarCertificado
        bBorrarCertificado.setText(es.melrelor.security.messages.Messages.getBundle().getString("graphicCertificateSelector.botonBorrarP12"));
        bBorrarCertificado.addActionListener(new NewCertificateSelectorRemoveActionListener(this));
        this.add(bBorrarCertificado);
        bBorrarCertificado.setBounds(new Rectangle(292, 195, 175, 35));

        // Agregar los contenedores al contenedor principal del dialog
        getContentPane().add(jPanelCertificado);
        getContentPane().setBackground(backgroundColor);
    }

    /**
     * Accion pulsar el boton de aceptar.
     */
    void acceptSelection()
    {
        // Autentificarse
        int fila = 0;
        // This is reset on every accept, so card is assumed unless the name is found among the
        // software or Windows entries below.
        soporte = "tarjeta";

        // Identificar celda fila seleccionada
        if (this.certTable.getSelectedRow() != -1)
        {
            // With no selection the first row is used. The table must not be empty, because
            // getValueAt on row 0 would throw and nothing here catches it.
            fila = this.certTable.getSelectedRow();
        }

        // Recuperamos el ID del certificado seleccionado
        certSelected = (String) this.certTable.getModel().getValueAt(fila, 0);
        // The PIN is read before the check below. The dialog hides only when the PIN field is
        // disabled or the PIN is not empty; otherwise it stays open and shows no message.
        pinSelected = new String(this.textPin.getPassword());
        log.info("Botón aceptar pulsado ...");

        // Guardo el soporte del correspodiente certificado
        Iterator iteradorCertSof = certificadosSofware.iterator();

        // Displayed names are matched ignoring case, and a match replaces certSelected with the
        // second element of the pair, which is the stored path for software entries. The loops
        // never break, so with several matches the last one iterated wins, in unspecified HashSet
        // order. The Windows loop then compares against the value the software loop may already
        // have replaced.
        while (iteradorCertSof.hasNext())
        {
            Object[] o = (Object[]) iteradorCertSof.next();

            if (this.certSelected.equalsIgnoreCase((String) o[0]))
            {
                this.certSelected = (String) o[1];
                soporte = "software"; // Certificado P12.
            }
        }

        iteradorCertSof = certificadosWindows.iterator();

        while (iteradorCertSof.hasNext())
        {
            Object[] o = (Object[]) iteradorCertSof.next();

            if (this.certSelected.equalsIgnoreCase((String) o[0]))
            {
                this.certSelected = (String) o[1];
                soporte = "windows"; // Certificado de Windows.
            }
        }

        // Mensaje de texto
        NewGraphicCertificateSelector.log.info(" Certificado seleccionado : "
                + this.certSelected);

        // Si esta activo, el pin es requerido.
        if (this.textPin.isEnabled() && pinSelected.equals(""))
        {
            // El pin no ha sido introducido
        }
        else
        {
            // Todo ha ido bien, ocultamos el dialog
            this.hide();
        }
    }

    /**
     * El usuario ha pulsado el boton de salida.
     */
    void cancelAndExit()
    {
        // Indicamos que se sale de la aplicacion
        this.certSelected = null;
        this.pinSelected = null;

        NewGraphicCertificateSelector.log.info("Se cierra la aplicacion por pulsar en el boton de cierre.");

        // This ends the JVM with status 0; no code after this call runs.
        System.exit(0);
    }

    /**
     * Constructor sin parametros.
     */
    public NewGraphicCertificateSelector()
    {
        // This constructor only sets a size; no title, components or listeners are added.
        try
        {
            this.setDefaultSize();
        }

        catch (Exception e)
        {
            log.error("Error NewGraphicCertificateSelector().", e);
            e.printStackTrace();
        }
    }

    /**
     * Configura el tamano por defecto de la ventana.
     */
    private void setDefaultSize()
    {
        this.setSize(new Dimension(619, 551));
    }

    /**
     * Agrega un certificado P12 elegido desde un fichero.
     */
    void addCertificateFromFile()
    {
        fileChooser.setFileFilter(new ExtensionFileFilter("p12"));
        // Browsing always starts at c:/, whatever directory was used last.
        fileChooser.setCurrentDirectory(new File("c:/"));

        // Accepted files are stored as a name and absolute path pair, written to ficheroConfig and
        // inserted into the table at index min(1, rowCount). With 3 rows that is index 1, just
        // below the first row, and with none it is index 0. Arrays in a HashSet compare by
        // identity, so choosing the same file twice adds it twice.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // Only the exact endings p12 or P12 pass, which also rejects a name typed past the
            // chooser's filter.
            if (!fileChooser.getSelectedFile().getName().endsWith("p12")
                    && !fileChooser.getSelectedFile().getName().endsWith("P12"))
            {
                log.error("El fichero no tiene extensión .p12");
            }
            else
            {
                // Almacenamos el nombre y la ruta del certificado seleccionado
                certificadosSofware.add(new Object[] {
                        fileChooser.getSelectedFile().getName(),
                        fileChooser.getSelectedFile().getAbsolutePath() });

                // Guardamos la ruta del certificado en el fichero de configuracion
                CertificateConfig.writeConnectionCertificate(this.ficheroConfig,
                        fileChooser.getSelectedFile().getAbsolutePath());

                // Agregamos el certificado a la tabla
                ((DefaultTableModel) this.certTable.getModel()).insertRow(Math.min(1, this.certTable.getRowCount()),
                        new Object[] { fileChooser.getSelectedFile().getName(),
                        "graphicCertificateSelector.certificadoP12" });
            }
        }
        else
        {
            log.info("Apertura de fichero abortada por el usuario");
        }
    }

    /**
     * Eliminar el certificado seleccionado.
     */
    void removeSelectedCertificate()
    {
        // A row must be selected: with none, getSelectedRow is -1 and getValueAt throws before the
        // configuration file is touched. The entry is removed by the column 0 value, the displayed
        // name.
        this.certSelected = (String) this.certTable.getModel().getValueAt(this.certTable.getSelectedRow(), 0);

        // Elimina el certificado del fichero de configuracion.
        CertificateConfig.removeConnectionCertificate(this.ficheroConfig, this.certSelected);

        // Elimina la fila seleccionada, y establece el primer elemento
        // seleccionado como el visible, y por tanto, el seleccionado.
        int i = this.certTable.getSelectedRow();
        ((DefaultTableModel) this.certTable.getModel()).removeRow(i);
        // The configuration entry and the row are already gone here. If that was the last row,
        // selecting row 0 throws IllegalArgumentException and the selection state is not
        // refreshed.
        this.certTable.setRowSelectionInterval(0, 0);
        this.certSelected = (String) certTable.getModel().getValueAt(0, 0);
        // This recomputes the PIN and delete button state for the newly selected first row.
        this.certList_CertSelected();
    }

    /**
     * Click en un certificado.
     */
    public void certList_CertSelected()
    {
        Iterator it;

        try
        {
            this.textPin.setFocusable(true);

            int col;
            int fil;

            // Almacenamos la columna y la fila seleccionadas
            col = this.certTable.getSelectedColumn();
            // The row is -1 when nothing is selected, and getValueAt then throws. The catch below
            // leaves the delete button and PIN field as they were. The row is stored in a static
            // field that every instance shares.
            fil = this.certTable.getSelectedRow();

            // Si la columna es mayor que 0, cogemos el valor de la
            // columna anterior
            if (col > 0)
            {
                // Any click past the first column is shifted one to the left, so with two columns
                // a click on column 1 reads the name in column 0.
                col = col - 1;
            }

            // Recuperamos el certificado de la celda seleccionada
            this.certSelected = (String) this.certTable.getModel().getValueAt(fil, col);

            // Almacena la ultima fila seleccionada
            this.ultimoFilaSeleccionada = fil;
            boolean sw = false;
            boolean ht = false;

            // Comprueba si es un certificado de windows.
            it = certificadosWindows.iterator();

            // Names are matched case-sensitively here, while acceptSelection ignores case. A name
            // in both sets is treated as Windows, because sw is checked first.
            while (it.hasNext())
            {
                Object[] o = (Object[]) it.next();

                if (this.certSelected.equals(o[0]))
                {
                    sw = true;
                }
            }

            // Comprueba si es un certificado de la tarjeta
            it = certificadosTarjetaInsertada.iterator();

            while (it.hasNext())
            {
                Object[] o = (Object[]) it.next();

                if (this.certSelected.equals(o[0]))
                {
                    ht = true;
                }
            }

            // Certificado de Windows: sin pin y sin borrado
            if (sw)
            {
                // With the PIN field disabled, acceptSelection accepts an empty PIN.
                this.bBorrarCertificado.setEnabled(false);
                this.textPin.setEnabled(false);
                this.textPin.setBackground(new Color(200, 200, 200));
            }
            else if (ht)
            {
                // Certificado de tarjeta: requiere pin y no se puede borrar.
                this.bBorrarCertificado.setEnabled(false);
                this.textPin.setEnabled(true);
                this.textPin.setBackground(new Color(255, 255, 255));
            }
            else
            {
                // Anything not listed as Windows or card, such as an added P12, can be deleted and
                // needs a PIN.
                this.bBorrarCertificado.setEnabled(true);
                this.textPin.setEnabled(true);
                this.textPin.setBackground(new Color(255, 255, 255));
            }
        } catch (Exception e)
        {
            log.error(" Error seleccionando certificado : " + certSelected, e);
        } // Del catch
    }

    /**
     * Se ha producido una pulsacion del raton o una seleccion.
     */
    private void refreshSelection()
    {
        try
        {
            this.certList_CertSelected();
        } catch (Exception e)
        {
            System.err.println("Error escuchando el evento. " + e.getMessage());
        }
    }

    /**
     * Obtiene el soporte que se ha elegido.
     *
     * @return Cadena que representa el soporte: software, windows o tarjeta
     */
    public String getSoporte()
    {
        // This is one of tarjeta, software or windows, and stays tarjeta until acceptSelection
        // finds another support.
        return soporte;
    }

    /**
     * Obtiene el fichero de configuracion.
     *
     * @return Cadena con el nombre del fichero.
     */
    public String getFicheroConfig()
    {
        return this.ficheroConfig;
    }

    /**
     * Establece el fichero de configuracion.
     *
     * @param file Fichero donde se almacenan las configuraciones deseaddas.
     */
    public void setFicheroConfig(String file)
    {
        // This must be set before adding or removing a P12, since both pass this name to
        // CertificateConfig.
        this.ficheroConfig = file;
    }

    /**
     * Acepta la seleccion al pulsar enter o espacio.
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
            if (e.getKeyCode() == KeyEvent.VK_ENTER
                    || e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                // Space also accepts. When it is pressed in the PIN field, the PIN is read before
                // that space is typed.
                acceptSelection();
            }
        }
    }
}
