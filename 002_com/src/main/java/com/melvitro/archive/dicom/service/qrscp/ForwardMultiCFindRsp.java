/*
 * Supplies C-FIND pending responses one dataset at a time. It first hands out the local matches
 * that the constructor's query produced. Once those run out, it queries every destination AE of
 * the forward group in a single pass and serves their results from a queue. With onlyRemote set
 * the local query never runs, so the handle has no datasets and next goes straight to the
 * destinations. A null from next ends the responses.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.forward.send.DcmCFind;

import config.AEData;
import config.AeDataMap;

import java.util.LinkedList;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

/**
 * The C-FIND responses of a query that a retrieve forward group splits: the local matches, then
 * those of each destination AE of the group, asked with a C-FIND of the query (as the called AE).
 * A destination that cannot be asked is logged and left out.
 */
public class ForwardMultiCFindRsp implements DcmServiceBase.MultiDimseRsp {

	private final QRResultHandle qrhandle;
	private final RetrieveForwardGroupCfg group;
	private final Dataset rqData;
	private final String called, sopClassUID, transferSyntaxUID;
	/**
	 * Null until the local matches are exhausted; it is filled once by askDestinations and then
	 * drained by poll, which returns null when empty.
	 */
	private LinkedList<Dataset> remote;

	public ForwardMultiCFindRsp(QRResultHandle qrhandle, RetrieveForwardGroupCfg group, Dataset rqData, String called,
			String sopClassUID, String transferSyntaxUID, boolean onlyRemote) {
		this.qrhandle = qrhandle;
		this.group = group;
		this.rqData = rqData;
		this.called = called;
		this.sopClassUID = sopClassUID;
		this.transferSyntaxUID = transferSyntaxUID;
		if (!onlyRemote) {
			try {
				qrhandle.execute();
			} catch (Exception e) {
				qrhandle.getLog().addError("local find of forward group " + group.getGroupName() + " failed", e);
			}
		}
	}

	/**
	 * Synchronized so the lazy fill of remote happens only once even if next is entered from more
	 * than one thread.
	 */
	public synchronized Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) {
		Dataset ds = qrhandle.nextDataset();
		if (ds != null)
			return ds;
		if (remote == null)
			remote = askDestinations();
		return remote.poll();
	}

	private LinkedList<Dataset> askDestinations() {
		LinkedList<Dataset> list = new LinkedList<Dataset>();
		String[] dests = group.getDestinationAets();
		for (int i = 0; dests != null && i < dests.length; i++) {
			try {
				AEData aeData = AeDataMap.getAeData(dests[i]);
				if (aeData == null)
					throw new Exception("AE " + dests[i] + " unknown");
				JallaTroSettings connect = group.getConnectSettings() != null ? group.getConnectSettings() : new JallaTroSettings();
				DcmCFind find = new DcmCFind(new DcmSrvSocketFac(), sopClassUID, transferSyntaxUID, null, qrhandle.getLog());
				find.openAssociation(aeData, connect, called);
				FutureRSP f;
				try {
					f = find.doCFindAsync(rqData);
					// Waits for the final response; the association is closed in finally before
					// the pending results are read from the future, so a failed query still closes
					// it.
					f.get();
				} finally {
					find.closeAssoc();
				}
				for (Object o : f.listPending())
					list.add(((Dimse) o).getDataset());
			} catch (Exception e) {
				// A failing destination is logged and the loop goes on with the next one, so only
				// its matches are absent.
				qrhandle.getLog().addError("forward find to " + dests[i] + " of group " + group.getGroupName() + " failed", e);
			}
		}
		return list;
	}

	public void release() {
	}
}
