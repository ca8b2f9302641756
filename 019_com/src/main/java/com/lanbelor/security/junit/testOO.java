/*
 * Builds a small certificate hierarchy in memory and then runs a one-connection TLS server with
 * it. A self-signed CA signs two host certificates from CSRs; each host has its own RSA key pair
 * and serial number, and every certificate is valid from now until 50 minutes later. Host1 gets a
 * key store with its own key and certificate, plus a trust store holding host2's certificate.
 * Host2 gets the mirror image, which is also written to files under /tmp. The server runs with
 * host1's stores, waits for one connection, verifies the peer, prints the first line it reads and
 * closes both sockets in a finally block.
 */
package com.lanbelor.security.junit;

import com.lanbelor.security.certificate.CertificateSigningRequest;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.ssl.ServerSSLSocket;
import com.lanbelor.security.ssl.VerboseHandshakeListener;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.joda.time.DateTime;
import org.junit.Test;

public class testOO {

    @Test
    public void testWithoutKey() throws Exception {
        X509CertificateCreator creator = new X509CertificateCreator();

        KeyPair kpCa = X509CertificateCreator.generateRSAKeyPair (1024);
        // Validity runs from the current time to 50 minutes later, so anything using these
        // certificates must do so within that window.
        X509Certificate ca = creator.generateSelfSignedCA ("CN=Ca", new DateTime ().toDate (), new DateTime ().plusMinutes (50).toDate (), kpCa, null, null, "md5WithRSAEncryption");
        KeyPair kpCert1 = X509CertificateCreator.generateRSAKeyPair (1024);
        PKCS10CertificationRequest req1 = CertificateSigningRequest.generateRequest (kpCert1, "CN=host1", "SAN");
        // signCSR signs with the CA certificate and the CA private key. Host1 gets serial 50 and
        // host2 gets serial 51, so the serials stay distinct under one issuer.
        X509Certificate host1 = X509CertificateCreator.signCSR (ca, kpCa.getPrivate (), req1, new DateTime ().toDate (), new DateTime ().plusMinutes (50).toDate (), 50L, false);

        KeyPair kpCert2 = X509CertificateCreator.generateRSAKeyPair (1024);
        PKCS10CertificationRequest req2 = CertificateSigningRequest.generateRequest (kpCert2, "CN=host2", "SAN");
        X509Certificate host2 = X509CertificateCreator.signCSR (ca, kpCa.getPrivate (), req2, new DateTime ().toDate (), new DateTime ().plusMinutes (50).toDate (), 51L, false);

        //Create the keystores where the client is going to search for the key to authenticate and the truststore to trust others
        KeyStore ksHost1 = KeyStore.getInstance ("JKS");
        // A KeyStore must be loaded before any entry is set; load with a null stream creates an
        // empty store instead of reading one.
        ksHost1.load (null, null);
        // The chain holds only the leaf certificate, not the CA, and the private key is protected
        // with the same password as the stores.
        ksHost1.setKeyEntry ("host1", kpCert1.getPrivate (), "changeit".toCharArray (), new X509Certificate[]{host1});
        KeyStore tsHost1 = KeyStore.getInstance ("JKS");
        tsHost1.load (null, null);
        // Host1's trust store holds host2's leaf certificate directly rather than the CA, so trust
        // is tied to that one peer certificate.
        tsHost1.setCertificateEntry ("host2", host2);
        //Create the keystores where the client is going to search for the key to authenticate and the truststore to trust others
        KeyStore ksHost2 = KeyStore.getInstance ("JKS");
        ksHost2.load(null, null);
        // The store is written once while empty and again after the key entry is added. The second
        // write overwrites the same file, so only the version with the entry remains.
        storeKeyStore(ksHost2, "/tmp/testks.jks");
        ksHost2.setKeyEntry ("host2", kpCert2.getPrivate (), "changeit".toCharArray (), new X509Certificate[]{host2});
        storeKeyStore(ksHost2, "/tmp/testks.jks");


        KeyStore tsHost2 = KeyStore.getInstance ("JKS");
        tsHost2.load(null, null);
        storeKeyStore(tsHost2, "/tmp/testts.jks");
        // Mirrors host1's trust store: host2 trusts host1's leaf certificate, and the file is
        // again overwritten once the entry exists.
        tsHost2.setCertificateEntry ("host1", host1);
        storeKeyStore(tsHost2, "/tmp/testts.jks");

        ServerSSLSocket server = new ServerSSLSocket();
        String[] suites = {"TLS_RSA_WITH_AES_128_CBC_SHA"};
        SSLServerSocket sslserversocket = null;
        SSLSocket sslsocket = null;
        try {
            try {
                // Host1's stores configure the server on port 8443; the accept below then blocks
                // until some client connects.
                sslserversocket = server.init(8443,
                        suites,
                        ksHost1,
                        "changeit",
                        tsHost1,
                        null, false);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Unable to initialize the socket");
                throw e;
            }
            try {
                sslsocket = (SSLSocket) sslserversocket.accept();
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Unable to accept on the socket");
                throw e;
            }
            HandshakeCompletedListener hcl = new VerboseHandshakeListener();
            sslsocket.addHandshakeCompletedListener(hcl);
            // getSession starts the handshake if it has not run yet, which is why the listener is
            // attached just before this call.
            SSLSession session = sslsocket.getSession();
            try {
                server.verifyPeer(session);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Unable to verify the peer");
                // Unlike scrapbook in ServerSSLSocketTest, a failed verification is rethrown here
                // and fails the test.
                throw e;
            }
            InputStream in = null;
            try {
                in = sslsocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("Unable to get the stream");
                throw e;
            }
            try {
                BufferedReader bf = new BufferedReader(new InputStreamReader(in));
                System.err.println("READ FROM THE SSL SOCKET: " + bf.readLine());
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure is only logged, and the finally block still closes both sockets.
                System.err.println("Unable to read from the input stream");
            }
        } finally {
            // The null checks cover failures that happen before a socket was created, when the
            // variable still holds null.
            if (sslsocket != null) {
                sslsocket.close();
            }
            if (sslserversocket != null) {
                sslserversocket.close();
            }
        }


    }

    /**
     * Writes the store to the given path, protected by the fixed store password; the stream is
     * closed in finally even if store throws.
     */
    private static void storeKeyStore(KeyStore ks, String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        try {
            ks.store(out, "changeit".toCharArray());
        } finally {
            out.close();
        }
    }

}
