/*
 * Stand-in for dcm4che 1.x (not served by any registry): handles each connection a Server
 * accepts: negotiates by the acceptor policy, then serves the association with the registry's
 * services until it is released.
 */
package org.dcm4che.server;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.AssociationListener;
import org.dcm4che.net.DcmServiceRegistry;

public class DcmHandler {
    private AcceptorPolicy policy;
    private final DcmServiceRegistry services;
    private int rqTimeout = 5000;
    private int dimseTimeout = 0;
    private int soCloseDelay = 500;
    private final List<AssociationListener> listeners = new CopyOnWriteArrayList<AssociationListener>();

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

    public void addAssociationListener(AssociationListener listener) {
        listeners.add(listener);
    }

    public void removeAssociationListener(AssociationListener listener) {
        listeners.remove(listener);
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

    /** Command and dataset go in PDUs of their own either way, which every peer reads. */
    public void setPackPDVs(boolean packPDVs) {
    }

    void handle(Socket socket) throws IOException {
        socket.setSoTimeout(rqTimeout);
        ActiveAssociation assoc = AssociationFactory.getInstance().accept(socket, policy, services);
        if (assoc != null) {
            socket.setSoTimeout(dimseTimeout);
            assoc.run(soCloseDelay);
            for (AssociationListener listener : listeners) {
                listener.closed(assoc.getAssociation());
            }
        }
    }
}
