package com.melvitro.archive.config.wado;

import com.lanbelor.configuration.Configuration;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;

/**
 * The WADO settings (node Wado/General): the AE title WADO retrieves move to, and the socket
 * factory and connect settings of the listener serving it.
 */
public class WadoCfg {

	private String moveDst;
	private DcmSrvSocketFac dcmSrvSocketFac;
	private JallaTroSettings jallaTroSettings;

	public void setWadoSettings(Configuration deviceConfig) throws Exception {
		moveDst = deviceConfig.getStringValue("Wado", "General", "MoveDst");
	}

	public String getMoveDst() { return moveDst; }
	public DcmSrvSocketFac getDcmSrvSocketFac() { return dcmSrvSocketFac; }
	public void setDcmSrvSocketFac(DcmSrvSocketFac dcmSrvSocketFac) { this.dcmSrvSocketFac = dcmSrvSocketFac; }
	public JallaTroSettings getJallaTroSettings() { return jallaTroSettings; }
	public void setJallaTroSettings(JallaTroSettings jallaTroSettings) { this.jallaTroSettings = jallaTroSettings; }
}
