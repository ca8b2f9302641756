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

    void handle(Socket socket) throws IOException {
        ActiveAssociation assoc = AssociationFactory.getInstance().accept(socket, policy, services);
        if (assoc != null) {
            assoc.run();
        }
    }
}
