package es.melrelor.security.managers.windowsmy;

import javax.swing.table.DefaultTableModel;

/**
 * Clase que representa un modelo de tabla de certificados que no permite
 * editar ninguna celda.
 */
final class CertificateTableModel extends DefaultTableModel {

  
  private static final long serialVersionUID = 1L;

  @Override
  public final boolean isCellEditable(int row, int column) {
    return false;
  }
  
  final GraphicWindowsMYCertificateManager manager;    
  
  
  
  CertificateTableModel(final GraphicWindowsMYCertificateManager manager) {
    super();
    this.manager = manager;
  }
}
