package com.lanbelor.dicom.service.util;

import com.lanbelor.dicom.service.cfg.AEDataBase;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connection to a remote AE: TLS when the AE names cipher suites, else plain TCP.
 */
public class DcmSrvSocketFac
{
	public Socket createSocket(AEDataBase ae) throws IOException
	{
		if (ae.getCipherSuites() == null)
			return new Socket(ae.getHostName(), ae.getPort());
		SSLSocket socket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(ae.getHostName(), ae.getPort());
		socket.setEnabledCipherSuites(ae.getCipherSuites());
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		return socket;
	}
}
