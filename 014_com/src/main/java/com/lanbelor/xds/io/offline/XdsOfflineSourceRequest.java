package com.lanbelor.xds.io.offline;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.xml.XdsSourceConfiguration;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.xds.ssl.XdsSSLSocketSetup;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * SOAP client of an XDS source. Built without a source, a source of the defaults stands for it
 * and HTTPS uses no key stores of its own; built with one, HTTPS uses the source's key stores when it has them.
 */
public class XdsOfflineSourceRequest extends SoapClient
{
	private XdsSource xdsSource = null;

	public XdsOfflineSourceRequest()
	{
		// no source configured: its defaults apply (the success audit is written)
		this.xdsSource = new XdsSource(null);
	}

	/**
	 * @throws Exception when the source is null; errors of the TLS set-up are printed and the
	 *         source is used without TLS keys
	 */
	public XdsOfflineSourceRequest(XdsSource source) throws Exception
	{
		if (source == null)
			throw new Exception("Source cannot be null");
		try
		{
			XdsSSLSocketSetup.getInstance().setupSSL(source);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.xdsSource = source;
	}

	/**
	 * @throws Exception when the configuration is null or its TLS settings are incomplete
	 */
	public XdsOfflineSourceRequest(XdsSourceConfiguration source) throws Exception
	{
		if (source == null)
			throw new Exception("Source configuration cannot be null");
		if (source.isSSLPossible())
		{
			HttpsSocketSetup setup = HttpsSocketSetup.getInstance();
			setup.setupSSL(setup.getPrivateKeyManager(source.getPrivateCertificate(), source.getPrivateCertificatePassword().toCharArray()),
					setup.getTrustedKeyManager(source.getTrustedCertificate(), source.getTrustedCertificatePassword().toCharArray()));
		}
		this.xdsSource = source.getXdsSource();
	}

	public XdsSource getXdsSource()
	{
		return xdsSource;
	}

	/**
	 * @return the whole SOAP envelope of a response as text
	 */
	protected String getResponseMessage(SOAPMessage message) throws SOAPException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			new XmlSerializer().serialize(message.getSOAPPart().getEnvelope().getOwnerDocument(), baos);
		}
		catch (IOException e)
		{
			throw new SOAPException(e.getMessage());
		}
		return baos.toString();
	}

	/**
	 * @return Message-ID, recipients and subject of a sent e-mail
	 */
	protected String getEmailInfo(MimeMessage message)
	{
		try
		{
			return "Message-ID: " + message.getMessageID() + ", To: " + Arrays.toString(message.getAllRecipients()) + ", Subject: " + message.getSubject();
		}
		catch (MessagingException e)
		{
			return e.getMessage();
		}
	}
}
