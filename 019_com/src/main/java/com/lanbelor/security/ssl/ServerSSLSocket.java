package com.lanbelor.security.ssl;

import com.lanbelor.security.certificate.ocsp.OCSPClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateEncodingException;

import org.apache.log4j.Logger;

/**
 * Creates an SSLServerSocket using the provided key store and trust store.
 */
@SuppressWarnings("ALL")
public class ServerSSLSocket {
	private int port;
	private String keyStorePassword;
	private KeyStore keyStore;
	private KeyStore trustStore;
	private SSLContext sslcontext;
	private Logger l = Logger.getLogger(ServerSSLSocket.class);
	private String protocol;
	private X509CRL crl;

	/**
	 * Servers SSL Socket. Used to create a server socket to listen to incoming clients.
	 */
	public ServerSSLSocket() {
		l.debug("Initializing the server SSL Socket");
	}

	/**
	 * Creates instances of the <code>KeyManager</code> based 
	 * on the content of the specified <code>KeyStore</code>.
	 * The <code>KeyStore</code> is used by the <code>KeyManager</code> instances 
	 * to extract the server's private key and public certificate chain required 
	 * for the authentication of the server to the client during TLS handshake. 
	 *
	 * @param keystore keystore containing the server's private key and certificate.
	 * @param password password to unlock the private key.
	 *
	 * @return <code>KeyManager</code> instances based on the content of the keystore.
	 *
	 * @throws KeyStoreException in case of an error creating <code>KeyManager</code> instances.
	 */
	private static javax.net.ssl.KeyManager[] createKeyManagers(
			final KeyStore keystore, 
			final String password)
					throws KeyStoreException, 
					NoSuchAlgorithmException, 
					UnrecoverableKeyException {

		if (keystore == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(
				KeyManagerFactory.getDefaultAlgorithm());
		kmfactory.init(keystore, password != null ? password.toCharArray() : null);
		return kmfactory.getKeyManagers();
	}

	/**
	 * Creates instances of the <code>TrustManager</code> based 
	 * on the content of the specified <code>KeyStore</code>.
	 * The <code>KeyStore</code> is used by the <code>TrustManager</code> instances
	 * to extract public certificate of the client as well as certificates of
	 * trusted CAs required for the authentication of the client to the server during 
	 * TLS handshake.
	 *
	 * @param keystore keystore containing the server's trusted roots.
	 *
	 * @return <code>TrustManager</code> instances based on the content of the keystore.
	 *
	 * @throws KeyStoreException in case of an error creating <code>TrustManager</code> instances.
	 */
	private TrustManager[] createTrustManagers(final KeyStore keystore)
			throws KeyStoreException, 
			NoSuchAlgorithmException, 
			CertificateException, 
			NoSuchProviderException {

		if (keystore == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		tmfactory.init(keystore);
		TrustManager[] trustmanagers = tmfactory.getTrustManagers();
		for (int i = 0; i < trustmanagers.length; i++) {
			if (trustmanagers[i] instanceof X509TrustManager) {
				trustmanagers[i] = new AuthSSLX509TrustManager(
						(X509TrustManager)trustmanagers[i], this.crl);
			}
		}
		return trustmanagers;
	}

	/**
	 * Create the {@link SSLContext} for the Server using keyManagers and trustmanagers.
	 * @return The SSL Context to create SSLServerSockets and SSLSockets.
	 */
	private SSLContext createSSLContext() {
		try {

			l.debug("Initializing the SSL Context, with trustmanagers and key managers");
			KeyManager[] keymanagers = null;
			TrustManager[] trustmanagers = null;
			java.util.Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				java.security.cert.Certificate certs[] = keyStore.getCertificateChain(alias);
				if (certs != null) {
					for (int c = 0; c < certs.length; c++) {
						if (certs[c] instanceof java.security.cert.X509Certificate) {
							java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)certs[c];
							l.debug("Client certificate chain in keystore " + (c+1) + ":");
							l.debug("  Subject DN: " + cert.getSubjectDN());
							l.debug("  Signature Algorithm: " + cert.getSigAlgName());
							l.debug("  Valid from: " + cert.getNotBefore() );
							l.debug("  Valid until: " + cert.getNotAfter());
							l.debug("  Issuer: " + cert.getIssuerDN());
						}
					}
				} else {
					l.debug("No certificate found!!!");
				}
			}
			keymanagers = createKeyManagers(keyStore, keyStorePassword);

			java.util.Enumeration<String> truststorealiases = trustStore.aliases();
			l.debug("TrustStore certificates:");
			while (truststorealiases.hasMoreElements()) {
				String alias = truststorealiases.nextElement();
				Certificate trustedcert = trustStore.getCertificate(alias);
				if (trustedcert != null && trustedcert instanceof java.security.cert.X509Certificate) {
					java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) trustedcert;
					l.debug("  Subject DN: " + cert.getSubjectDN());
					l.debug("  Signature Algorithm: " + cert.getSigAlgName());
					l.debug("  Valid from: " + cert.getNotBefore() );
					l.debug("  Valid until: " + cert.getNotAfter());
					l.debug("  Issuer: " + cert.getIssuerDN());
				}
			}
			trustmanagers = createTrustManagers(trustStore);


			// Fall back to the platform default TLS protocols when no protocol has been set.
			String protocol = this.protocol;
			if (protocol == null) {
				l.debug(" No protocol set for this object.");
				l.debug(" use default: TLS");

				protocol = "TLS";
			}
			SSLContext sslcontext = SSLContext.getInstance(protocol);

			sslcontext.init(keymanagers, trustmanagers, null);
			return sslcontext;

		} catch (NoSuchAlgorithmException e) {
			l.error(e.getMessage(), e);
			throw new RuntimeException("Unsupported algorithm exception: " + e.getMessage());
		} catch (KeyStoreException e) {
			l.error(e.getMessage(), e);
			throw new RuntimeException("Keystore exception: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			l.error(e.getMessage(), e);
			throw new RuntimeException("Key management exception: " + e.getMessage());
		}
	}

