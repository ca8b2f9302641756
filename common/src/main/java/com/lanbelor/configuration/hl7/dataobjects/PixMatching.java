package com.lanbelor.configuration.hl7.dataobjects;

import java.io.Serializable;

/**
 * One entry of a PIX matching list or identity source list: an id with its value (a weight, or an
 * identifier domain). Stored in the directory as id=value.
 */
public class PixMatching implements Serializable {
	private static final long serialVersionUID = 6270145713590424761L;

	private final String pixMatchingID;
	private final String pixMatchingValue;

	public PixMatching(String id, String value) {
		this.pixMatchingID = id;
		this.pixMatchingValue = value;
	}

	/**
	 * @param stored the stored form id=value
	 */
	static PixMatching parse(String stored) {
		int i = stored.indexOf('=');
		return i < 0 ? new PixMatching(stored, null) : new PixMatching(stored.substring(0, i), stored.substring(i + 1));
	}

	String toStored() {
		return pixMatchingID + "=" + (pixMatchingValue == null ? "" : pixMatchingValue);
	}

	public String getPixMatchingID() {
		return pixMatchingID;
	}

	public String getPixMatchingValue() {
		return pixMatchingValue;
	}
}
