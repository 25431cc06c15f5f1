/*
 * Sustituto (stand-in) de oracle.jdeveloper.layout.XYConstraints, del runtime de JDeveloper,
 * que ningún registro sirve: posición y tamaño absolutos de un componente.
 * Escrito a partir de sus llamadas en es.melrelor.security.managers.
 */
package oracle.jdeveloper.layout;

public class XYConstraints {

	int x, y, width, height;

	public XYConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
