package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/** An instance (SOP instance): its UIDs, number and the transfer syntax of its file. */
public class InstanceDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String sopInstanceUID, sopClassUID, instanceNumber, tsx;
	private final java.util.HashMap<String, String[]> flList = new java.util.HashMap<String, String[]>();

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getSopInstanceUID() { return sopInstanceUID; }
	public void setSopInstanceUID(String sopInstanceUID) { this.sopInstanceUID = sopInstanceUID; }
	public String getSopClassUID() { return sopClassUID; }
	public void setSopClassUID(String sopClassUID) { this.sopClassUID = sopClassUID; }
	public String getInstanceNumber() { return instanceNumber; }
	public void setInstanceNumber(String instanceNumber) { this.instanceNumber = instanceNumber; }
	public String getTsx() { return tsx; }
	public void setTsx(String tsx) { this.tsx = tsx; }

	/** The instance is held in the file location of the name too, with the MD5 of its file and its transfer syntax. */
	public void addToFlList(String flName, String md5, String tsx) {
		flList.put(flName, new String[] { md5, tsx });
	}

	/** @return the file locations of the instance by name: the MD5 of its file and its transfer syntax */
	public java.util.HashMap<String, String[]> getFlList() { return flList; }

	public String toString() {
		return "InstanceDto[pk=" + pk + ", uid=" + sopInstanceUID + ", class=" + sopClassUID + ", no=" + instanceNumber
				+ ", tsx=" + tsx + "]";
	}
}
