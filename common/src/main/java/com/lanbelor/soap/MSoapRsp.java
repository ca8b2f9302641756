package com.lanbelor.soap;

import com.lanbelor.soap.io.HttpSOAPConnection;

import java.security.cert.Certificate;

import javax.xml.soap.SOAPMessage;

/**
 * A SOAP response with the connection it came over, the server's certificates (https only) and
 * the duration of the call in milliseconds.
 */
public class MSoapRsp
{
	private SOAPMessage soapMsg;
	private HttpSOAPConnection connection;
	private Certificate[] serverCerts;
	private long duration;

	public MSoapRsp(SOAPMessage soapMsg, HttpSOAPConnection connection, Certificate[] serverCerts, long duration)
	{
		this.soapMsg = soapMsg;
		this.connection = connection;
		this.serverCerts = serverCerts;
		this.duration = duration;
	}

	public SOAPMessage getSoapMsg()
	{
		return soapMsg;
	}

	public HttpSOAPConnection getConnection()
	{
		return connection;
	}

	public Certificate[] getServerCerts()
	{
		return serverCerts;
	}

	public long getDuration()
	{
		return duration;
	}
}
