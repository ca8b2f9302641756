package com.lanbelor.susi.core.service;

import com.lanbelor.translog.log.msg.STLSysOut;
import com.melvitro.archive.log.STL;

/**
 * Starts a service: makes sure its configuration folder is there and logs the start.
 */
public class SusiServiceStartStop {

	private final SusiServiceImpl service;

	public SusiServiceStartStop(SusiServiceImpl service) {
		this.service = service;
	}

	/**
	 * @param log an STL or an STLSysOut
	 */
	public void startMainService(Object log) {
		java.io.File dir = service.cfgFileCore(".");
		dir.mkdirs();
		String text = "service started: " + service.buildCfgHierarchyInfo();
		if (log instanceof STL)
			((STL) log).addResponseContent(text);
		else
			((STLSysOut) log).info(text);
	}
}
