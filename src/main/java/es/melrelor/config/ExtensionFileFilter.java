package es.melrelor.config;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Clase con objeto de actuar como filtro de fichero por su extensión en
 * los Filechooser.
 */
public final class ExtensionFileFilter extends FileFilter {

	/**
	 * Extensión del fichero que utiliza el filtro.
	 */
	private String extension = "";
	
	/**
	 * Constructor.
	 * 
	 * @param extension	Extensión por la que se quiere filtrar
	 *
	 */
	public ExtensionFileFilter(String extension) {
		this.extension = extension;
	}
	
	/**
	 * Devuelve la extensión del fichero
	 * 
	 * @param f	Fichero
	 * 		
	 * @return String extensión del fichero
	 *
	 */
	private static String getFileExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i+1).toLowerCase();
		}
		return ext;
	}
	
	/**
	 * Filtro de fichero para aceptar solo carpetas y ficheros del tipo configurado.
	 * 
	 * @param pathname	Ruta al fichero
	 * 		
	 * @return boolean		true si es un directorio o tiene la extensión correcta, false en caso contrario
	 *
	 */
	@Override
	public final boolean accept(File pathname) {
		if (pathname.isDirectory()) {
			return true;
		}

		String fextension = getFileExtension(pathname);
		if (fextension != null) {
			if (fextension.equals(extension)) {
				return true;
			}
			
			return false;
		}
		return false;
	}

	/**
	 * Devuelve la descripción del filtro.
	 * 
	 * @return String	Descripción
	 *
	 */
	@Override
	public final String getDescription() {
		return "Ficheros *." + extension;
	}
}
