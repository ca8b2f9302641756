package com.lanbelor.soap.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Posts a SOAP message over HTTP or HTTPS and reads the answer. A session is sent as the Cookie
 * header, an authorization as the Authorization header; the service name, when given, as the
 * User-Agent. After an https call the server's certificates are kept.
 */
public class HttpSOAPConnection
{
	private String service;
	private int connectionTimeout = 0;
	private int readTimeout = 0;
	private HttpURLConnection connection = null;
	private Certificate[] serverCerts = null;

	public HttpSOAPConnection(String service)
	{
		this.service = service;
	}

	public void setConnectionTimeout(int timeout)
	{
		this.connectionTimeout = timeout;
	}

	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}

	/**
	 * @return the response message, or null when the server answered with an empty body
	 * @throws SOAPException when the call fails or the server answers with an HTTP error that
	 * carries no SOAP message
	 */
	public SOAPMessage call(SOAPMessage request, URL endpoint, String session, String authorization) throws SOAPException
	{
		try {
			if (request.saveRequired()) request.saveChanges();
			connection = (HttpURLConnection) endpoint.openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			for (Iterator<?> it = request.getMimeHeaders().getAllHeaders(); it.hasNext();) {
				MimeHeader header = (MimeHeader) it.next();
				connection.addRequestProperty(header.getName(), header.getValue());
			}
			if (service != null) connection.setRequestProperty("User-Agent", service);
			if (session != null) connection.setRequestProperty("Cookie", session);
			if (authorization != null) connection.setRequestProperty("Authorization", authorization);

			try (OutputStream out = connection.getOutputStream()) {
				request.writeTo(out);
			}
			int status = connection.getResponseCode();
			if (connection instanceof HttpsURLConnection) {
				serverCerts = ((HttpsURLConnection) connection).getServerCertificates();
			}
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = in == null ? new byte[0] : readAll(in);
			String contentType = connection.getContentType();
			boolean soap = contentType != null && (contentType.contains("soap+xml") || contentType.contains("text/xml") || contentType.contains("multipart/related"));
			if (status >= 400 && !(soap && body.length > 0)) {
				throw new SOAPException("HTTP " + status + " " + connection.getResponseMessage() + " from " + endpoint);
			}
			if (body.length == 0) return null;

			MimeHeaders headers = new MimeHeaders();
			for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
				if (e.getKey() == null) continue;
				for (String value : e.getValue()) headers.addHeader(e.getKey(), value);
			}
			return MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, new ByteArrayInputStream(body));
		} catch (IOException e) {
			throw new SOAPException(e.toString(), e);
		}
	}

	/**
	 * @return the certificates the https server presented, or null for http
	 */
	public Certificate[] getConnectedServerCerts()
	{
		return serverCerts;
	}

	public void close()
	{
		if (connection != null) connection.disconnect();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
