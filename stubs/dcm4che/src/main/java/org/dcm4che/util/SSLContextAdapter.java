/*
 * Stand-in for dcm4che 1.x (not served by any registry): a TLS context from a key store and a
 * trust store, giving server and client socket factories restricted to cipher suites, and
 * telling its listeners when a handshake on a client socket fails.
 */
package org.dcm4che.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextAdapter {
    private KeyStore key;
    private char[] keyPassword;
    private KeyStore trust;
    private final List<HandshakeFailedListener> listeners = new CopyOnWriteArrayList<HandshakeFailedListener>();

    public static SSLContextAdapter getInstance() {
        return new SSLContextAdapter();
    }

    public KeyStore loadKeyStore(String file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(file.endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        return ks;
    }

    public void setKey(KeyStore key, char[] password) {
        this.key = key;
        this.keyPassword = password;
    }

    public void setTrust(KeyStore trust) {
        this.trust = trust;
    }

    public void addHandshakeFailedListener(HandshakeFailedListener listener) {
        listeners.add(listener);
    }

    private SSLContext context() throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, keyPassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(key == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public ServerSocketFactory getServerSocketFactory(final String[] cipherSuites) throws GeneralSecurityException {
        final javax.net.ssl.SSLServerSocketFactory f = context().getServerSocketFactory();
        return new ServerSocketFactory() {
            private java.net.ServerSocket init(java.net.ServerSocket s) {
                if (cipherSuites != null)
                    ((SSLServerSocket) s).setEnabledCipherSuites(cipherSuites);
                ((SSLServerSocket) s).setNeedClientAuth(trust != null);
                return s;
            }

            public java.net.ServerSocket createServerSocket() throws IOException {
                return init(f.createServerSocket());
            }

            public java.net.ServerSocket createServerSocket(int port) throws IOException {
                return init(f.createServerSocket(port));
            }

            public java.net.ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return init(f.createServerSocket(port, backlog));
            }

            public java.net.ServerSocket createServerSocket(int port, int backlog, java.net.InetAddress addr) throws IOException {
                return init(f.createServerSocket(port, backlog, addr));
            }
        };
    }

    /**
     * @return a client socket connected to the host and port, its handshake done
     */
    public Socket createSocket(String host, int port, String[] cipherSuites) throws IOException, GeneralSecurityException {
        SSLSocket s = (SSLSocket) context().getSocketFactory().createSocket(host, port);
        if (cipherSuites != null)
            s.setEnabledCipherSuites(cipherSuites);
        try {
            s.startHandshake();
        } catch (IOException e) {
            for (HandshakeFailedListener l : listeners)
                l.handshakeFailed(new HandshakeFailedEvent(s, e));
            s.close();
            throw e;
        }
        return s;
    }
}
