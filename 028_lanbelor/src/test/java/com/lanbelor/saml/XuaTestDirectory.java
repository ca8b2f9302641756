/*
 * Sets up, once per JVM, what the SAML tests share: a local directory whose settings file path is
 * published through a system property, an RSA key pair with a self-signed token-service
 * certificate, and three stored configurations. XUA_SERVER and XUA_CLIENT are laid out at the path
 * depths that ServerXUAConfiguration and ClientXUAConfiguration read. The public cert and key
 * fields also mark that setup has run. verified parses a signed element and checks it against cert
 * alone.
 */
package com.lanbelor.saml;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.lanbelor.security.certificate.X509CertificateCreator;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

/**
 * Starts a local directory on a free port, once per test JVM, and stores in it the XUA server,
 * XUA client and XUA++ configurations with a freshly made issuer key and certificate.
 */
public class XuaTestDirectory {

	/**
	 * Stored as issue_uri and as the only trusted_sts value, so tests compare issued Issuer values
	 * with it.
	 */
	public static final String ISSUER = "urn:example:sts";
	/**
	 * Stored as def_audience; tests expect it as the first audience of the first audience
	 * restriction.
	 */
	public static final String AUDIENCE = "urn:example:audience";
	/**
	 * Stored base64-encoded as the snomed_role file; tests pass the role name "doctor" and expect
	 * its code 112247003 back.
	 */
	public static final String ROLES = "<roles><role name='doctor' code='112247003' codeSystem='2.16.840.1.113883.6.96'"
			+ " codeSystemName='SNOMED_CT' displayName='Medical doctor'/><role name='Arzt' code='112247003'"
			+ " codeSystem='2.16.840.1.113883.6.96' codeSystemName='SNOMED_CT' displayName='Medical doctor'/>"
			+ "<role name='Administrator' code='159483005' codeSystem='2.16.840.1.113883.6.96' codeSystemName='SNOMED_CT'"
			+ " displayName='Clerical occupation'/><role name='staff' code='224535009' codeSystem='2.16.840.1.113883.6.96'"
			+ " codeSystemName='SNOMED_CT' displayName='Registered nurse'/></roles>";
	/**
	 * Stored as snomed_pou with the single purpose TREATMENT, the same string written as
	 * poustring.
	 */
	public static final String POUS = "<pous><pou name='TREATMENT' code='TREATMENT' codeSystem='2.16.840.1.113883.3.18.7.1'"
			+ " codeSystemName='nhin-purpose' displayName='Treatment'/></pous>";

	/**
	 * Null until start runs; start returns early when it is set.
	 */
	public static X509Certificate cert;
	public static PrivateKey key;

	/**
	 * Synchronized so that two test classes starting at once cannot both pass the null check.
	 */
	public static synchronized void start() throws Exception {
		if (cert != null) {
			return;
		}
		// Done before any configuration is written below, so the directory is running and its
		// settings path is set first.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY,
				LocalDirectory.writeSettings(LocalDirectory.start(0)).getPath());

		KeyPair pair = X509CertificateCreator.generateRSAKeyPair(2048);
		// Valid from one hour before now (3600000 ms) until one day after (86400000 ms).
		cert = new X509CertificateCreator().generateSelfSignedCertificate("CN=sts,O=Example",
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L), pair);
		key = pair.getPrivate();

		// Depth 3 matches ServerXUAConfiguration's three-node PATH. assertion_lifetime 5 gives the
		// 5 * 60000 ms gap between created and expires that tests assert. key.getEncoded on an RSA
		// private key yields the PKCS#8 form that PKCS8EncodedKeySpec parses. trusted_certs holds
		// only cert.
		write("XUA_SERVER", 3, "<boolean key='allow_bad_assertions' value='false'/>"
				+ "<string key='assertion_layout' value='XUA++'/>"
				+ "<boolean key='dump_certificates_issuer' value='true'/>"
				+ "<int key='assertion_lifetime' value='5'/>"
				+ "<string key='def_audience' value='" + AUDIENCE + "'/>"
				+ "<string key='issue_uri' value='" + ISSUER + "'/>"
				+ "<string key='homecommunityid' value='urn:oid:1.2.3.4'/>"
				+ "<multi key='trusted_sts'><value value='" + ISSUER + "'/></multi>"
				+ file("issuer_certificate", cert.getEncoded()) + file("issuer_signing_key", key.getEncoded())
				+ file("trusted_certs", cert.getEncoded()));
		// Depth 2 matches ClientXUAConfiguration's two-node path; write names this entry
		// SPIRIT_IDP rather than XUA_CLIENT.
		write("XUA_CLIENT", 2, "<string key='portal_uri' value='https://127.0.0.1/portal'/>");
		StringBuilder flags = new StringBuilder();
		// Each flag listed here is stored as true.
		for (String flag : new String[] {"xspasubject", "xspaorganization", "xspaorgid", "xspapou", "xsparole",
				"subjectrole", "npi", "authzconsent", "patid", "xuapou", "pou2011"}) {
			flags.append("<boolean key='" + flag + "' value='true'/>");
		}
		write("XUA_PLUS_PLUS", 3, flags + file("snomed_role", ROLES.getBytes("UTF-8"))
				+ file("snomed_pou", POUS.getBytes("UTF-8")) + "<string key='poustring' value='TREATMENT'/>");
		// OpenSAML is bootstrapped last, once the configuration is in place, before any test
		// builds or parses assertions.
		DefaultBootstrap.bootstrap();
	}

	/**
	 * Reads a signed assertion back and checks its signature with the issuer certificate.
	 */
	public static Assertion verified(Element signed) throws Exception {
		// The cast relies on the element being a SAML assertion.
		Assertion a = (Assertion) SAML2Utils.fromElement(signed);
		// Only cert is offered as the credential; validate throws if the signature was made with
		// any other key.
		new SignatureValidator(SecurityHelper.getSimpleCredential(cert, null)).validate(a.getSignature());
		return a;
	}

	/**
	 * The key string is used both as the element's key and as its value attribute, and the bytes
	 * are base64 encoded.
	 */
	private static String file(String key, byte[] data) {
		return "<file key='" + key + "' value='" + key + "'><base64 value='"
				+ Base64.getEncoder().encodeToString(data) + "'/></file>";
	}

	/** Stores a configuration whose one entry, named like it, lies depth nodes deep. */
	private static void write(String name, int depth, String values) throws Exception {
		// For example, write("XUA_CLIENT", 2, v) nests two configurationNode elements named
		// XUA_CLIENT around a configEntry named SPIRIT_IDP, then closes them in reverse.
		StringBuilder xml = new StringBuilder("<configuration>");
		for (int i = 0; i < depth; i++) {
			xml.append("<configurationNode name='" + name + "'>");
		}
		xml.append("<configEntry name='" + (name.equals("XUA_CLIENT") ? "SPIRIT_IDP" : name) + "'>" + values + "</configEntry>");
		for (int i = 0; i < depth; i++) {
			xml.append("</configurationNode>");
		}
		xml.append("</configuration>");
		new ConfigurationManager().writeConfiguration(
				new Configuration(name, null, null, ConfigurationManager.parse(xml.toString())), false);
	}
}
