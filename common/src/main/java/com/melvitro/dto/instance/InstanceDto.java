package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/** An instance (SOP instance): its UIDs, number and the transfer syntax of its file. */
public class InstanceDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String sopInstanceUID, sopClassUID, instanceNumber, tsx;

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

	public String toString() {
		return "InstanceDto[pk=" + pk + ", uid=" + sopInstanceUID + ", class=" + sopClassUID + ", no=" + instanceNumber
				+ ", tsx=" + tsx + "]";
	}
}
