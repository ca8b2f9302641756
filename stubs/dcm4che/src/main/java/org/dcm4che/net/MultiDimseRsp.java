/*
 * Stand-in for dcm4che 1.x (not served by any registry): the responses to one request that has
 * several (C-FIND): each next() gives the dataset of a pending response, null when the final one
 * follows with the status left in the command.
 */
package org.dcm4che.net;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

public interface MultiDimseRsp {
    Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException;

    void release();
}
