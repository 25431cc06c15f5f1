package es.melrelor.security.managers.windowsmy;

import es.melrelor.security.messages.Messages;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GraphicWindowsMYCertificateManager$MyRendererMY extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 1L;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    String card = (String) value;

    if (column == 1) {
      ImageIcon icon = null;

      if (card.equals("graphicCertificateSelector.certificadoRegSistema")) {
        icon = new ImageIcon(
            GraphicWindowsMYCertificateManager.getImageM("/es/melrelor/security/images/Software.gif"));

        card = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
      }

      this.setIcon(icon);
    }

    this.setEnabled(true);
    this.setFont(new Font("Arial", Font.PLAIN, 13));
    this.setText(card);

    if (isSelected) {
      this.setBackground(GraphicWindowsMYCertificateManager.colorfon);
    } else {
      this.setBackground(GraphicWindowsMYCertificateManager.colornor);
    }

    return this;
  }
  
  final GraphicWindowsMYCertificateManager manager;  
  
  public GraphicWindowsMYCertificateManager$MyRendererMY(final GraphicWindowsMYCertificateManager manager) {
    super();    
    this.manager = manager; 
    
  }
}
