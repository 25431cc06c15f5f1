/*
 * Drives CommandLineCertificateManager through a scripted System.in and a captured System.out. It
 * checks that the manager lists the card certificates, asks again until the number given is in the
 * list, and then reads the PIN. It also checks that a preferred certificate name skips the
 * question. The original streams are saved in fields and put back after each test.
 */
package es.melrelor.security.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * Elección del certificado de la tarjeta por consola.
 */
public class CommandLineCertificateManagerTest {

	private final InputStream in = System.in;

	private final PrintStream out = System.out;

	/** Consola: entrega una línea en cada lectura, como un terminal. */
	private void consola(String... lineas) {
		// Each read call hands over exactly one whole line with its newline, so a line is used up
		// only when the code reads again.
		System.setIn(new InputStream() {
			private int linea = 0;

			public int read() {
				byte[] b = new byte[1];
				// A single-byte read goes through the same path, so it also uses up a whole line
				// and returns only its first byte.
				return read(b, 0, 1) == -1 ? -1 : b[0];
			}

			public int read(byte[] b, int off, int len) {
				if (linea == lineas.length) {
					return -1;
				}
				byte[] bytes = (lineas[linea++] + "\n").getBytes(StandardCharsets.UTF_8);
				System.arraycopy(bytes, 0, b, off, bytes.length);
				return bytes.length;
			}
		});
	}

	@After
	public void restaura() {
		System.setIn(in);
		System.setOut(out);
	}

	@Test
	public void pideNumeroHastaQueEsteEnLaListaYLuegoElPin() throws Exception {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(salida, true));
		// "7" is outside the list and "uno" is not a number, so the prompt appears three times
		// before "1" picks TARJETA01; the last line is the PIN.
		consola("7", "uno", "1", "1234");
		CommandLineCertificateManager manager = new CommandLineCertificateManager("Elija su certificado");
		manager.initPKCS11Connection();
		String texto = salida.toString(StandardCharsets.UTF_8);
		assertTrue(texto, texto.contains("Elija su certificado") && texto.contains("1- TARJETA01"));
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
		// number of prompts.
		assertEquals(3, texto.split("número del certificado", -1).length - 1);
		assertEquals("TARJETA01", manager.getCertificateName());
		assertEquals("1234", manager.getPin());

		salida.reset();
		consola("1234");
		// Only the PIN line is supplied here; the missing prompt in the output shows that the
		// preferred name was used without asking.
		CommandLineCertificateManager preferido = new CommandLineCertificateManager("Elija", "TARJETA01");
		preferido.initPKCS11Connection();
		assertEquals("TARJETA01", preferido.getCertificateName());
		assertFalse(salida.toString(StandardCharsets.UTF_8).contains("número del certificado"));
	}
}
