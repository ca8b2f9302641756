/*
 * Stand-in for dcm4che 1.x (not served by any registry): creates associations, their PDUs and
 * messages, acceptor policies and service registries.
 */
package org.dcm4che.net;

import java.io.IOException;
import java.net.Socket;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

public class AssociationFactory {
    private static final AssociationFactory INSTANCE = new AssociationFactory();

    public static AssociationFactory getInstance() {
        return INSTANCE;
    }

    public Association newRequestor(Socket socket) throws IOException {
        return new Association(socket, true);
    }

    public Association newAcceptor(Socket socket) throws IOException {
        return new Association(socket, false);
    }

    public AAssociateRQ newAAssociateRQ() {
        return new AAssociateRQ();
    }

    public PresContext newPresContext(int pcid, String asuid, String[] tsuids) {
        return new PresContext(0x20, pcid, 0, asuid, tsuids);
    }

    public ActiveAssociation newActiveAssociation(Association assoc, DcmServiceRegistry services) {
        return new ActiveAssociation(assoc, services);
    }

    public Dimse newDimse(int pcid, Command cmd, Dataset ds) {
        return new Dimse(pcid, cmd, ds);
    }

    public Dimse newDimse(int pcid, Command cmd, DataSource src) {
        return new Dimse(pcid, cmd, null, src, null);
    }

    public AcceptorPolicy newAcceptorPolicy() {
        return new AcceptorPolicy();
    }

    public DcmServiceRegistry newDcmServiceRegistry() {
        return new DcmServiceRegistry();
    }

    /** Reads the request, answers it as the policy decides; null when it was rejected. */
    public ActiveAssociation accept(Socket socket, AcceptorPolicy policy, DcmServiceRegistry services) throws IOException {
        Association assoc = newAcceptor(socket);
        PDU rsp = policy.negotiate(assoc.readAssociateRQ());
        assoc.answer(rsp);
        if (!(rsp instanceof AAssociateAC)) {
            assoc.close();
            return null;
        }
        return new ActiveAssociation(assoc, services);
    }
}
