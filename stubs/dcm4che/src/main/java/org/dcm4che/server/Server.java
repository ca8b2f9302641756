/*
 * Stand-in for dcm4che 1.x (not served by any registry): listens on a TCP port and hands each
 * connection, in a thread of its own, to the DcmHandler.
 */
package org.dcm4che.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {
    private final DcmHandler handler;
    private int port = 104;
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

    public void start() throws IOException {
        serverSocket = new ServerSocket(port);
        Thread t = new Thread(this, "dicom-server:" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> {
                    try {
                        handler.handle(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }, "dicom-association");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }
}
