/*
 * Trust manager factory provider whose key store init ignores the store and installs an
 * AcceptAllTrustManager, which engineGetTrustManagers returns in a one-element array.
 */
package es.melrelor.security.ssl;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public final class OmieTrustManagerFactory extends TrustManagerFactorySpi
{
	private X509TrustManager trustManager;

	protected final void engineInit( KeyStore keystore )
	{
		trustManager = new AcceptAllTrustManager (null);
	}

	/**
	 * Before engineInit(KeyStore) runs, the array holds a single null.
	 */
	protected final TrustManager[] engineGetTrustManagers()
	{
		return (new TrustManager[] { trustManager });
	}

	/**
	 * Leaves trustManager unchanged.
	 */
	protected final void engineInit( ManagerFactoryParameters managerfactoryparameters )
	{
	}
}
