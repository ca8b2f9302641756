/*
 * Stand-in for dcm4che 1.x (not served by any registry): told of each response to a request.
 */
package org.dcm4che.net;

public interface DimseListener {
    void dimseReceived(Association assoc, Dimse dimse);
}
