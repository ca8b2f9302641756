/*
 * Accepts a storage commitment N-ACTION and answers it at once with no dataset. A separate thread
 * checks each referenced instance against the instance table and sends the result to the requester
 * as an N-EVENT-REPORT on a new association. The requester must be in the AE configuration. The
 * report association uses the request's called AE as its calling AE and offers only the push model
 * SOP class. Errors in that thread are only logged, because the N-ACTION has already been
 * answered.
 */
package com.melvitro.archive.dicom.service.stgcmt;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.log.base.Action;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * Storage commitment (push model) SCP: answers the N-ACTION, then reports to the requester, on
 * an association of its own, which of the instances named are kept in the archive's database
 * and which not (failure reason 0x0112, no such object instance).
 */
public class StgCmtScp extends DcmServiceBase {

	private static final int NO_SUCH_OBJECT_INSTANCE = 0x0112;
	/**
	 * Transfer syntaxes offered in the single presentation context, ID 1, of the report
	 * association.
	 */
	private static final String[] TS = { UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian };

	private DcmSrvCfg dcmSrvCfg;

	public StgCmtScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	protected Dataset doNAction(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws DcmServiceException {
		final Dataset action = rq.getDataset();
		final String requester = assoc.getAssociation().getCallingAET();
		final String called = assoc.getAssociation().getCalledAET();
		// A missing transaction UID is rejected before any thread starts, since the report carries
		// that UID back to tie it to the request.
		if (action == null || action.getString(Tags.TransactionUID) == null)
			throw new DcmServiceException(Status.ProcessingFailure, "no transaction UID");
		new Thread("StgCmtReport-" + requester) {
			public void run() {
				ArchiveLogMessage log = new ArchiveLogMessage(new Action("STGCMT"), requester + "->" + called);
				try {
					report(requester, called, action, log);
				} catch (Exception e) {
					log.addError("storage commitment report to " + requester + " failed", e);
				} finally {
					log.log();
				}
			}
		}.start();
		// Returning null sends the success response without a data set; the report follows later
		// from the thread.
		return null;
	}

	private void report(String requester, String called, Dataset action, ArchiveLogMessage log) throws Exception {
		DcmObjectFactory dof = DcmObjectFactory.getInstance();
		AssociationFactory af = AssociationFactory.getInstance();
		Dataset ds = dof.newDataset();
		ds.putUI(Tags.TransactionUID, action.getString(Tags.TransactionUID));
		DcmElement refs = action.get(Tags.RefSOPSeq);
		boolean failures = false;
		DtoConnect con = new DtoConnect().create();
		// One prepared statement is reused for every reference; any row for the SOP instance UID
		// counts as held.
		try (PreparedStatement st = con.getConnection().prepareStatement("SELECT 1 FROM instance WHERE sop_iuid = ?")) {
			// With no referenced sequence the report holds only the transaction UID and counts as
			// having no failures.
			for (int i = 0; refs != null && i < refs.vm(null); i++) {
				Dataset ref = refs.getItem(i);
				st.setString(1, ref.getString(Tags.RefSOPInstanceUID));
				boolean held;
				try (ResultSet rs = st.executeQuery()) {
					held = rs.next();
				}
				int seq = held ? Tags.RefSOPSeq : Tags.FailedSOPSeq;
				// Each result sequence is created with its first item, so a report without
				// failures has no failed sequence.
				if (ds.get(seq) == null)
					ds.putSQ(seq);
				Dataset item = ds.get(seq).addItem(dof.newDataset());
				item.putUI(Tags.RefSOPClassUID, ref.getString(Tags.RefSOPClassUID));
				item.putUI(Tags.RefSOPInstanceUID, ref.getString(Tags.RefSOPInstanceUID));
				if (!held) {
					item.putUS(Tags.FailureReason, NO_SUCH_OBJECT_INSTANCE);
					failures = true;
				}
			}
		} finally {
			// The database connection is released before the network part, so it is not held while
			// waiting on the requester.
			con.remove();
		}
		AEData aeData = AeDataMap.getAeData(requester);
		if (aeData == null)
			throw new IOException("requester " + requester + " unknown");
		Association a = af.newRequestor(dcmSrvCfg.getDcmSrvSocketFac().createSocket(aeData, log));
		a.setAcTimeout(dcmSrvCfg.getConnectSettings().getAcTimout());
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(requester);
		rq.setCallingAET(called);
		rq.addPresContext(af.newPresContext(1, UIDs.StorageCommitmentPushModel, TS));
		// Any answer other than an accept, e.g. a reject, closes the socket and fails the report.
		if (!(a.connect(rq) instanceof AAssociateAC)) {
			a.getSocket().close();
			throw new IOException(requester + " refused the storage commitment report");
		}
		ActiveAssociation active = af.newActiveAssociation(a, null);
		active.start();
		Command cmd = dof.newCommand().initNEventReportRQ(a.nextMsgID(), UIDs.StorageCommitmentPushModel,
				UIDs.StorageCommitmentPushModelSOPInstance, failures ? 2 : 1);
		try {
			// get waits for the N-EVENT-REPORT response. On failure the socket is closed and the
			// error reaches the thread's log; otherwise the association is released normally.
			active.invoke(af.newDimse(1, cmd, ds)).get();
		} catch (Exception e) {
			a.getSocket().close();
			throw e;
		}
		active.release(true);
		log.addInfo("storage commitment reported to " + requester + (failures ? " with failures" : ""));
	}
}
