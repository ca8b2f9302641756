/*
 * Checks that MetadataWrapper builds an EntitiesDescriptor for a portal and an identity provider
 * whose signature validates with the directory certificate. It also checks that
 * SAMLResponseBuilder wraps a signed XUA token into a Response that carries no signature of its
 * own and keeps its fields through a round trip to DOM and back. The directory is started once for
 * the class before either test.
 */
package com.lanbelor.saml.metadata;

import static com.lanbelor.saml.XuaTestDirectory.AUDIENCE;
import static com.lanbelor.saml.XuaTestDirectory.ISSUER;
import static com.lanbelor.saml.XuaTestDirectory.cert;
import static com.lanbelor.saml.XuaTestDirectory.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.XuaTestDirectory;
import com.lanbelor.saml.issuer.SAMLResponseBuilder;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;

/**
 * Signed SAML metadata of the portal and the identity provider, and an unsigned Response.
 */
public class MetadataAndResponseTest {

	@BeforeClass
	public static void directory() throws Exception {
		XuaTestDirectory.start();
	}

	@Test
	public void metadataOfPortalAndIdentityProviderIsSigned() throws Exception {
		// The descriptors come out in call order: the portal entity first and the identity
		// provider second, as the asserts below read them.
		EntitiesDescriptor md = (EntitiesDescriptor) SAML2Utils.fromElement(new MetadataWrapper().createMetadata(
				"https://127.0.0.1/portal/acs", "Portal", "Clinic A", "Clinic A", "en", "https://127.0.0.1/",
				"John", "Doe", "jdoe@example.org", "+1 555 0100", "portal", "https://127.0.0.1/idp/sso", "idp"));
		// Validates the signature over the whole EntitiesDescriptor with the certificate's public
		// key; no private key is needed to verify. OpenSAML's SignatureValidator throws
		// ValidationException on a mismatch, which fails the test.
		new SignatureValidator(SecurityHelper.getSimpleCredential(cert, null)).validate(md.getSignature());
		assertEquals("portal", md.getEntityDescriptors().get(0).getEntityID());
		assertEquals("idp", md.getEntityDescriptors().get(1).getEntityID());
		// Looks up the portal's service provider role by the SAML 2.0 protocol URI, then reads the
		// first assertion consumer service from it.
		SPSSODescriptor sp = md.getEntityDescriptors().get(0).getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
		assertEquals("https://127.0.0.1/portal/acs", sp.getAssertionConsumerServices().get(0).getLocation());
	}

	@Test
	public void responseWrapsTheAssertionsUnsigned() throws Exception {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Response"), "Response");
		// Any signed token serves here; the test only checks that its ID survives inside the
		// Response.
		Assertion token = (Assertion) SAML2Utils.fromElement(new XUASignedTokenIssuer(l).createXUAToken(ISSUER, "jdoe",
				null, null, 5, cert, key, new String[] {AUDIENCE}));
		Response r = new SAMLResponseBuilder().buildUnsignedResponse(new Assertion[] {token}, "https://127.0.0.1/portal/acs",
				"_request1", ISSUER, StatusCode.SUCCESS_URI, "ok", l);
		// Marshals to DOM and unmarshals again, so the checks see what a receiver would parse
		// rather than the in-memory object.
		Response back = (Response) SAML2Utils.fromElement(SAML2Utils.toElement(r));
		assertEquals("_request1", back.getInResponseTo());
		assertEquals(StatusCode.SUCCESS_URI, back.getStatus().getStatusCode().getValue());
		assertEquals(token.getID(), back.getAssertions().get(0).getID());
		// The Response itself is left without a signature; the token inside keeps its own.
		assertNull(back.getSignature());
	}
}
