/*
 * Turns one EbMessageServiceParameter into a JavaMail MimeMessage, using the SMTP settings given
 * at construction. It builds a session from those settings and serializes the SOAP envelope as the
 * root part of a multipart/related body. Each SOAP attachment follows as a part of its own, and
 * then the message is addressed. The message is returned, not sent; the session inside it carries
 * the host, port, TLS and login settings.
 */
package com.lanbelor.xds.io.offline.mail;

import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.mail.iap.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Builds the e-mail of XDR by e-mail: a multipart/related body with the SOAP envelope as its
 * root part and each attachment (document) of the SOAP message as a part of its own, named by
 * its Content-ID.
 */
public class MimeMessageBuilder
{
	/**
	 * Shared by every call; it may be null, but ebMessageService then refuses to build anything.
	 */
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
		// Checked before any session or part is built, so a missing server fails fast with nothing
		// half made.
		if (connector == null || connector.getHost() == null)
			throw new ConnectionException("No SMTP server configured");
		Properties properties = new Properties();
		properties.put("mail.smtp.host", connector.getHost());
		properties.put("mail.smtp.port", String.valueOf(connector.getPort()));
		properties.put("mail.smtp.starttls.enable", String.valueOf(connector.isStartTLS()));
		Session session;
		// Authentication is switched on only when a user is set; the password is passed as stored,
		// null included.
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
		// Applies pending SAAJ changes so the envelope and attachments read below are the final
		// ones.
		soap.saveChanges();
		// The type parameter tells the mail reader that the root part is a SOAP 1.2 envelope.
		MimeMultipart related = new MimeMultipart("related; type=\"application/soap+xml\"");
		ByteArrayOutputStream envelope = new ByteArrayOutputStream();
		// Serialized as UTF-8 so the bytes match the charset declared on the root part.
		new XmlSerializer("UTF-8").serialize(soap.getSOAPPart().getEnvelope().getOwnerDocument(), envelope);
		MimeBodyPart root = new MimeBodyPart();
		root.setDataHandler(new DataHandler(new ByteArrayDataSource(envelope.toByteArray(), "application/soap+xml; charset=UTF-8")));
		root.setContentID("<soap-envelope>");
		related.addBodyPart(root);
		for (Iterator<?> it = soap.getAttachments(); it.hasNext();)
		{
			AttachmentPart attachment = (AttachmentPart) it.next();
			MimeBodyPart part = new MimeBodyPart();
			// Raw bytes and the original content type are copied, and the Content-ID is kept, so
			// references in the envelope still resolve to this part.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getRawContentBytes(), attachment.getContentType())));
			part.setContentID(attachment.getContentId());
			related.addBodyPart(part);
		}

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(connector.getFrom()));
		// InternetAddress.parse takes a comma-separated list, so "a@host, b@host" yields two TO
		// recipients.
		message.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(parameter.getTo()));
		message.setSubject(parameter.getSubject());
		message.setContent(related);
		// Fills in headers such as Message-ID, which getEmailInfo reads from a sent message.
		message.saveChanges();
		return message;
	}
}
