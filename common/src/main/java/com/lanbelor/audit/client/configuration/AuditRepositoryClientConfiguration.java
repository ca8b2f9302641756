package com.lanbelor.audit.client.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The audit record repository this client sends to. The settings come from the properties file
 * that the system property audit.repository.configuration names, and reload() reads it again:
 * host, port (514, or 6514 for TLS), protocol (UDP or TLS), usedisruptor, throwexception, and for
 * TLS keystore, keystorepassword, truststore and truststorepassword (the JVM's defaults when
 * absent). Without a host there is no repository to send to.
 */
public class AuditRepositoryClientConfiguration implements ConfigurationInterface {

	public static final String CONFIGURATION_FILE = "audit.repository.configuration";

	private static volatile AuditRepositoryClientConfiguration instance;

	private volatile Properties settings;

	public AuditRepositoryClientConfiguration(Properties settings) {
		this.settings = settings;
	}

	/**
	 * The current settings, with another host and port where they are given (not null, not -1).
	 */
	public AuditRepositoryClientConfiguration(String host, int port) {
		this((Properties) getInstance().settings.clone());
		if (host != null) {
			settings.setProperty("host", host);
		}
		if (port != -1) {
			settings.setProperty("port", String.valueOf(port));
		}
	}

	public static AuditRepositoryClientConfiguration getInstance() {
		if (instance == null) {
			synchronized (AuditRepositoryClientConfiguration.class) {
				if (instance == null) {
					try {
						instance = new AuditRepositoryClientConfiguration(read());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the settings file again.
	 */
	public void reload() throws IOException {
		settings = read();
	}

	private static Properties read() throws IOException {
		Properties p = new Properties();
		String file = System.getProperty(CONFIGURATION_FILE);
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}

	@Override
	public boolean isUseDisruptor() {
		return Boolean.parseBoolean(settings.getProperty("usedisruptor"));
	}

	@Override
	public boolean isIsthrowexception() {
		return Boolean.parseBoolean(settings.getProperty("throwexception"));
	}

	@Override
	public boolean isTcpOverTls() {
		return "TLS".equals(getClientprotocol());
	}

	@Override
	public String getHost() {
		return settings.getProperty("host");
	}

	@Override
	public int getPort() {
		return Integer.parseInt(settings.getProperty("port", isTcpOverTls() ? "6514" : "514"));
	}

	@Override
	public String getClientprotocol() {
		return settings.getProperty("protocol", "UDP").toUpperCase();
	}

	@Override
	public SSLSocketFactory getSocketFactory() throws IOException {
		String keyStore = settings.getProperty("keystore");
		String trustStore = settings.getProperty("truststore");
		if (keyStore == null && trustStore == null) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		try {
			KeyManager[] keys = null;
			TrustManager[] trusted = null;
			if (keyStore != null) {
				char[] password = settings.getProperty("keystorepassword", "").toCharArray();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(KeyStore.getInstance(new File(keyStore), password), password);
				keys = kmf.getKeyManagers();
			}
			if (trustStore != null) {
				char[] password = settings.getProperty("truststorepassword", "").toCharArray();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(KeyStore.getInstance(new File(trustStore), password));
				trusted = tmf.getTrustManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys, trusted, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
