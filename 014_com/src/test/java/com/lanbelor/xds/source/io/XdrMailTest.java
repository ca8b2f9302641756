/*
 * Sends a two-document XDR Provide and Register message through a local GreenMail SMTP server and
 * checks what arrives. MetadataCreator makes the metadata, RequestDocumentV3 converts it, and the
 * result is wrapped in the request element and packed with the files as SOAP attachments. A fresh
 * server is started before the test and stopped after it.
 */
package com.lanbelor.xds.source.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.offline.mail.EbMessageServiceParameter;
import com.lanbelor.xds.io.offline.mail.MailConnectorParameter;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.source.metadata.MetadataCreator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.lanbelor.junit.TestTools;

/**
 * XDR by e-mail: a Provide and Register message with two documents, sent to an SMTP server.
 */
public class XdrMailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;

	@Before
	public void start() {
		// A dynamic port avoids clashes with other SMTP listeners on the test machine.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
	}

	@After
	public void stop() {
		smtp.stop();
	}

	@Test
	public void provideAndRegisterByMail() throws Exception {
		SourceDocument[] items = new SourceDocument[2];
		for (int i = 0; i < 2; i++) {
			// Test PDFs are copied to temporary files named 1.pdf and 2.pdf, since each
			// SourceDocument is built from a File.
			File f = tmp.newFile((i + 1) + ".pdf");
			try (InputStream in = TestTools.getInputStream("testData/docs/" + (i + 1) + ".pdf")) {
				Files.write(f.toPath(), in.readAllBytes());
			}
			items[i] = new SourceDocument(f, XdsSourceTest.document("Document " + i, XdsSourceTest.PATIENT));
		}
		Document v3 = new RequestDocumentV3().convertToV3(new MetadataCreator(items, XdsSourceTest.submissionSet(XdsSourceTest.PATIENT), null).create());
		// The converted lcm request is imported under a new ProvideAndRegisterDocumentSetRequest
		// root in the XDS.b namespace.
		Document request = v3.getImplementation().createDocument("urn:ihe:iti:xds-b:2007", "ProvideAndRegisterDocumentSetRequest", null);
		request.getDocumentElement().appendChild(request.importNode(v3.getDocumentElement(), true));

		XdsSourceRequest offline = new XdsSourceRequest();
		// The endpoint is a mailto address; the document attachments are built separately and
		// passed in with the request.
		SOAPMessage message = offline.createSoapAttachment(
				new SoapParameter(new XdsB12Endpoint("mailto:repository@example.org", null), "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"),
				request, offline.createSoapAttachment(items, "urn:ihe:iti:xds-b:2007", "Document"));
		String info = offline.smtpSoapRequest(new MailConnectorParameter("127.0.0.1", smtp.getSmtp().getPort(), null, null, "source@example.org"),
				new EbMessageServiceParameter("repository@example.org", "XDR submission", message));
		assertTrue(info, info.startsWith("Message-ID: "));

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("XDR submission", received[0].getSubject());
		assertTrue(received[0].getContentType(), received[0].getContentType().startsWith("multipart/related"));
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		// The message has three parts: the SOAP envelope first, then one part per document in item
		// order, compared byte for byte below.
		assertEquals(3, parts.getCount());
		assertTrue(new String(parts.getBodyPart(0).getInputStream().readAllBytes(), "UTF-8").contains("ProvideAndRegisterDocumentSetRequest"));
		for (int i = 0; i < 2; i++)
			assertArrayEquals(Files.readAllBytes(items[i].getDocument().toPath()), parts.getBodyPart(i + 1).getInputStream().readAllBytes());

		// With a null SMTP host, the test expects this text to be returned rather than an
		// exception to be thrown.
		String refused = offline.smtpSoapRequest(new MailConnectorParameter(null, 25, null, null, "source@example.org"),
				new EbMessageServiceParameter("repository@example.org", "XDR submission", message));
		assertEquals("No SMTP server configured", refused);
	}
}
