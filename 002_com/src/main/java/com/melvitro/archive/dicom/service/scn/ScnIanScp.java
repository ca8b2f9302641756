package com.melvitro.archive.dicom.service.scn;

import com.melvitro.archive.config.srv.DcmSrvCfg;

import org.dcm4che.net.DcmServiceBase;

/**
 * Study content notification and instance availability notification SCP of the listener. It answers C-ECHO; the archive keeps no ScnIanScp data, so the other
 * requests are refused as unrecognized operations.
 */
public class ScnIanScp extends DcmServiceBase {

	private DcmSrvCfg dcmSrvCfg;

	public ScnIanScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}
}
