package com.lanbelor.xds.io.offline.mail;

import com.sun.mail.iap.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Builds the e-mail of XDR by e-mail: its body is the SOAP message as sent over HTTP (a
 * multipart/related MTOM package or a single SOAP part), with the SOAP content type.
 */
public class MimeMessageBuilder
{
	private MailConnectorParameter connector = null;

	public MimeMessageBuilder(MailConnectorParameter connector)
	{
		this.connector = connector;
	}

	/**
	 * @throws ConnectionException when no SMTP server is configured
	 */
	public MimeMessage ebMessageService(EbMessageServiceParameter parameter) throws IOException, ConnectionException, SOAPException, MessagingException
	{
		if (connector == null || connector.getHost() == null)
			throw new ConnectionException("No SMTP server configured");
		Properties properties = new Properties();
		properties.put("mail.smtp.host", connector.getHost());
		properties.put("mail.smtp.port", String.valueOf(connector.getPort()));
		properties.put("mail.smtp.starttls.enable", String.valueOf(connector.isStartTLS()));
		Session session;
		if (connector.getUser() != null)
		{
			properties.put("mail.smtp.auth", "true");
			session = Session.getInstance(properties, new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(connector.getUser(), connector.getPassword());
				}
			});
		}
		else
			session = Session.getInstance(properties);

		SOAPMessage soap = parameter.getMessage();
		soap.saveChanges();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		soap.writeTo(body);
		String content_type = soap.getMimeHeaders().getHeader("Content-Type")[0];

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(connector.getFrom()));
		message.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(parameter.getTo()));
		message.setSubject(parameter.getSubject());
		message.setDataHandler(new DataHandler(new ByteArrayDataSource(body.toByteArray(), content_type)));
		message.setHeader("Content-Type", content_type);
		message.saveChanges();
		return message;
	}
}
