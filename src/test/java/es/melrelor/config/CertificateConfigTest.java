/*
 * Exercises CertificateConfig against a real config.xml written into a temporary folder. Each test
 * builds the file with config(), then reads, adds and removes CertificadoConexion paths. It checks
 * the order the list keeps and that the other elements survive each rewrite. The expectations show
 * that a new path goes to the front, and that the ConfigCertificados block appears with the first
 * path and goes away with the last.
 */
package es.melrelor.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rutas de los certificados PKCS#12 en el config.xml del cliente.
 */
public class CertificateConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a minimal ConfigDA document with the given certificate XML placed after the Idioma
	 * element, and returns the path that every CertificateConfig call takes.
	 */
	private String config(String certificados) throws Exception {
		File file = folder.newFile("config.xml");
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConfigDA>\n\t<Idioma>es</Idioma>\n"
				+ certificados + "</ConfigDA>\n");
		return file.getPath();
	}

	@Test
	public void leeAnadeYBorraRutas() throws Exception {
		String config = config("\t<ConfigCertificados>\n\t\t<CertificadoConexion>/a.p12</CertificadoConexion>\n"
				+ "\t\t<CertificadoConexion>/b.p12</CertificadoConexion>\n\t</ConfigCertificados>\n");
		assertArrayEquals(new String[] {"/a.p12", "/b.p12"}, CertificateConfig.getConnectionCertificates(config));
		assertEquals("/a.p12", CertificateConfig.getConnectionCertificate(config));

		// Writing puts the new path ahead of the existing ones, so [/a.p12, /b.p12] becomes
		// [/c.p12, /a.p12, /b.p12].
		CertificateConfig.writeConnectionCertificate(config, "/c.p12");
		assertArrayEquals(new String[] {"/c.p12", "/a.p12", "/b.p12"}, CertificateConfig.getConnectionCertificates(config));

		CertificateConfig.removeConnectionCertificate(config, "/a.p12");
		assertArrayEquals(new String[] {"/c.p12", "/b.p12"}, CertificateConfig.getConnectionCertificates(config));
		// Pulls out the Idioma text to show that rewriting the certificate list kept the other
		// settings.
		assertEquals("es", Files.readString(new File(config).toPath()).replaceAll("(?s).*<Idioma>(.*)</Idioma>.*", "$1"));
	}

	@Test
	public void creaElBloqueYLoQuitaConElUltimo() throws Exception {
		String config = config("");
		// With no ConfigCertificados block, the list getter gives null while the single-path
		// getter gives an empty string.
		assertNull(CertificateConfig.getConnectionCertificates(config));
		assertEquals("", CertificateConfig.getConnectionCertificate(config));

		CertificateConfig.writeConnectionCertificate(config, "/solo.p12");
		assertArrayEquals(new String[] {"/solo.p12"}, CertificateConfig.getConnectionCertificates(config));

		CertificateConfig.removeConnectionCertificate(config, "/solo.p12");
		// Removing the only path is expected to drop the whole block again, so the list reads as
		// null rather than as an empty array.
		assertNull(CertificateConfig.getConnectionCertificates(config));
	}
}
