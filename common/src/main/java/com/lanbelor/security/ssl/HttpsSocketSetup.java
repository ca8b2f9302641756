package com.lanbelor.security.ssl;

import com.lanbelor.security.certificate.CertificateReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds key and trust managers from key store bytes, and installs them as the default of every
 * https connection of the JVM.
 */
public class HttpsSocketSetup
{
	private static final HttpsSocketSetup instance = new HttpsSocketSetup();

	private HttpsSocketSetup()
	{
	}

	public static HttpsSocketSetup getInstance()
	{
		return instance;
	}

	/**
	 * @param keystore a JKS or PKCS#12 key store holding the private key and its certificate
	 */
	public KeyManager[] getPrivateKeyManager(byte[] keystore, char[] password) throws GeneralSecurityException, IOException
	{
		KeyStore ks = new CertificateReader().readUnknownCertificate(keystore, password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		return kmf.getKeyManagers();
	}

	/**
	 * @param truststore a JKS or PKCS#12 key store, or certificates, that are trusted
	 */
	public TrustManager[] getTrustedKeyManager(byte[] truststore, char[] password) throws GeneralSecurityException, IOException
	{
		KeyStore ts = new CertificateReader().readUnknownCertificate(truststore, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		return tmf.getTrustManagers();
	}

	/**
	 * Makes these managers the default of every HttpsURLConnection opened afterwards.
	 */
	public void setupSSL(KeyManager[] keyManagers, TrustManager[] trustManagers) throws GeneralSecurityException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
