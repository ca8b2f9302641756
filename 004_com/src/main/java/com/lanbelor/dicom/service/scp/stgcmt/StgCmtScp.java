/*
 * Serves N-EVENT-REPORT requests on an association. For each call it builds a SpiritLog, forwards
 * the request and its dataset to the listener set by setNEventListener, and writes the log
 * afterwards.
 */
package com.lanbelor.dicom.service.scp.stgcmt;

import com.lanbelor.dicom.service.util.SpiritLog;
import com.melvitro.log.base.Action;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * Receives the storage commitment results (N-EVENT-REPORT, PS3.4 J.3.3) that a provider sends
 * back, and hands each to the listener.
 */
public class StgCmtScp extends DcmServiceBase
{
	private String device;
	private StgCmtScpNEventListener listener = null;

	public StgCmtScp(String device)
	{
		this.device = device;
	}

	public void setNEventListener(StgCmtScpNEventListener listener)
	{
		this.listener = listener;
	}

	protected Dataset doNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException
	{
		SpiritLog log = new SpiritLog(new Action("StgCmt N-EVENT-REPORT"), device + " StgCmtScp", device,
				assoc.getAssociation().getCallingAET() + "->" + assoc.getAssociation().getCalledAET());
		try
		{
			// Without a listener the report is only logged. The log is written in finally, so it
			// is also written when the listener throws.
			if (listener != null)
				listener.stgCmtNEventReport(assoc, rq, rspCmd, rq.getDataset(), log);
		}
		finally
		{
			log.log();
		}
		// No dataset is returned for the response.
		return null;
	}
}
