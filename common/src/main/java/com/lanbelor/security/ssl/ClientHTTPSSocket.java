package com.lanbelor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Named https set-ups, each with its own keys, trust, CRL, cipher suites and protocol, apart from
 * the JVM's defaults: a URL made by a handler's Connect opens its connections with that set-up.
 */
public class ClientHTTPSSocket
{
	private static final Map<String, SSLHandler> handlers = new ConcurrentHashMap<String, SSLHandler>();

	/**
	 * @param crl peers whose certificate it lists are refused; may be null
	 * @param cipherSuites comma-separated; null or empty for the defaults
	 * @param protocol e.g. "TLSv1.2"
	 */
	public static void initSSLHandler(String name, KeyManager[] keyManagers, TrustManager[] trustManagers, X509CRL crl, String cipherSuites, String protocol) throws GeneralSecurityException
	{
		TrustManager[] trust = trustManagers == null ? null : trustManagers.clone();
		for (int i = 0; trust != null && i < trust.length; i++) {
			if (trust[i] instanceof X509TrustManager) trust[i] = new AuthSSLX509TrustManager((X509TrustManager) trust[i], crl);
		}
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(keyManagers, trust, null);
		String[] suites = cipherSuites == null || cipherSuites.trim().isEmpty() ? null : cipherSuites.trim().split("\\s*,\\s*");
		handlers.put(name, new SSLHandler(new RestrictedSocketFactory(context.getSocketFactory(), suites, new String[] { protocol })));
	}

	/**
	 * @return the set-up of that name, or null when none was initialised
	 */
	public static SSLHandler getSSLHandler(String name)
	{
		return handlers.get(name);
	}

	/**
	 * Opens https connections with one set-up.
	 */
	public static class SSLHandler extends URLStreamHandler
	{
		private final SSLSocketFactory factory;

		SSLHandler(SSLSocketFactory factory)
		{
			this.factory = factory;
		}

		/**
		 * @return the URL, whose connections use this set-up
		 */
		public URL Connect(String url) throws MalformedURLException
		{
			return new URL(null, url, this);
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException
		{
			HttpsURLConnection connection = (HttpsURLConnection) new URL(u.toExternalForm()).openConnection();
			connection.setSSLSocketFactory(factory);
			return connection;
		}

		@Override
		protected int getDefaultPort()
		{
			return 443;
		}
	}

	/** Sets the enabled cipher suites and protocols on every socket it creates. */
	private static class RestrictedSocketFactory extends SSLSocketFactory
	{
		private final SSLSocketFactory delegate;
		private final String[] suites;
		private final String[] protocols;

		RestrictedSocketFactory(SSLSocketFactory delegate, String[] suites, String[] protocols)
		{
			this.delegate = delegate;
			this.suites = suites;
			this.protocols = protocols;
		}

		private Socket restrict(Socket socket)
		{
			if (suites != null) ((SSLSocket) socket).setEnabledCipherSuites(suites);
			((SSLSocket) socket).setEnabledProtocols(protocols);
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			return suites != null ? suites : delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
		{
			return restrict(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			return restrict(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return restrict(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return restrict(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return restrict(delegate.createSocket(address, port, localAddress, localPort));
		}
	}
}
