package com.lanbelor.adapter.xua;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XUA tokens an adapter sends with its own requests when it has none of a user: an unsigned
 * SAML 2.0 assertion of the configured user with the organisation and role as XSPA attributes,
 * one per configuration, kept for the process.
 */
public class MXUADummyTokenHolder {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final MXUADummyTokenHolder instance = new MXUADummyTokenHolder();
	private final HashMap<MXUADummyTokenCfg, Element[]> tokens = new HashMap<MXUADummyTokenCfg, Element[]>();

	public static MXUADummyTokenHolder instnace() {
		return instance;
	}

	/** @return the assertion of the configuration, none when it names no user */
	public synchronized Element[] getDummyAssertion(MXUADummyTokenCfg cfg, ArchiveLogMessage log) throws Exception {
		if (!cfg.isShouldCreate())
			return null;
		Element[] token = tokens.get(cfg);
		if (token == null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element assertion = doc.createElementNS(SAML, "saml2:Assertion");
			assertion.setAttribute("ID", "_" + UUID.randomUUID());
			assertion.setAttribute("Version", "2.0");
			assertion.setAttribute("IssueInstant", java.time.Instant.now().toString());
			add(assertion, "Issuer", cfg.getOrganisation());
			add(add(assertion, "Subject", null), "NameID", cfg.getUser());
			Element statement = add(assertion, "AttributeStatement", null);
			attribute(statement, "urn:oasis:names:tc:xspa:1.0:subject:organization", cfg.getOrganisation());
			attribute(statement, "urn:oasis:names:tc:xacml:2.0:subject:role", cfg.getRole());
			doc.appendChild(assertion);
			tokens.put(cfg, token = new Element[] { assertion });
			log.addInfo("MXUADummyTokenHolder created assertion of " + cfg.getUser());
		}
		return token;
	}

	private static void attribute(Element statement, String name, String value) {
		if (value == null)
			return;
		Element attr = add(statement, "Attribute", null);
		attr.setAttribute("Name", name);
		add(attr, "AttributeValue", value);
	}

	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(SAML, "saml2:" + name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}
