/*
 * Stand-in for dcm4che 1.x (not served by any registry): decides whether an AE title is accepted.
 */
package org.dcm4che.net;

public interface AETFilter {
    boolean accept(String aet);
}
