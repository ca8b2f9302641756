/*
 * Stand-in for dcm4che 1.x (not served by any registry): told when a TLS handshake with a peer
 * fails.
 */
package org.dcm4che.util;

public interface HandshakeFailedListener {
    void handshakeFailed(HandshakeFailedEvent event);
}
