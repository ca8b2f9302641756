/*
 * Tracks one referenced instance's commitment state as a string. The state starts as PENDING and
 * is overwritten by setCommitted or setFailed, and toString returns it.
 */
package com.lanbelor.dicom.service.scu.stgcmt;

/**
 * One instance of a storage commitment request and what the provider answered for it.
 */
public class StgCmtItem
{
	private String sop_instance_uid;
	private String sop_class_uid;
	private String state = "PENDING";

	public StgCmtItem(String sop_instance_uid, String sop_class_uid)
	{
		this.sop_instance_uid = sop_instance_uid;
		this.sop_class_uid = sop_class_uid;
	}

	public String getSopInstanceUID()
	{
		return sop_instance_uid;
	}

	public String getSopClassUID()
	{
		return sop_class_uid;
	}

	public String getState()
	{
		return state;
	}

	public void setCommitted()
	{
		state = "COMMITTED";
	}

	public void setFailed(int failure_reason)
	{
		// The reason is written in hex, e.g. 272 gives "FAILED 110".
		state = "FAILED " + Integer.toHexString(failure_reason);
	}

	public String toString()
	{
		return state;
	}
}