	/**
	 * Get the SSLContext, created on first use.
	 * @return The SSLContext
	 */
	public SSLContext getSSLContext() {
		if (this.sslcontext == null) {
			this.sslcontext = createSSLContext();
		}
		return this.sslcontext;
	}

	/**
	 * Sets the protocol to use; only the first entry is taken.
	 * @param protocols the list of protocols 
	 */
	public void setProtocols(String protocols[]) {
		this.protocol = protocols[0];
	}


	/**
	 * Creates a server socket and listen on this.
	 * @param port The port to listen
	 * @param suites The list of allowed ciphers
	 * @param keyStore the Keystore to use
	 * @param keyStorePassword the KeyStore Password
	 * @param trustStore the TrustStore
	 * @return The listening ServerSocket
	 * @throws IOException         Exception on listening
	 * @throws KeyStoreException   Exception on keystore
	 * @throws NoSuchAlgorithmException    Exception on ciphersuites
	 * @throws UnrecoverableKeyException   Exception reading the certificate
	 * @throws KeyManagementException      Exception on key management
	 */
	public SSLServerSocket init(int port, String suites[], KeyStore keyStore, 
            String keyStorePassword, KeyStore trustStore) 
			throws IOException, KeyStoreException, NoSuchAlgorithmException, 
			UnrecoverableKeyException, KeyManagementException {
		return init(port, suites, keyStore, keyStorePassword, trustStore, null, false);
	}

	/**
	 * Creates a server socket and listen on this.
	 * @param port The port to listen
	 * @param suites The list of allowed ciphers
	 * @param keyStore the Keystore to use
	 * @param keyStorePassword the KeyStore Password
	 * @param trustStore the TrustStore
	 * @param clientAuth If needed to check the client credentials
	 * @return The listening ServerSocket
	 * @throws IOException         Exception on listening
	 * @throws KeyStoreException   Exception on keystore
	 * @throws NoSuchAlgorithmException    Exception on ciphersuites
	 * @throws UnrecoverableKeyException   Exception reading the certificate
	 * @throws KeyManagementException      Exception on key management
	 */
	public SSLServerSocket init(int port, String suites[], KeyStore keyStore, 
            String keyStorePassword, KeyStore trustStore, 
			boolean clientAuth) 
					throws IOException, KeyStoreException, NoSuchAlgorithmException, 
					UnrecoverableKeyException, KeyManagementException {
		return init(port, suites, keyStore, keyStorePassword, trustStore, null, clientAuth);
	}

