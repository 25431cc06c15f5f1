package es.melrelor.security.ssl;

import java.security.Provider;
import java.security.Security;

public final class SslProvider extends Provider
{
	public SslProvider()
	{
		super ("OMIE", 1.1, "Provider OMIE");
		
		try 
		{
			Class.forName("java.lang.instrument.ClassDefinition");
			Security.setProperty("ssl.SocketFactory.provider", DelegatingSocketFactory.class.getName());
		} 
		catch (Exception ex) 
		{
		}
				
		put ("Cipher.RSA/ECB/PKCS1Padding", OmieRsaCipher.class.getName ());
		put ("TrustManagerFactory.SUNX509", OmieTrustManagerFactory.class.getName ());
		put ("KeyManagerFactory.SUNX509", OmieKeyManagerFactory.class.getName ());
	}
}
