package com.lanbelor.soap.fault;

/**
 * The Text of a SOAP 1.2 fault Reason.
 */
public class FaultReason
{
	private String value;

	public FaultReason(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
