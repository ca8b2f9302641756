/*
 * Stand-in for dcm4che 1.x (not served by any registry): an established association with a
 * reader that hands requests to the bound services and responses to the waiting requests.
 */
package org.dcm4che.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;

/**
 * A concrete class here, whereas in dcm4che 1.x ActiveAssociation is an interface.
 */
public class ActiveAssociation implements Runnable {
    private final Association assoc;
    private final DcmServiceRegistry services;
    private final Map<Integer, FutureRSP> futures = new ConcurrentHashMap<Integer, FutureRSP>();
    private final Map<Integer, DimseListener> listeners = new ConcurrentHashMap<Integer, DimseListener>();
    private final Map<Integer, DimseListener> cancelListeners = new ConcurrentHashMap<Integer, DimseListener>();
    private Thread reader;

    ActiveAssociation(Association assoc, DcmServiceRegistry services) {
        this.assoc = assoc;
        this.services = services;
    }

    public Association getAssociation() {
        return assoc;
    }

    public void start() {
        reader = new Thread(this, "dimse-reader " + assoc.getCallingAET() + "->" + assoc.getCalledAET());
        reader.setDaemon(true);
        reader.start();
    }

    public void run() {
        run(0);
    }

    /** Reads messages until the association is released or fails, then closes after the delay. */
    public void run(int closeDelay) {
        IOException failure = new IOException("association released");
        try {
            Dimse dimse;
            while ((dimse = assoc.read()) != null) {
                Command cmd = dimse.getCommand();
                if (cmd.getCommandField() == Command.C_CANCEL_RQ) {
                    DimseListener cancel = cancelListeners.remove(cmd.getMessageIDToBeingRespondedTo());
                    if (cancel != null) {
                        cancel.dimseReceived(assoc, dimse);
                    }
                    continue;
                }
                if (cmd.isRequest()) {
                    DcmService service = services == null ? null : services.lookup(cmd.getAffectedSOPClassUID() != null
                            ? cmd.getAffectedSOPClassUID() : cmd.getString(Tags.RequestedSOPClassUID));
                    if (service == null) {
                        assoc.write(new Dimse(dimse.pcid(),
                                DcmObjectFactory.getInstance().newCommand().initResponse(cmd, Status.NoSuchSOPClass), null));
                    } else {
                        service.dispatch(this, dimse);
                    }
                    continue;
                }
                int msgId = cmd.getMessageIDToBeingRespondedTo();
                DimseListener listener = listeners.get(msgId);
                if (listener != null) {
                    listener.dimseReceived(assoc, dimse);
                }
                if ((cmd.getStatus() & 0xFF00) == Status.Pending) {
                    FutureRSP future = futures.get(msgId);
                    if (future != null) {
                        future.addPending(dimse);
                    }
                } else {
                    listeners.remove(msgId);
                    FutureRSP future = futures.remove(msgId);
                    if (future != null) {
                        future.set(dimse, null);
                    }
                }
            }
        } catch (IOException e) {
            failure = e;
        } finally {
            for (FutureRSP future : futures.values()) {
                future.set(null, failure);
            }
            futures.clear();
            try {
                Thread.sleep(closeDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            assoc.close();
        }
    }

    /** Sends the request; the returned future holds its final response. */
    public FutureRSP invoke(Dimse rq) throws IOException {
        FutureRSP future = new FutureRSP();
        futures.put(rq.getCommand().getMessageID(), future);
        assoc.write(rq);
        return future;
    }

    public void invoke(Dimse rq, DimseListener listener) throws IOException {
        listeners.put(rq.getCommand().getMessageID(), listener);
        invoke(rq);
    }

    /** The listener is told when the peer cancels the request with the message ID. */
    public void addCancelListener(int msgId, DimseListener listener) {
        cancelListeners.put(msgId, listener);
    }

    /** Releases the association, after the outstanding responses when waitOnRSP is set. */
    public void release(boolean waitOnRSP) throws InterruptedException, IOException {
        if (waitOnRSP) {
            for (FutureRSP future : futures.values()) {
                try {
                    future.get();
                } catch (IOException e) {
                    // the reader has ended; nothing to release
                }
            }
        }
        try {
            assoc.writeReleaseRQ();
        } catch (IOException e) {
            assoc.close();
        }
        if (reader != null) {
            reader.join(5000);
        }
        assoc.close();
    }
}
