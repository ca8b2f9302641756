/*
 * Callback through which a StgCmtScp passes each received N-EVENT-REPORT, with its command,
 * response command, dataset and the log that StgCmtScp writes once this method returns or throws.
 */
package com.lanbelor.dicom.service.scp.stgcmt;

import com.lanbelor.dicom.service.util.SpiritLog;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * Told of each storage commitment result (N-EVENT-REPORT) a StgCmtScp receives.
 */
public interface StgCmtScpNEventListener
{
	public void stgCmtNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd, Dataset ds, SpiritLog log) throws IOException, DcmServiceException;
}
