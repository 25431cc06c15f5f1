/*
 * X509TrustManager whose check methods return without throwing for any chain and auth type, and
 * whose constructor ignores the key store it is given.
 */
package es.melrelor.security.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class AcceptAllTrustManager implements X509TrustManager
{
	public AcceptAllTrustManager (KeyStore keyStore)
	{
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return (null);
	}

	public final void checkClientTrusted( X509Certificate[] X509certificates, String s )
	{
	}

	public final void checkServerTrusted( X509Certificate[] X509certificates, String s )
	{
	}
}
