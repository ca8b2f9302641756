/*
 * Stand-in for dcm4che 1.x (not served by any registry): a failed TLS handshake: the socket and
 * the reason.
 */
package org.dcm4che.util;

import java.net.Socket;
import java.util.EventObject;

public class HandshakeFailedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Exception exception;

    public HandshakeFailedEvent(Socket socket, Exception exception) {
        super(socket);
        this.exception = exception;
    }

    public Socket getSocket() {
        return (Socket) getSource();
    }

    public Exception getException() {
        return exception;
    }
}
