package com.lanbelor.soap.fault;

/**
 * The Value of a SOAP 1.2 fault Code, e.g. "env:Sender".
 */
public class FaultCode
{
	private String value;

	public FaultCode(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
