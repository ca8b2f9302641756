package com.melvitro.archive.dicom.service.gpwl;

import com.melvitro.archive.config.srv.DcmSrvCfg;

import org.dcm4che.net.DcmServiceBase;

/**
 * General purpose work list SCP of the listener. It answers C-ECHO; the archive keeps no GPWLScp data, so the other
 * requests are refused as unrecognized operations.
 */
public class GPWLScp extends DcmServiceBase {

	private DcmSrvCfg dcmSrvCfg;

	public GPWLScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}
}
