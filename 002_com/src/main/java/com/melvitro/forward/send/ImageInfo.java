package com.melvitro.forward.send;

/**
 * An instance sent: its SOP class, transfer syntax, the MD5 of its file and its UID.
 */
public class ImageInfo {

	private final String sopClass, tsx, md5, instID;

	public ImageInfo(String sopClass, String tsx, String md5, String instID) {
		this.sopClass = sopClass;
		this.tsx = tsx;
		this.md5 = md5;
		this.instID = instID;
	}

	public String getSopClass() { return sopClass; }
	public String getTsx() { return tsx; }
	public String getMd5() { return md5; }
	public String getInstID() { return instID; }
}
