/*
 * Stand-in for dcm4che 1.x (not served by any registry): told when an accepted association has
 * ended, released or not, so that what was received on it can be finished.
 */
package org.dcm4che.net;

public interface AssociationListener {
    void closed(Association assoc);
}
