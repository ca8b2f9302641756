/*
 * Handles C-MOVE itself and passes every other command to DcmServiceBase. It checks the
 * destination AE and runs the query through a MoveResultHandle on the calling thread. Only then
 * does it start a MoveTask thread, so dispatch returns without waiting for the transfer. A failure
 * before that thread starts is answered here with a single final refusal response.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * C-MOVE SCP: looks up the move destination in the DICOM configuration and the instances the
 * identifier names, then runs a MoveTask, which stores them to the destination and sends the
 * C-MOVE responses. An unknown destination is refused (0xA801).
 */
public class MoveScp extends DcmServiceBase {

	/** Refused: move destination unknown. */
	private static final int MOVE_DESTINATION_UNKNOWN = 0xA801;

	private DcmSrvCfg dcmSrvCfg;

	public MoveScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void dispatch(ActiveAssociation assoc, Dimse rq) throws IOException {
		Command rqCmd = rq.getCommand();
		if (rqCmd.getCommandField() != Command.C_MOVE_RQ) {
			// Any other command, e.g. C-ECHO, takes the base class handling.
			super.dispatch(assoc, rq);
			return;
		}
		String dest = rqCmd.getString(Tags.MoveDestination);
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("CMOVE"), assoc.getAssociation().getCallingAET() + "->"
				+ assoc.getAssociation().getCalledAET() + " to " + dest);
		try {
			AEData aeData = AeDataMap.getAeData(dest);
			if (aeData == null)
				throw new DcmServiceException(MOVE_DESTINATION_UNKNOWN, "Move destination unknown: " + dest);
			// The query runs synchronously here, so a database failure or an unknown level is
			// caught below and answered with ProcessingFailure instead of reaching the task.
			MoveResultHandle handle = new MoveResultHandle(rq.getDataset(), assoc.getAssociation().getCalledAET(),
					assoc.getAssociation().getCallingAET(), dcmSrvCfg, log);
			new Thread(new MoveTask(dcmSrvCfg, assoc, rq.pcid(), rqCmd, handle, aeData, rq.getDataset()),
					"MoveTask-" + dest).start();
		} catch (Exception e) {
			// A DcmServiceException keeps its own status, e.g. 0xA801 for an unknown destination;
			// any other exception becomes ProcessingFailure.
			int status = e instanceof DcmServiceException ? ((DcmServiceException) e).getStatus() : Status.ProcessingFailure;
			log.addError("C-MOVE refused with status " + Integer.toHexString(status), e);
			log.log();
			Command rsp = DcmObjectFactory.getInstance().newCommand().initCMoveRSP(rqCmd.getMessageID(),
					rqCmd.getAffectedSOPClassUID(), status);
			// The refusal reports zero completed, failed and warning sub-operations, as none were
			// attempted, and carries no dataset.
			rsp.putUS(Tags.NumberOfCompletedSuboperations, 0);
			rsp.putUS(Tags.NumberOfFailedSuboperations, 0);
			rsp.putUS(Tags.NumberOfWarningSuboperations, 0);
			assoc.getAssociation().write(AssociationFactory.getInstance().newDimse(rq.pcid(), rsp, (org.dcm4che.data.Dataset) null));
		}
	}
}
