package com.melvitro.archive.dicom.service.mpps;

import com.melvitro.archive.config.srv.DcmSrvCfg;

import org.dcm4che.net.DcmServiceBase;

/**
 * Modality performed procedure step SCP of the listener. It answers C-ECHO; the archive keeps no MppsScp data, so the other
 * requests are refused as unrecognized operations.
 */
public class MppsScp extends DcmServiceBase {

	private DcmSrvCfg dcmSrvCfg;

	public MppsScp(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}
}