	/**
	 * Creates a server socket and listen on this.
	 * @param port The port to listen
	 * @param suites The list of allowed ciphers
	 * @param keyStore the Keystore to use
	 * @param keyStorePassword the KeyStore Password
	 * @param trustStore the TrustStore
	 * @param crl X509CRL pass through to {@link #init(int, String[], KeyStore, String, KeyStore, X509CRL, String, boolean)}
	 * @param clientAuth If needed to check the client credentials
	 * @return The listening ServerSocket
	 * @throws IOException         Exception on listening
	 * @throws KeyStoreException   Exception on keystore
	 * @throws NoSuchAlgorithmException    Exception on ciphersuites
	 * @throws UnrecoverableKeyException   Exception reading the certificate
	 * @throws KeyManagementException      Exception on key management
	 */
	public SSLServerSocket init(int port, String suites[], KeyStore keyStore, 
            String keyStorePassword, KeyStore trustStore, X509CRL crl,
			boolean clientAuth) 
					throws IOException, KeyStoreException, NoSuchAlgorithmException, 
					UnrecoverableKeyException, KeyManagementException {
		return init(port, suites, keyStore, keyStorePassword, trustStore, crl, null, clientAuth);
	}

	/**
	 * Creates a server socket and listen on this.
	 * @param port The port to listen
	 * @param suites The list of allowed ciphers
	 * @param keyStore the Keystore to use
	 * @param keyStorePassword the KeyStore Password
	 * @param trustStore the TrustStore
	 * @param crl X509CRL pass through to {@link #init(int, String[], KeyStore, String, KeyStore, X509CRL, String, boolean)}
	 * @param bindAddress bind socket to a specific host/ip address independent from local host name
	 * @return The listening ServerSocket
	 * @throws IOException         Exception on listening
	 * @throws KeyStoreException   Exception on keystore
	 * @throws NoSuchAlgorithmException    Exception on ciphersuites
	 * @throws UnrecoverableKeyException   Exception reading the certificate
	 * @throws KeyManagementException      Exception on key management
	 */
	public SSLServerSocket init(int port, String suites[], KeyStore keyStore, 
            String keyStorePassword, KeyStore trustStore, X509CRL crl,
			String bindAddress) 
					throws IOException, KeyStoreException, NoSuchAlgorithmException, 
					UnrecoverableKeyException, KeyManagementException {
		return init(port, suites, keyStore, keyStorePassword, trustStore, crl, bindAddress, false);
	}

	/**
	 * Creates a server socket and listen on this.
	 * @param port The port to listen
	 * @param suites The list of allowed ciphers
	 * @param keyStore the Keystore to use
	 * @param keyStorePassword the KeyStore Password
	 * @param trustStore the TrustStore
	 * @param clientAuth If needed to check the client credentials
	 * @param crl The certificate revocation list, kept by this object.
	 * @param bindAddress bind socket to a specific host/ip address independent from local host name
	 * @return The listening ServerSocket
	 * @throws IOException         Exception on listening
	 * @throws KeyStoreException   Exception on keystore
	 * @throws NoSuchAlgorithmException    Exception on ciphersuites
	 * @throws UnrecoverableKeyException   Exception reading the certificate
	 * @throws KeyManagementException      Exception on key management
	 */
	public SSLServerSocket init(int port, String suites[], KeyStore keyStore, 
            String keyStorePassword, KeyStore trustStore, X509CRL crl,
			String bindAddress, boolean clientAuth) 
					throws IOException, KeyStoreException, NoSuchAlgorithmException, 
					UnrecoverableKeyException, KeyManagementException {

		l.debug("In initialization");

		this.port = port;
		l.debug("ServerSSLSocket starting on port " + this.port);

		if (keyStore == null) {
			throw new IllegalStateException("The keystore must not be null");
		}
		if (trustStore == null) {
			throw new java.lang.IllegalStateException("The truststore must not be null");
		}
		this.keyStorePassword = keyStorePassword;
		this.keyStore = keyStore;
		this.trustStore = trustStore;
		this.crl = crl;
		this.sslcontext = null;
		SSLServerSocketFactory ssf = getSSLContext().getServerSocketFactory();
		SSLServerSocket serverSocket = null;

		if (bindAddress != null) {
			l.info("create socket and bind to address :" + bindAddress);
			serverSocket = (SSLServerSocket) ssf.createServerSocket(port, 200, 
					InetAddress.getByAddress(InetAddress.getLocalHost().getHostName(), 
							InetAddress.getByName(bindAddress).getAddress()));
		} else {
			l.info("create socket and bind to all addresses for host :" + InetAddress.getLocalHost().getHostName());
			serverSocket = (SSLServerSocket) ssf.createServerSocket(port);
		}

		try {
		serverSocket.setEnabledCipherSuites(suites);

		// When true, the client must present a certificate during the handshake.
		serverSocket.setNeedClientAuth(clientAuth);  

		l.debug("Need client authentication? " + serverSocket.getNeedClientAuth());
		Arrays.stream(serverSocket.getEnabledCipherSuites())
                .forEach(x -> l.debug("Socket's enabled ciphersuite is: " + x));
		this.crl = crl;

		if (this.protocol != null) {
			serverSocket.setEnabledProtocols(new String[]{this.protocol});
			
		}
                Arrays.stream(serverSocket.getEnabledProtocols())
                        .forEach(x -> l.debug("Socket's enabled protocols: " + x));
		} catch (RuntimeException e) {
			serverSocket.close();
			throw e;
		}
                        
                        
		return serverSocket;
	}

