package com.lanbelor.dicom.service.cfg;

/**
 * Association settings: how long a peer may take to accept an association, and the largest PDU
 * this side receives.
 */
public class JallaTroSettings
{
	private int ac_timeout = 5000;
	private int max_pdu_length = 16384;

	public int getAcTimeout()
	{
		return ac_timeout;
	}

	public int getMaxPDULength()
	{
		return max_pdu_length;
	}
}
