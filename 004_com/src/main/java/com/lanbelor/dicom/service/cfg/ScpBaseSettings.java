package com.lanbelor.dicom.service.cfg;

/**
 * Where a DICOM service provider listens, and the name it logs under.
 */
public class ScpBaseSettings
{
	private int port;
	private String scp_name;

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getScpName()
	{
		return scp_name;
	}

	public void setScpName(String scp_name)
	{
		this.scp_name = scp_name;
	}
}
