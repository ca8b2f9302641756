/*
 * Stand-in for dcm4che 1.x (not served by any registry): listens on a TCP or TLS port and hands
 * each connection, in a thread of its own, to the DcmHandler. On TLS it completes the handshake
 * first, tells the listeners when it fails, and lets the certificate validator refuse the peer.
 */
package org.dcm4che.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.dcm4che.util.HandshakeFailedEvent;
import org.dcm4che.util.HandshakeFailedListener;
import org.dcm4cheri.util.SpiritCertificateValidatorListener;

public class Server implements Runnable {
    private final DcmHandler handler;
    private int port = 104;
    private int maxClients = 50;
    private final AtomicInteger clients = new AtomicInteger();
    private ServerSocketFactory factory = ServerSocketFactory.getDefault();
    private final List<HandshakeFailedListener> handshakeFailedListeners = new CopyOnWriteArrayList<HandshakeFailedListener>();
    private SpiritCertificateValidatorListener certValidator;
    private ServerSocket serverSocket;

    Server(DcmHandler handler) {
        this.handler = handler;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The port listened on; after a start on port 0, the one the system chose. */
    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    /** Connections beyond this many at once are closed at once. */
    public void setMaxClients(int maxClients) {
        this.maxClients = maxClients;
    }

    public void setServerSocketFactory(ServerSocketFactory factory) {
        this.factory = factory;
    }

    public void addHandshakeFailedListener(HandshakeFailedListener listener) {
        handshakeFailedListeners.add(listener);
    }

    public void setSCertValidator(SpiritCertificateValidatorListener validator) {
        certValidator = validator;
    }

    public void start() throws IOException {
        serverSocket = factory.createServerSocket(port);
        Thread t = new Thread(this, "dicom-server:" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                if (clients.incrementAndGet() > maxClients) {
                    clients.decrementAndGet();
                    socket.close();
                    continue;
                }
                Thread t = new Thread(() -> {
                    try {
                        if (socket instanceof SSLSocket && !handshake((SSLSocket) socket)) {
                            return;
                        }
                        handler.handle(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        clients.decrementAndGet();
                    }
                }, "dicom-association");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private boolean handshake(SSLSocket socket) {
        try {
            socket.startHandshake();
            if (certValidator != null) {
                for (Certificate cert : socket.getSession().getPeerCertificates()) {
                    certValidator.isRevoked((X509Certificate) cert, socket);
                }
            }
            return true;
        } catch (Exception e) {
            for (HandshakeFailedListener listener : handshakeFailedListeners) {
                listener.handshakeFailed(new HandshakeFailedEvent(socket, e));
            }
            try {
                socket.close();
            } catch (IOException closing) {
            }
            return false;
        }
    }
}
