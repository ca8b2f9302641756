/*
 * Runs a TLS server and a TLS client against key and trust stores loaded from JKS files on disk,
 * using the ServerSSLSocket and ClientSSLSocket wrappers. The server test builds a listening
 * socket on port 8443 and blocks in accept for one connection. It then attaches a handshake
 * listener, asks the wrapper to verify the peer from the session, and prints the first line the
 * peer sends. The client test starts ServerSSLSocketTestThread on its own thread, connects to the
 * same port with one cipher suite, and writes a single request line. Both tests need the store
 * files to exist and the port to be free.
 */
package com.lanbelor.security.junit;

import com.lanbelor.junit.TestTools;
import com.lanbelor.security.ssl.ClientSSLSocket;
import com.lanbelor.security.ssl.ServerSSLSocket;
import com.lanbelor.security.ssl.VerboseHandshakeListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.CertificateEncodingException;

import org.apache.log4j.BasicConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerSSLSocketTest extends TestTools {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Sets up log4j with a console appender on the root logger once for the whole class, so
        // log output from the SSL wrappers is printed.
        BasicConfigurator.configure();
    }

    @Before
    public void setUp() throws Exception {

    }

    @Test
    public void scrapbook() throws Exception {
        // addProvider appends Bouncy Castle at the lowest priority and does nothing if a provider
        // with that name is already installed, so repeated runs in one JVM don't add copies.
        Security.addProvider(new BouncyCastleProvider());
        KeyStore clientKeyStore = KeyStore.getInstance ("JKS");
        try (InputStream ksIn = new FileInputStream (new File ("//opt/certificates/keystore_EU2014.jks"))) {
            clientKeyStore.load (ksIn,
                    "changeit".toCharArray ());
        }
        KeyStore clientTrustStore = KeyStore.getInstance ("JKS");
        try (InputStream tsIn = new FileInputStream (new File ("/opt/certificates/truststore_EU2014.jks"))) {
            clientTrustStore.load (tsIn,
                    "changeit".toCharArray ());
        }
        ServerSSLSocket server = new ServerSSLSocket ();
        // setProtocols runs before init. The single suite, both stores and port 8443 are all
        // handed to init in one call.
        String[] suites = {"TLS_RSA_WITH_AES_128_CBC_SHA256"};
        SSLServerSocket sslserversocket = null;
        try {
            server.setProtocols (new String[]{"TLSv1.2"});
            sslserversocket = server.init (8443,
                    suites,
                    clientKeyStore,
                    "changeit",
                    clientTrustStore,
                    null, false);
        } catch (Exception e) {
            e.printStackTrace ();
            System.err.println ("Unable to initialize the socket");
            // Rethrowing after logging ends the test here, because the accept below needs a
            // listening socket.
            throw e;
        }
        SSLSocket sslsocket = null;
        try {
            // Blocks until a client connects to port 8443; nothing in this method supplies that
            // client.
            sslsocket = (SSLSocket) sslserversocket.accept ();
        } catch (Exception e) {
            e.printStackTrace ();
            System.err.println ("Unable to accept on the socket");
            throw e;
        }
        HandshakeCompletedListener hcl = new VerboseHandshakeListener ();
        // The listener is added before getSession because getSession starts the handshake if it
        // has not happened yet, and a listener added afterwards would miss the completion event.
        sslsocket.addHandshakeCompletedListener (hcl);
        SSLSession session = sslsocket.getSession ();
        try {
            // Unlike the init and accept failures, a failed verification is only logged, and the
            // test goes on to read from the connection.
            server.verifyPeer (session);
        } catch (Exception e) {
            e.printStackTrace ();
            System.err.println ("Unable to verify the peer");
        }
        InputStream in = null;
        try {
            in = sslsocket.getInputStream ();
        } catch (IOException e) {
            e.printStackTrace ();
            System.err.println ("Unable to get the stream");
        }
        try {
            BufferedReader bf = new BufferedReader (new InputStreamReader (in));
            // readLine blocks until the peer sends a line terminator or closes the stream, and
            // returns null if the stream ends first.
            System.err.println ("READ FROM THE SSL SOCKET: " + bf.readLine ());
        } catch (IOException e) {
            e.printStackTrace ();
            System.err.println ("Unable to read from the input stream");
        }
        // Closes the accepted connection first, then the listening socket.
        sslsocket.close ();
        sslserversocket.close ();
    }

    @Test
    public void testConnectionLocalhost() throws
            NoSuchAlgorithmException, CertificateException,
            IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException, InvalidKeyException,
            InvalidAlgorithmParameterException, CertPathValidatorException, CertificateEncodingException,
            NoSuchProviderException, SignatureException, CRLException {
        KeyStore clientKeyStore = KeyStore.getInstance ("JKS");
        try (InputStream ksIn = new FileInputStream (new File ("/Users/user/Desktop/ks-xtdcehsdev4.jks"))) {
            clientKeyStore.load (ksIn,
                    "changeit".toCharArray ());
        }
        KeyStore clientTrustStore = KeyStore.getInstance ("JKS");
        try (InputStream tsIn = new FileInputStream (new File ("/Users/user/Desktop/truststore.jks"))) {
            clientTrustStore.load (tsIn,
                    "changeit".toCharArray ());
        }
        // The helper thread receives the same key and trust stores as the client, so one store
        // pair serves both ends of the connection.
        ServerSSLSocketTestThread t = new ServerSSLSocketTestThread (clientKeyStore,
                clientTrustStore, "changeit", "changeit");
        Thread th = new Thread (t);
        th.start ();
        ClientSSLSocket client = new ClientSSLSocket ();
        // The client offers the SHA-1 variant of the AES-128 suite, not the SHA-256 suite used by
        // scrapbook.
        String[] suites = {"TLS_RSA_WITH_AES_128_CBC_SHA"};
        SSLSocket sslclientsocket = null;
        try {
            sslclientsocket = (SSLSocket) client.init (8443, "localhost",
                    suites,
                    clientKeyStore,
                    "changeit",
                    clientTrustStore);
        } catch (SSLPeerUnverifiedException e) {
            // An unauthenticated peer is reported with its message and rethrown, which fails the
            // test.
            System.err.println ("The peer is not authenticable: " + e.getMessage ());
            throw e;
        }
        OutputStream os = sslclientsocket.getOutputStream ();
        // getBytes uses the platform default charset; for this ASCII-only line the bytes are the
        // same under any ASCII-compatible charset.
        os.write (("GET /\n").getBytes ());
        // flush pushes the request onto the TLS connection; the socket is left open.
        os.flush ();
    }
}
