/*
 * Stand-in for dcm4che 1.x (not served by any registry): a service that answers C-ECHO and hands
 * C-STORE, C-FIND, N-ACTION and N-EVENT-REPORT requests to the methods a subclass overrides, then sends
 * the response with the status they leave or the DcmServiceException they throw.
 */
package org.dcm4che.net;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;

public class DcmServiceBase implements DcmService {
    /**
     * The responses to one request that has several (C-FIND): each next() gives the dataset of a
     * pending response, null when the final one follows with the status left in the command.
     */
    public interface MultiDimseRsp {
        Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException;

        void release();
    }

    protected static final DcmObjectFactory objFact = DcmObjectFactory.getInstance();

    public void dispatch(ActiveAssociation assoc, Dimse rq) throws IOException {
        Command rqCmd = rq.getCommand();
        Command rspCmd = objFact.newCommand().initResponse(rqCmd, Status.Success);
        Dataset rspData = null;
        try {
            switch (rqCmd.getCommandField()) {
            case Command.C_ECHO_RQ:
                doCEcho(assoc, rq, rspCmd);
                break;
            case Command.C_STORE_RQ:
                doCStore(assoc, rq, rspCmd);
                break;
            case Command.C_FIND_RQ:
                MultiDimseRsp rsp = doCFind(assoc, rq, rspCmd);
                try {
                    for (Dataset match; (match = rsp.next(assoc, rq, rspCmd)) != null;) {
                        Command pending = objFact.newCommand().initResponse(rqCmd, Status.Pending);
                        pending.putUS(Tags.DataSetType, 0);
                        assoc.getAssociation().write(new Dimse(rq.pcid(), pending, match));
                    }
                } finally {
                    rsp.release();
                }
                break;
            case Command.N_ACTION_RQ:
                rspData = doNAction(assoc, rq, rspCmd);
                break;
            case Command.N_EVENT_REPORT_RQ:
                rspData = doNEventReport(assoc, rq, rspCmd);
                break;
            default:
                throw new DcmServiceException(Status.UnrecognizedOperation);
            }
        } catch (DcmServiceException e) {
            rspCmd.putUS(Tags.Status, e.getStatus());
            if (e.getMessage() != null) {
                rspCmd.putXX(0x00000902, e.getMessage());
            }
        }
        if (rspData != null) {
            rspCmd.putUS(Tags.DataSetType, 0);
        }
        assoc.getAssociation().write(new Dimse(rq.pcid(), rspCmd, rspData));
    }

    protected void doCEcho(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
    }

    protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected MultiDimseRsp doCFind(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNAction(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }

    protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd)
            throws IOException, DcmServiceException {
        throw new DcmServiceException(Status.UnrecognizedOperation);
    }
}
