/*
 * Stand-in for dcm4che 1.x (not served by any registry): handles each connection a Server
 * accepts: negotiates by the acceptor policy, then serves the association with the registry's
 * services until it is released.
 */
package org.dcm4che.server;

import java.io.IOException;
import java.net.Socket;

import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceRegistry;

public class DcmHandler {
    private AcceptorPolicy policy;
    private final DcmServiceRegistry services;
    private int rqTimeout = 5000;
    private int dimseTimeout = 0;
    private int soCloseDelay = 500;
    private boolean packPDVs;

    DcmHandler(AcceptorPolicy policy, DcmServiceRegistry services) {
        this.policy = policy;
        this.services = services;
    }

    public AcceptorPolicy getAcceptorPolicy() {
        return policy;
    }

    public void setAcceptorPolicy(AcceptorPolicy policy) {
        this.policy = policy;
    }

    public DcmServiceRegistry getDcmServiceRegistry() {
        return services;
    }

    /** Milliseconds a peer has to send its association request. */
    public void setRqTimeout(int ms) {
        rqTimeout = ms;
    }

    /** Milliseconds an association may be idle between messages; 0 for no limit. */
    public void setDimseTimeout(int ms) {
        dimseTimeout = ms;
    }

    /** Milliseconds to wait before closing the socket of a released association. */
    public void setSoCloseDelay(int ms) {
        soCloseDelay = ms;
    }

    /** Command and dataset are sent in separate PDUs either way; kept for the callers. */
    public void setPackPDVs(boolean packPDVs) {
        this.packPDVs = packPDVs;
    }

    public boolean isPackPDVs() {
        return packPDVs;
    }

    void handle(Socket socket) throws IOException {
        socket.setSoTimeout(rqTimeout);
        ActiveAssociation assoc = AssociationFactory.getInstance().accept(socket, policy, services);
        if (assoc != null) {
            socket.setSoTimeout(dimseTimeout);
            assoc.run(soCloseDelay);
        }
    }
}
