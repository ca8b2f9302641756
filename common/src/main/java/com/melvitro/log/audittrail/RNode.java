package com.melvitro.log.audittrail;

/**
 * A remote node of an audited transfer: host name, IP address and AE title.
 */
public class RNode {

	private final String hostName;
	private final String ip;
	private final String aeTitle;

	public RNode(String hostName, String ip, String aeTitle) {
		this.hostName = hostName;
		this.ip = ip;
		this.aeTitle = aeTitle;
	}

	public String getHostName() {
		return hostName;
	}

	public String getIp() {
		return ip;
	}

	public String getAeTitle() {
		return aeTitle;
	}
}
