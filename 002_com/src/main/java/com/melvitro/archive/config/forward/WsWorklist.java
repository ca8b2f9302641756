package com.melvitro.archive.config.forward;

/**
 * A forward of stored work list items to a web service (node Forward/WS-WorklistForward).
 */
public class WsWorklist {

	private final String name, sendWS;
	private final OnlyIfNotForward onlyIfNotForward;

	public WsWorklist(String name, String sendWS, OnlyIfNotForward onlyIfNotForward) {
		this.name = name;
		this.sendWS = sendWS;
		this.onlyIfNotForward = onlyIfNotForward;
	}

	public String getName() { return name; }
	public String getSendWS() { return sendWS; }
	public OnlyIfNotForward getOnlyIfNotForward() { return onlyIfNotForward; }
}
