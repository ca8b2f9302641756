/*
 * Stand-in for dcm4che 1.x (not served by any registry): answers the requests for the SOP
 * classes it is bound to in a DcmServiceRegistry.
 */
package org.dcm4che.net;

import java.io.IOException;

public interface DcmService {
    void dispatch(ActiveAssociation assoc, Dimse rq) throws IOException;
}