	/**
	 * Verify the peer of the given {@link SSLSession} - Checks the peer name and certificate and optionally
	 * check the OCSP revocation status of the peer.
	 * @param sslsession The created {@link SSLSession} to validate
	 * @throws KeyStoreException Throws exception while InitializeCert
	 * @throws CertificateException Throws exception while InitializeCert OR exception on trustmanager
	 * @throws InvalidAlgorithmParameterException  Exception of Integrity
	 * @throws NoSuchAlgorithmException Exception on Algorithm
	 * @throws CertPathValidatorException   Exception on certificate validation
	 * @throws CertificateEncodingException Exception during read of certificate
	 * @throws InvalidKeyException          Exception during read of certificate
	 * @throws NoSuchProviderException      Exception during read of certificate
	 * @throws SignatureException           Exception during read of certificate
	 * @throws CRLException   Exception during revocation check of certificate
	 * @throws java.io.IOException  Exception during read of certificate
	 */
	public void verifyPeer(SSLSession sslsession) throws KeyStoreException,           CertificateException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			CertPathValidatorException,         CertificateEncodingException,
			InvalidKeyException,                NoSuchProviderException,
			SignatureException,                 CRLException,
			java.io.IOException {
		String hostname = sslsession != null ? sslsession.getPeerHost() : null;
		if (hostname != null && sslsession != null) {
			l.debug("Remote host is: " + hostname);
			try {
				SpiritHostnameVerifier shv = new SpiritHostnameVerifier(null);
				if (!shv.verify(hostname, sslsession)) {
					l.error("Unable to verify the remote host");
					throw new SSLPeerUnverifiedException("Unable to verify the remote host " + hostname);
				}
			} catch (Throwable e) {
				String back = System.getProperty("spirit.hostnameVerification.forceCheck");
				if(back == null || Boolean.valueOf(back).booleanValue()) {
					String error = "Hostname Verification Failed for host " + hostname;
					l.error(error, e);
					throw new IllegalStateException(error, e);
				}else {
					l.error("Exception during the remote host verification" + e.getMessage(), e);
				
					l.warn("Exception NOT THROWN, -Dspirit.hostnameVerification.forceCheck set to false");
				}
			}
			
			//OCSP Check of the certificate
			String back = System.getProperty("spirit.ocsp.forceCheck");
			if(back != null && false != Boolean.valueOf(back).booleanValue()) {
				OCSPClient client = OCSPClient.getInstance();
				Certificate[] chain = sslsession.getPeerCertificates();
				java.security.cert.X509Certificate peer = (java.security.cert.X509Certificate) chain[0];
				// the singleton holds the certificates of one check at a time
				synchronized (client) {
				client.setCertificateToCheck(peer);
				try {
					if (chain.length > 1) {
						client.setIssuer((java.security.cert.X509Certificate) chain[1]);
					} else {
						// a chain of the leaf alone: its issuer is a certificate of the trust store
						java.util.List<java.security.cert.X509Certificate> trusted = new java.util.ArrayList<java.security.cert.X509Certificate>();
						for (String alias : java.util.Collections.list(trustStore.aliases())) {
							if (trustStore.getCertificate(alias) instanceof java.security.cert.X509Certificate) {
								trusted.add((java.security.cert.X509Certificate) trustStore.getCertificate(alias));
							}
						}
						client.setIssuer(client.getIssuer(trusted.toArray(new java.security.cert.X509Certificate[trusted.size()]), peer));
					}
	                    if (!client.checkValidity()) {
                        throw new RuntimeException("Server certificate is invalid");
                   }
                } catch (Exception e) {
                    throw new RuntimeException(e);
               }
				}
			} else {
				l.debug("No OCSP performed");			
			}
		} else {
			throw new UnknownHostException("Unable to establish an SSL session. Have you imported the certificate?");
		}
	}
}
