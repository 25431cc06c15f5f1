import es.melrelor.security.managers.GraphicCertificateManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/**
 * Ejemplo de uso de la librería por un programa cliente: elige el certificado (tarjeta, P12 del
 * config.xml o almacén de Windows) con el selector general, firma un texto corto y, si se indica
 * una URL https, la pide autenticándose con ese certificado.
 * Uso: Ejemplo config.xml [https://...]
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		GraphicCertificateManager manager = new GraphicCertificateManager("Seleccione su certificado", args[0]);
		System.out.println("Certificado: " + manager.getCertificateName());
		System.out.println("Tamaño de la clave: " + manager.getKeySize() + " bytes");
		byte[] firma = manager.sign("Oferta de ejemplo".getBytes(StandardCharsets.UTF_8));
		System.out.println("Firma: " + Base64.getEncoder().encodeToString(firma));
		if (args.length > 1) {
			// La selección instaló el certificado en OmieSecurity u OmieSecuritySoftware
			HttpsURLConnection connection = (HttpsURLConnection) new URL(args[1]).openConnection();
			System.out.println("Respuesta: " + connection.getResponseCode());
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				System.out.println(in.readLine());
			}
		}
		System.exit(0);
	}
}
