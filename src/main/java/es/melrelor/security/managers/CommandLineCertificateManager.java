package es.melrelor.security.managers;

import es.melrelor.security.interfaces.CardEvent;
import es.melrelor.security.messages.Messages;
import es.melrelor.security.pkcs11.PKCS11Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * PKCS11 certificate manager that asks on the console for the certificate to use and its PIN.
 */
public class CommandLineCertificateManager extends BasicPKCS11CertificateManager  {

	/** Logger. */
	private final static Logger logger = Logger.getLogger(CommandLineCertificateManager.class);

	/** Mensaje en la consola. */
	private String message;
	
	/** Certificado preferente. */
	private String preferredCertificate = null;
	
	/**
	 * Constructor con mensaje en la consola.
	 * @param message Mensaje.
	 */
	public CommandLineCertificateManager(String message) {
		this.message = message;
	}

	/**
	 * Constructor con mensaje en la consola y certificado preferente.
	 * @param message Mensaje.
	 * @param preferredCertificate Certificado preferente.
	 */
	public CommandLineCertificateManager(String message, String preferredCertificate) {
		this.message = message;
		this.preferredCertificate = preferredCertificate;
	}

	
	/**
	 * Constructor con mensaje en la consola.
	 * @param message Mensaje.
	 * @param ce Evento de tarjeta.
	 */
	public CommandLineCertificateManager(String message, CardEvent ce) {
		super(ce);
		this.message = message;
	}

	/**
	 * Constructor con mensaje en la consola y certificado preferente.
	 * @param message Mensaje.
	 * @param preferredCertificate Certificado preferente.
	 * @param ce Evento de tarjeta.
	 */
	public CommandLineCertificateManager(String message, String preferredCertificate, CardEvent ce) {
		super(ce);
		this.message = message;
		this.preferredCertificate = preferredCertificate;
	}
	
	/**
	 * Preguntar al usuario por el certificado a utilizar.
	 * @return "Alias" del certificado seleccionado.
	 */
	@Override
	public String setCertificateName() {
		try {
			Collection<String> certificateAliasList = PKCS11Manager.getCertificateList();
			// An empty token gives a null alias and no prompt.
			if (certificateAliasList.isEmpty()) {
				return null;
			}

			// A preferred certificate is used without prompting only if it is present on the
			// token; otherwise the user is asked.
			if (preferredCertificate!=null && certificateAliasList.contains(preferredCertificate)) {
				return preferredCertificate;
			}
			
			int cont = 0;  
			int seleccion = 0;
			System.out.println("\n");
			System.out.println(message);  
			System.out.println( Messages.getBundle().getString("commandLineCertificaManager.inputCertificadosDisponibles")); 
			for (String str: certificateAliasList) { 
				// Options are numbered from 1, so a choice of n maps to index n-1.
				System.out.println(++cont + "- " + str); 
			}
			System.out.println(); 
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			// Repetir hasta obtener un número de la lista
			while (seleccion < 1 || seleccion > certificateAliasList.size()) {
				System.out.print(Messages.getBundle().getString("commandLineCertificaManager.inputIntroducirNumeroCertificado"));
				try {
					String linea = stdin.readLine();
					if (linea == null) {
						return null;
					}
					seleccion = Integer.parseInt(linea);
				} catch (NumberFormatException e) {
					seleccion = 0;
				} catch (IOException e) {
					seleccion = 0;
				}
			}
			// This relies on toArray giving the elements in the same order they were printed.
			return (String)certificateAliasList.toArray()[seleccion-1];
		} catch (Exception e) {
			logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
			return null;
		}
	}

	/**
	 * Preguntar al usuario por el PIN del certificado.
	 * @return PIN del certificado.
	 */
	@Override
	public String setPin() {
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String pin = null;
		try {
			// End of input returns null, and a read error re-prompts. An empty line is non-null,
			// so it is accepted as the PIN.
			while (pin==null) {
				try {
					System.out.print(Messages.getBundle().getString("commandLineCertificaManager.inputIntroducirPINCertificado"));
					pin = stdin.readLine();
					if (pin == null) {
						return null;
					}
				} catch (IOException e) {
					pin = null;
				}
			}
			return pin;
		} catch (Exception e) {
			logger.warn( Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
			return null;
		}
	}

}
