/*
 * Stand-in for dcm4che 1.x (not served by any registry): the final response to a request, once
 * it arrives.
 */
package org.dcm4che.net;

import java.io.IOException;

public class FutureRSP {
    private Dimse rsp;
    private IOException failure;
    private boolean done;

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
