/*
 * Adapts an already executed QRResultHandle to the pending-response loop: each next call hands out
 * the following match dataset, and the null after the last one ends the responses.
 */
package com.melvitro.archive.dicom.service.qrscp;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.Dimse;

/**
 * The C-FIND responses of the local matches of an executed query.
 */
public class MultiCFindRsp implements DcmServiceBase.MultiDimseRsp {

	private final QRResultHandle qrhandle;

	public MultiCFindRsp(QRResultHandle qrhandle) {
		this.qrhandle = qrhandle;
	}

	public Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd) {
		return qrhandle.nextDataset();
	}

	public void release() {
	}
}
