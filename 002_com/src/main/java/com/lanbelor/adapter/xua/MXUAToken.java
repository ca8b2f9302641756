/*
 * Collects the SAML 2.0 Assertion elements of a SOAP header, checks them against the current time,
 * and moves them to and from a directory as files. A null message gives an empty holder, which
 * readTokensFromDir then fills. writeTokensToDir and readTokensFromDir share the tokenN.xml naming
 * from 0 upward, so a round trip keeps the order. isValidated turns true only after
 * validateAuthnAssertion accepts every assertion.
 */
package com.lanbelor.adapter.xua;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XUA tokens (SAML 2 assertions in the WS-Security header) of an incoming request; they are
 * kept as files token0.xml, token1.xml, ... beside a queued submission.
 */
public class MXUAToken {

	public static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";

	private final ArrayList<Element> assertions = new ArrayList<Element>();
	private boolean validated;

	public MXUAToken(SOAPMessage msg, ArchiveLogMessage log) throws Exception {
		// A null message or a message without a header leaves the list empty; readTokensFromDir
		// relies on this.
		SOAPHeader header = msg == null ? null : msg.getSOAPHeader();
		if (header != null) {
			// The search covers all descendants of the header, so an Assertion at any depth is
			// collected, in document order.
			NodeList list = header.getElementsByTagNameNS(SAML2, "Assertion");
			for (int i = 0; i < list.getLength(); i++)
				assertions.add((Element) list.item(i));
		}
		log.addFine("MXUAToken found " + assertions.size() + " assertions");
	}

	public boolean hasAssertion() { return !assertions.isEmpty(); }

	public boolean isValidated() { return validated; }

	/**
	 * Validates the authentication assertions: each must hold an AuthnStatement and, where it has
	 * Conditions, be valid now (NotBefore, NotOnOrAfter).
	 */
	public void validateAuthnAssertion(SOAPMessage msg, String remoteAddr, boolean throwError, ArchiveLogMessage log) throws Exception {
		// One instant is taken for the whole loop, so every assertion is judged against the same
		// moment.
		Instant now = Instant.now();
		for (Element a : assertions) {
			String error = null;
			if (a.getElementsByTagNameNS(SAML2, "AuthnStatement").getLength() == 0)
				error = "no AuthnStatement";
			NodeList cond = a.getElementsByTagNameNS(SAML2, "Conditions");
			if (cond.getLength() > 0) {
				String nb = ((Element) cond.item(0)).getAttribute("NotBefore"), na = ((Element) cond.item(0)).getAttribute("NotOnOrAfter");
				// NotBefore is inclusive and NotOnOrAfter is exclusive: at exactly NotOnOrAfter
				// the assertion is already expired. Instant.parse throws on a value that is not an
				// ISO instant, and that exception leaves the method whatever throwError says.
				if (nb.length() > 0 && now.isBefore(Instant.parse(nb)))
					error = "not yet valid (NotBefore " + nb + ")";
				// A later check overwrites the message of an earlier one, so an assertion that
				// both lacks an AuthnStatement and has expired is reported as expired.
				if (na.length() > 0 && !now.isBefore(Instant.parse(na)))
					error = "expired (NotOnOrAfter " + na + ")";
			}
			// The first failing assertion ends the method and validated stays false. Without
			// throwError the failure shows only in the log and in isValidated.
			if (error != null) {
				log.addWarn("MXUAToken assertion " + a.getAttribute("ID") + " from " + remoteAddr + " invalid: " + error);
				if (throwError)
					throw new Exception("XUA assertion invalid: " + error);
				return;
			}
		}
		// This is also reached when there are no assertions at all.
		validated = true;
	}

	public void writeTokensToDir(File dir, ArchiveLogMessage log) throws Exception {
		for (int i = 0; i < assertions.size(); i++)
			try (OutputStream out = new FileOutputStream(new File(dir, "token" + i + ".xml"))) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(assertions.get(i)), new StreamResult(out));
			}
		log.addFine("MXUAToken wrote " + assertions.size() + " tokens to " + dir);
	}

	public static MXUAToken readTokensFromDir(File dir, ArchiveLogMessage log) throws Exception {
		MXUAToken token = new MXUAToken(null, log);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Reading stops at the first missing index, so a gap in the numbering ends the list.
		for (int i = 0; new File(dir, "token" + i + ".xml").exists(); i++)
			token.assertions.add(dbf.newDocumentBuilder().parse(new File(dir, "token" + i + ".xml")).getDocumentElement());
		return token;
	}

	/** @return the assertions, null when there are none */
	public Element[] getAssertions(ArchiveLogMessage log) {
		// Gives null rather than an empty array, matching MXUADummyTokenHolder.getDummyAssertion.
		return assertions.isEmpty() ? null : assertions.toArray(new Element[0]);
	}
}
