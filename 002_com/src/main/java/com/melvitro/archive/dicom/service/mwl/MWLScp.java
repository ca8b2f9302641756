package com.melvitro.archive.dicom.service.mwl;

import com.melvitro.archive.config.srv.DcmSrvCfg;

import org.dcm4che.net.DcmServiceBase;

/**
 * Modality work list SCP of the listener. It answers C-ECHO; the archive keeps no MWLScp data, so the other
 * requests are refused as unrecognized operations.
 */
public class MWLScp extends DcmServiceBase {

	private DcmSrvCfg dcmSrvCfg;

	public MWLScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}
}
