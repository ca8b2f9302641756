/*
 * Stand-in for dcm4che 1.x (not served by any registry): a DIMSE command set (PS3.7 9 and 10),
 * always encoded in implicit VR little endian behind its group length.
 */
package org.dcm4che.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;

/**
 * Here Command is a class built through a package-private constructor. In dcm4che 1.x, Command is
 * an interface, and an instance comes from DcmObjectFactory.newCommand().
 */
public class Command extends DcmObject {
    public static final int C_STORE_RQ = 0x0001, C_STORE_RSP = 0x8001, C_ECHO_RQ = 0x0030, C_ECHO_RSP = 0x8030,
            N_EVENT_REPORT_RQ = 0x0100, N_EVENT_REPORT_RSP = 0x8100, N_ACTION_RQ = 0x0130, N_ACTION_RSP = 0x8130,
            C_FIND_RQ = 0x0020, C_MOVE_RQ = 0x0021, C_MOVE_RSP = 0x8021, C_CANCEL_RQ = 0x0FFF;
    public static final int NO_DATASET = 0x0101;

    Command() {
    }

    private Command init(int field, int msgIdTag, int msgId, String cuid, int cuidTag, String iuid, int iuidTag,
            boolean withDataset) {
        putUS(Tags.CommandField, field);
        putUS(msgIdTag, msgId);
        if (cuid != null) {
            putUI(cuidTag, cuid);
        }
        if (iuid != null) {
            putUI(iuidTag, iuid);
        }
        putUS(Tags.DataSetType, withDataset ? 0 : NO_DATASET);
        return this;
    }

    public Command initCStoreRQ(int msgId, String cuid, String iuid, int priority) {
        init(C_STORE_RQ, Tags.MessageID, msgId, cuid, Tags.AffectedSOPClassUID, iuid, Tags.AffectedSOPInstanceUID, true);
        putUS(Tags.Priority, priority);
        return this;
    }

    public Command initCFindRQ(int msgId, String cuid, int priority) {
        init(C_FIND_RQ, Tags.MessageID, msgId, cuid, Tags.AffectedSOPClassUID, null, 0, true);
        putUS(Tags.Priority, priority);
        return this;
    }

    public Command initNActionRQ(int msgId, String cuid, String iuid, int actionTypeID) {
        init(N_ACTION_RQ, Tags.MessageID, msgId, cuid, Tags.RequestedSOPClassUID, iuid, Tags.RequestedSOPInstanceUID, true);
        putUS(Tags.ActionTypeID, actionTypeID);
        return this;
    }

    public Command initNEventReportRQ(int msgId, String cuid, String iuid, int eventTypeID) {
        init(N_EVENT_REPORT_RQ, Tags.MessageID, msgId, cuid, Tags.AffectedSOPClassUID, iuid, Tags.AffectedSOPInstanceUID,
                true);
        putUS(Tags.EventTypeID, eventTypeID);
        return this;
    }

    public Command initCMoveRSP(int msgId, String cuid, int status) {
        init(C_MOVE_RSP, Tags.MessageIDToBeingRespondedTo, msgId, cuid, Tags.AffectedSOPClassUID, null, 0, false);
        putUS(Tags.Status, status);
        return this;
    }

    /** A response to the given request, with the status; no dataset follows. */
    public Command initResponse(Command rq, int status) {
        String cuid = rq.getAffectedSOPClassUID() != null ? rq.getAffectedSOPClassUID() : rq.getString(Tags.RequestedSOPClassUID);
        String iuid = rq.getAffectedSOPInstanceUID() != null ? rq.getAffectedSOPInstanceUID()
                : rq.getString(Tags.RequestedSOPInstanceUID);
        init(rq.getCommandField() | 0x8000, Tags.MessageIDToBeingRespondedTo, rq.getMessageID(), cuid,
                Tags.AffectedSOPClassUID, iuid, Tags.AffectedSOPInstanceUID, false);
        putUS(Tags.Status, status);
        return this;
    }

    public int getCommandField() {
        return getInt(Tags.CommandField, -1);
    }

    public int getMessageID() {
        return getInt(Tags.MessageID, -1);
    }

    public int getMessageIDToBeingRespondedTo() {
        return getInt(Tags.MessageIDToBeingRespondedTo, -1);
    }

    public String getAffectedSOPClassUID() {
        return getString(Tags.AffectedSOPClassUID);
    }

    public String getAffectedSOPInstanceUID() {
        return getString(Tags.AffectedSOPInstanceUID);
    }

    public int getStatus() {
        return getInt(Tags.Status, -1);
    }

    public boolean hasDataset() {
        return getInt(Tags.DataSetType, NO_DATASET) != NO_DATASET;
    }

    public boolean isRequest() {
        return (getCommandField() & 0x8000) == 0;
    }

    public void write(OutputStream out) throws IOException {
        writeGroup(out, 0x0000, false);
    }

    public void read(InputStream in) throws IOException {
        DcmParser parser = new DcmParser(in);
        parser.setDcmHandler(new DcmHandler() {
            public void setFileMetaInfo(FileMetaInfo fmi) {
            }

            public void putElement(DcmElement element) {
                put(element);
            }
        });
        parser.parseDataset(UIDs.ImplicitVRLittleEndian, -1);
    }

    public String toString() {
        return String.format("cmd=%04X msgId=%d status=%04X cuid=%s iuid=%s", getCommandField(),
                getCommandField() < 0x8000 ? getMessageID() : getMessageIDToBeingRespondedTo(), getStatus() & 0xFFFF,
                getAffectedSOPClassUID(), getAffectedSOPInstanceUID());
    }
}
