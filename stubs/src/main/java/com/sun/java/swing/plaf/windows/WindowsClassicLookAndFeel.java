/*
 * Sustituto (stand-in) del aspecto WindowsClassicLookAndFeel, que solo existe en el JDK de Windows:
 * el aspecto Metal, que se declara soportado. Lo piden GraphicWindowsMYCertificateSelector y
 * NewGraphicCertificateSelector con UIManager.setLookAndFeel.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsClassicLookAndFeel extends MetalLookAndFeel {

	public boolean isSupportedLookAndFeel() {
		return true;
	}
}
