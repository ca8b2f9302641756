/*
 * Stand-in for dcm4che 1.x (not served by any registry): the final response to a request, once
 * it arrives, and the pending responses before it.
 */
package org.dcm4che.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FutureRSP {
    private Dimse rsp;
    private IOException failure;
    private boolean done;
    private final List<Dimse> pending = new ArrayList<Dimse>();

    synchronized void addPending(Dimse dimse) {
        pending.add(dimse);
    }

    /** The pending responses received before the final one, with their datasets. */
    public synchronized List<Dimse> listPending() {
        return new ArrayList<Dimse>(pending);
    }

    synchronized void set(Dimse rsp, IOException failure) {
        this.rsp = rsp;
        this.failure = failure;
        done = true;
        notifyAll();
    }

    public synchronized boolean isReady() {
        return done;
    }

    public synchronized Dimse get() throws InterruptedException, IOException {
        while (!done) {
            wait();
        }
        if (failure != null) {
            throw failure;
        }
        return rsp;
    }
}
