package com.lanbelor.dicom.service.cfg;

/**
 * A remote application entity: AE title, host and port, and the TLS cipher suites to reach it
 * with (null for plain TCP).
 */
public class AEDataBase
{
	private String aet;
	private String host_name;
	private int port;
	private String[] cipher_suites;

	public AEDataBase(String aet, String host_name, int port, String[] cipher_suites)
	{
		this.aet = aet;
		this.host_name = host_name;
		this.port = port;
		this.cipher_suites = cipher_suites;
	}

	public String getAet()
	{
		return aet;
	}

	public String getHostName()
	{
		return host_name;
	}

	public int getPort()
	{
		return port;
	}

	public String[] getCipherSuites()
	{
		return cipher_suites;
	}
}
