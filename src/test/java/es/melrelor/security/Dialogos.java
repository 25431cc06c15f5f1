package es.melrelor.security;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * Maneja los diálogos reales desde otro hilo, como una persona: busca la ventana, pulsa en una fila
 * o un botón (eventos de ratón en la cola de AWT) y escribe en los campos.
 */
public final class Dialogos {

	private Dialogos() {
	}

	/** Espera (20 s como mucho) una ventana visible que cumpla la condición. */
	public static Window espera(Predicate<Window> condicion) throws InterruptedException {
		// 200 rounds of at least 100 ms cap the wait at about 20 seconds. The 300 ms pause after a
		// match gives the window time to fill its components before it is searched.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && condicion.test(window)) {
					Thread.sleep(300);
					return window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No aparece la ventana");
	}

	/** Espera una ventana visible con ese título que no sea la dada. */
	public static Window ventana(String titulo, Window salvo) throws InterruptedException {
		// Only Dialog and Frame carry a title; any other window gives null and never matches. The
		// excluded window lets a caller wait for a second dialog with the same title.
		return espera(w -> w != salvo && titulo.equals(w instanceof Dialog ? ((Dialog) w).getTitle()
				: w instanceof Frame ? ((Frame) w).getTitle() : null));
	}

	public static Window ventana(String titulo) throws InterruptedException {
		return ventana(titulo, null);
	}

	/**
	 * Ejecuta main de la clase en otro proceso, con la JVM, el classpath y el entorno de este, para
	 * los caminos que terminan el programa. Devuelve la salida y, en su última línea, el código de salida.
	 */
	public static String hijo(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// Passing on this JVM's arguments keeps -D properties, such as card, in the child.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waiting, so a child that fills the pipe cannot
		// block; readAllBytes returns only when the child closes its output.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		// The exit code goes on the last line, so tests can match the output against a pattern
		// ending in exit=N.
		return output + "\nexit=" + process.exitValue();
	}

	/** El primer componente del tipo que cumple la condición. */
	public static <T extends Component> T busca(Container container, Class<T> type, Predicate<T> condicion) {
		// Depth-first in component order, so a match in an earlier branch wins over a later one.
		// Returns null when nothing matches.
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && condicion.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = busca((Container) component, type, condicion);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static JTable tabla(Window window) {
		return busca(window, JTable.class, t -> true);
	}

	public static AbstractButton boton(Window window, String texto) {
		return busca(window, AbstractButton.class, b -> texto.equals(b.getText()));
	}

	/** Pulsa con el botón izquierdo en el punto (x, y) del componente. */
	public static void pulsa(Component component, int x, int y) throws Exception {
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		long when = System.currentTimeMillis();
		// Pressed, released and clicked, in that order, as in a real click; only the press carries
		// the button-down mask.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
			AWTEvent event = new MouseEvent(component, id, when, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
					x, y, 1, false, MouseEvent.BUTTON1);
			queue.postEvent(event);
		}
		// The empty task is queued behind the posted mouse events, so once it has run they have
		// all been dispatched.
		EventQueue.invokeAndWait(() -> { });
		Thread.sleep(200);
	}

	public static void pulsa(Component component) throws Exception {
		pulsa(component, component.getWidth() / 2, component.getHeight() / 2);
	}

	public static void pulsaFila(JTable table, int row) throws Exception {
		// Clicks the centre of the row's first-column cell, spacing included.
		Rectangle cell = table.getCellRect(row, 0, true);
		pulsa(table, cell.x + cell.width / 2, cell.y + cell.height / 2);
	}

	/** Pulsa una tecla en el componente (sus KeyListener, sin depender del foco de la pantalla). */
	public static void tecla(Component component, int keyCode) throws Exception {
		KeyEvent event = new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		// The listeners are called directly on the event thread, so the key reaches them even when
		// the window lacks focus. invokeLater does not block, so the sleep leaves time for them to
		// run.
		EventQueue.invokeLater(() -> {
			for (KeyListener listener : component.getKeyListeners()) {
				listener.keyPressed(event);
			}
		});
		Thread.sleep(500);
	}

	/** Cierra la ventana desde su barra de título. */
	public static void cierra(Window window) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		EventQueue.invokeAndWait(() -> { });
		Thread.sleep(200);
	}

	/** Espera el diálogo de ficheros, elige el fichero y lo acepta. */
	public static void eligeFichero(File fichero) throws Exception {
		JFileChooser chooser = busca(espera(w -> busca(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
		// The chooser is driven on the event thread, as Swing components require.
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(fichero);
			chooser.approveSelection();
		});
		Thread.sleep(300);
	}

	public static void escribe(JTextComponent field, String texto) throws Exception {
		EventQueue.invokeAndWait(() -> field.setText(texto));
	}
}
