package com.melvitro.archive.config.services;

import java.util.ArrayList;

/**
 * One service of a called AE ("C-Store", "C-Find", "C-Move", "Mpps", "StgCmt", "GPWL-Find",
 * "ScnIan", "MWL") with the transfer capabilities it accepts.
 */
public class DcmSrvServiceCfg {

	private final String serviceName;
	private final ArrayList transferCapabilities = new ArrayList();

	public DcmSrvServiceCfg(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() { return serviceName; }

	/**
	 * @return the DicomTransferCapabilities of the service
	 */
	public ArrayList getTransferCapabilities() { return transferCapabilities; }
}
