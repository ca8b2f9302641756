package com.lanbelor.security.soap;

/**
 * A part of the message that a signature or encryption covered: its wsu:Id and XPath.
 */
public class DataRefContainer {

	private String wsuId;
	private String xpath;

	public String getWsuId() {
		return wsuId;
	}

	public void setWsuId(String wsuId) {
		this.wsuId = wsuId;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
}
