/*
 * Stand-in for the product's addition to dcm4che 1.x (not served by any registry): checks each
 * certificate a TLS peer presents after the handshake; throwing refuses the connection.
 */
package org.dcm4cheri.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

public interface SpiritCertificateValidatorListener {
    void isRevoked(X509Certificate cert, SSLSocket socket) throws CertificateException;
}
