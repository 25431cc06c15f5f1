/*
 * Sustituto (stand-in) de oracle.jdeveloper.layout.XYLayout, del runtime de JDeveloper,
 * que ningún registro sirve: coloca cada componente en la x, y, anchura y altura de sus
 * XYConstraints (un ancho o alto no positivo toma el preferido del componente).
 */
package oracle.jdeveloper.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {

	private final Map<Component, XYConstraints> constraints = new HashMap<>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof XYConstraints) {
			constraints.put(comp, (XYConstraints) constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Dimension size(Component comp, XYConstraints c) {
		Dimension preferred = comp.getPreferredSize();
		return new Dimension(c.width > 0 ? c.width : preferred.width, c.height > 0 ? c.height : preferred.height);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		for (Component comp : parent.getComponents()) {
			XYConstraints c = constraints.getOrDefault(comp, new XYConstraints(0, 0, 0, 0));
			Dimension d = size(comp, c);
			comp.setBounds(insets.left + c.x, insets.top + c.y, d.width, d.height);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0, height = 0;
		for (Component comp : parent.getComponents()) {
			XYConstraints c = constraints.getOrDefault(comp, new XYConstraints(0, 0, 0, 0));
			Dimension d = size(comp, c);
			width = Math.max(width, c.x + d.width);
			height = Math.max(height, c.y + d.height);
		}
		return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
