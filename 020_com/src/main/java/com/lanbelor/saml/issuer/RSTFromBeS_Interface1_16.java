/*
 * Runs JUnit round-trip tests over WS-Trust request and response messages. Each test fills a
 * WSTrustContext with a token type and, for requests, a request type plus claims with a dialect or
 * a cancel or validate target. Requests go to WSTrustRSTBuilder; responses go, inside a list, to
 * WSTrustRSTRC_ResponseBuilder. The built DOM element is printed, passed to TestHelper with a
 * numbered interfaceN.xml name, and schema-checked. It is then parsed back through
 * SAML2Utilities.fromElement, and the SAML2Utilities getters must return the values that went in.
 * WSTrustLib.init runs once before any test, and the XMLUnit settings made in one test are static
 * and stay in force for later tests.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.SAMLObjectNotFoundException;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.wstrust.ConsentQueryAdapter;
import com.lanbelor.wstrust.GeneralWSTrustException;
import com.lanbelor.wstrust.GeneratedPoliciesContainer;
import com.lanbelor.wstrust.TRPatientID;
import com.lanbelor.wstrust.TRString;
import com.lanbelor.wstrust.WSTClaimTSConstants;
import com.lanbelor.wstrust.WSTrustContext;
import com.lanbelor.wstrust.WSTrustLib;
import com.lanbelor.wstrust.WSTrustRSTBuilder;
import com.lanbelor.wstrust.WSTrustRSTRC_ResponseBuilder;
import com.lanbelor.wstrust.claims.ElgaClaims;
import com.lanbelor.wstrust.claims.TRContainer;
import com.lanbelor.wstrust.claims.elgatoken.DocumentRestrictionContainer;
import com.lanbelor.wstrust.claims.elgatoken.ElgaTokenContainer;
import com.lanbelor.wstrust.claims.elgatoken.ProviderRestrictionContainer;
import com.lanbelor.wstrust.claims.elgatoken.ServiceRestrictionContainer;
import com.lanbelor.wstrust.claims.tr.ConsentQuery;
import com.lanbelor.wstrust.claims.tr.PatientID;
import com.lanbelor.wstrust.claims.tr.TRID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.opensaml.ws.wstrust.CancelTarget;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Test methods come in request/response pairs for each message kind. Each pair uses its own
 * control file name, from interface1.xml through interface16.xml. The three scrapbook tests at the
 * end only print what they build.
 */
public class RSTFromBeS_Interface1_16 {

	@BeforeClass
	public static void initialize() throws ConfigurationException {
		// Must come before any builder, parser or getter call in the tests below. No test calls it
		// again.
		WSTrustLib.init();
	}

	/**
	 * Builds an Issue request for the contact token type with five claims. It checks the
	 * serialized form and then parses it back, asserting that each claim is found by name and
	 * dialect with the value that was put in.
	 */
	@Test
	public void testKontaktBestaetigung_einbringen_Anfrage()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAMLObjectNotFoundException, SAXException,
			ParserConfigurationException {
		// Token type URI that the re-read at 105 must reproduce exactly, compared with URI.equals.
		URI tokenType = new URI("urn:elga:kbs:contact");
		// This is the WS-Trust 1.3 Issue request type, as opposed to the Cancel and Status URIs
		// used in later tests.
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		// The instant is normalized to UTC up front because Joda DateTime.equals also compares
		// zone and chronology. The read-back at 124 converts to UTC too, so both sides agree only
		// if both are converted. Without it, the same instant in the default zone would not be
		// equal.
		DateTime dtClaims = new DateTime("2012-08-14T09:25:15.248Z")
				.toDateTime(DateTimeZone.UTC);
		// The context is the only input to the builder. Every setter call below must happen before
		// the builder is constructed at 91.
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		// Claims are added as (name URI, XML Schema datatype URI, string value) triples. Values
		// are always text, even for dateTime.
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(new URI(
				"urn:tiani-spirit:bes:2013:claims:ident-method"), new URI(
				"http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:elga:identmethods:eCard");
		claims1.add(new URI("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				new URI("http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:oid:g.d.a.1.2.3");
		// The patient id is typed xs:string, not anyURI. Its carets and ampersands must come back
		// unchanged at 120, so the builder has to escape the ampersands in XML and the parser has
		// to restore them.
		claims1.add(new URI(
				"urn:oasis:names:tc:xacml:1.0:resource:resource-id"), new URI(
				"http://www.w3.org/2001/XMLSchema#string"),
				"PatID^^^&Domain&ISO");
		// Joda toString gives ISO-8601 text. For a UTC DateTime this ends in Z, which is the form
		// compared against the control file.
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:tr-date"), new URI(
				"http://www.w3.org/2001/XMLSchema#dateTime"), dtClaims.toString());
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:tr-type"), new URI(
				"http://www.w3.org/2001/XMLSchema#string"),
				"urn:elga:trtypes:Ambulanter_Kontakt");
		wstCtx.setClaims(claims1);
		// The dialect set here is the same string passed to each getWSTClaim call below. The
		// lookups are keyed by both claim name and dialect.
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		// The returned Element lives in its own owner Document. That Document is what gets printed
		// at 95.
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// The name selects the control file for this message. Each test uses a different number.
		TestHelper.checkControlXML("interface1.xml", el);
		// Runs after the control check, so a structural mismatch is reported before any schema
		// error.
		TestHelper.verifySchema(el);

		// Re-read the request
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		// fromElement returns a general object that is cast above to RequestSecurityToken. An
		// element of another kind would fail the cast with ClassCastException before this assert.
		Assert.assertNotNull(_RST);
		// Request and token type are read from the parsed object, not from the context. This
		// proves that both survived serialization.
		URI requestType1 = SAML2Utilities.getWSTRequestType(_RST);
		Assert.assertEquals(requestType, requestType1);
		URI tokenType1 = SAML2Utilities.getWSTTokenType(_RST);
		Assert.assertEquals(tokenType, tokenType1);

		// Claims
		String value_of_claim = SAML2Utilities.getWSTClaim(_RST,
				new URI("urn:tiani-spirit:bes:2013:claims:ident-method"),
				"urn:elga:bes:2013:claims");
		// Only the value string is compared. The datatype URI given at 73 is not read back.
		Assert.assertEquals("urn:elga:identmethods:eCard", value_of_claim);
		value_of_claim = SAML2Utilities.getWSTClaim(_RST,
				new URI("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("urn:oid:g.d.a.1.2.3", value_of_claim);
		value_of_claim = SAML2Utilities.getWSTClaim(_RST,
				new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("PatID^^^&Domain&ISO", value_of_claim);
		value_of_claim = SAML2Utilities.getWSTClaim(_RST,
				new URI("urn:tiani-spirit:bes:2013:claims:tr-date"),
				"urn:elga:bes:2013:claims");
		// The claim string is parsed with Joda and moved to UTC before comparing. Both sides of
		// equals then carry the same zone, as explained at 67.
		Assert.assertEquals(
				new DateTime(value_of_claim).toDateTime(DateTimeZone.UTC),
				dtClaims);
		value_of_claim = SAML2Utilities.getWSTClaim(_RST,
				new URI("urn:tiani-spirit:bes:2013:claims:tr-type"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("urn:elga:trtypes:Ambulanter_Kontakt",
				value_of_claim);
	}

	/**
	 * Builds the response to the contact issue request. The response carries only the token type
	 * and the TR id, and the test checks that one response comes back with both values intact.
	 */
	@Test
	public void testKontaktBestaetigungEinBringen_Antwort()
			throws URISyntaxException, IOException, TransformerException,
			GeneralSAMLException, GeneralWSTrustException, SAXException,
			ParserConfigurationException {
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:elga:kbs:contact");
		wstCtx.setTokenType(tokenType);
		// A relative URI with no scheme. toASCIIString returns the same text here because every
		// character is ASCII, and that text is what setTRId stores.
		URI idOfTr = new URI("idOfTheTR");
		wstCtx.setTRId(idOfTr.toASCIIString());
		// The response builder takes a list of contexts. One context here yields a collection of
		// exactly one response, which is what 161 asserts.
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		// Returns the collection element, which wraps every response built from the list.
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		TestHelper.checkControlXML("interface2.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstr = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// Size is checked before get(0), so an empty collection fails here and not with an
		// IndexOutOfBoundsException.
		Assert.assertEquals(rstr.size(), 1);
		// getTRID reads from the single response, not the collection, and must equal the string
		// passed to setTRId.
		String trIdSaved = SAML2Utilities.getTRID(rstr.get(0));
		Assert.assertEquals(trIdSaved, idOfTr.toASCIIString());
		URI tokenTypeSaved = SAML2Utilities.getWSTTokenType(rstr.get(0));
		// Token types are compared as ASCII strings here, not as URI objects as in the request
		// tests. The textual forms must match exactly.
		Assert.assertEquals(tokenType.toASCIIString(),
				tokenTypeSaved.toASCIIString());
	}

	/**
	 * TokenType=urn:elga:kbs:contact:ecard RequestType=Issue
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAMLObjectNotFoundException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testKontaktBestaetigungeEinbrigen_ECARD_Anfrage()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAMLObjectNotFoundException, SAXException,
			ParserConfigurationException {
		// Same Issue request type as the first test, but a different token type and a single
		// claim. The builder has to handle a claim set of size one.
		URI tokenType = new URI("urn:elga:kbs:contact:ecard");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		String ecardKb;
		// The value is sent as a string under an xs:base64Binary datatype. The test compares it as
		// text at 217, so no base64 decoding happens on either side.
		ecardKb = "BASE64-eCard_SAML2_KB";
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:ecardkb"),
				new URI("http://www.w3.org/2001/XMLSchema#base64Binary"),
				ecardKb);
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		wstCtx.setClaims(claims1);
		// The dialect must match the string passed to getWSTClaim at 214.
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Uses a different control file than the plain contact request, since the token type and
		// claim differ.
		TestHelper.checkControlXML("interface3.xml", el);
		TestHelper.verifySchema(el);
		org.opensaml.ws.wstrust.RequestSecurityToken rst = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		// No null check on rst precedes these calls. A failed parse would surface as an exception
		// in the getters.
		URI requestType1 = SAML2Utilities.getWSTRequestType(rst);
		Assert.assertEquals(requestType, requestType1);
		URI tokenType1 = SAML2Utilities.getWSTTokenType(rst);
		Assert.assertEquals(tokenType, tokenType1);
		String value_of_claim = SAML2Utilities.getWSTClaim(rst, 
				new URI("urn:tiani-spirit:bes:2013:claims:ecardkb"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("BASE64-eCard_SAML2_KB", value_of_claim);
	}

	/**
	 * Response to the eCard contact request. It is built the same way as the response at 134, but
	 * with the eCard token type and its own control file.
	 */
	@Test
	public void testKontaktBestaetigungeEinbrigen_ECARD_Antwort()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAMLObjectNotFoundException, SAXException,
			ParserConfigurationException {
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:elga:kbs:contact:ecard");
		// Only the token type differs from the plain contact response. The TR id text is the same.
		wstCtx.setTokenType(tokenType);
		URI idOfTr = new URI("idOfTheTR");
		wstCtx.setTRId(idOfTr.toASCIIString());
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// A separate control file is needed because the token type appears in the serialized
		// response.
		TestHelper.checkControlXML("interface4.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstr = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// One context in, one response out, as at 161.
		Assert.assertEquals(rstr.size(), 1);
		String trIdSaved = SAML2Utilities.getTRID(rstr.get(0));
		// The saved id comes back as the same string that went into setTRId.
		Assert.assertEquals(trIdSaved, idOfTr.toASCIIString());
		URI tokenTypeSaved = SAML2Utilities.getWSTTokenType(rstr.get(0));
		// Compared as text, as in the plain contact response test.
		Assert.assertEquals(tokenType.toASCIIString(),
				tokenTypeSaved.toASCIIString());
	}

	/**
	 * Kontaktbestätigung als ungültig kennzeichnen -- REQUEST -- Cancel Request
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testKontaktbestaetigungAlsUngueltigKennzeichnen_Anfrage()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAXException, ParserConfigurationException {
		// The WS-Trust Cancel request type. In this test the builder gets a cancel target and no
		// claims or dialect.
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Cancel");
		URI tokenType = new URI("urn:elga:kbs:contact");
		// TRString wraps the id of the contact confirmation to cancel. Its string form is compared
		// against the parsed TRID at 299.
		TRString cancelTarget = new TRString("idOfTheTR");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setRequestType(requestType);
		wstCtx.setTokenType(tokenType);
		// The cancel target replaces the claims used by the Issue tests. No dialect is set on this
		// context.
		wstCtx.setCancelTarget(cancelTarget);
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the cancel request.
		TestHelper.checkControlXML("interface5.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		// Token type and request type both survive parsing unchanged.
		Assert.assertEquals(tokenType, SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,
				SAML2Utilities.getWSTRequestType(_RST));
		// getWSTCancelTarget returns a general object that is cast to the OpenSAML CancelTarget.
		org.opensaml.ws.wstrust.CancelTarget ct = (CancelTarget) SAML2Utilities
				.getWSTCancelTarget(_RST);
		// The CancelTarget's child element is read as an unknown XML object and cast to TRID. The
		// builder must therefore write the id as an element that parses into a TRID, or the cast
		// fails.
		TRID trid = (TRID) ct.getUnknownXMLObject();
		Assert.assertNotNull(trid);
		// getStringTrId on the request side must equal the parsed TRID value, which ties the two
		// representations together.
		Assert.assertEquals(cancelTarget.getStringTrId(), trid.getValue());
	}

	/**
	 * Kontaktbestätigung als ungültig kennzeichnen -- RESPONSE --
	 * Cancel/Revocation RSTR
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testKontaktbestaetigungAlsUngueltigKennzeichnen_Antwort()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAXException, ParserConfigurationException {
		// Token type for the cancel response. This context carries a cancelled flag instead of a
		// TR id.
		URI tokenType = new URI("urn:elga:kbs:contact.cancel");
		WSTrustContext ctx = new WSTrustContext();
		// Without this flag the lookup at 343 is expected to yield true, so the flag is what the
		// response must encode.
		ctx.setIsCancelled(true);
		ctx.setTokenType(tokenType);
		// As in the other responses, a list of one context yields a collection of one response.
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(ctx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the cancel response.
		TestHelper.checkControlXML("interface6.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection rstrc = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(rstrc);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstr = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(rstrc);
		// Exactly one response comes back for the single context.
		Assert.assertEquals(rstr.size(), 1);
		URI back = SAML2Utilities.getWSTTokenType(rstr.get(0));
		// URI equality of the token type read from the single response.
		Assert.assertEquals(back, tokenType);
		// Unlike the other getters, getWSTTokenIsCancelled takes the whole collection plus a token
		// type and selects by that type. Both booleans are boxed so assertEquals compares them as
		// objects.
		Assert.assertEquals(Boolean.valueOf(true),
				Boolean.valueOf(SAML2Utilities.getWSTTokenIsCancelled(rstrc, tokenType)));
	}

	/**
	 * Delegieren einer Kontaktbestätigung -- REQUEST
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAMLObjectNotFoundException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * 
	 */
	@Test
	public void delegierenEinerKontaktbestaetigung_Anfrage()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAMLObjectNotFoundException, SAXException,
			ParserConfigurationException {
		// Issue request for delegating a contact confirmation, using the Issue request type.
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		// The delegate token type, reused by the matching response test.
		URI tokenType = new URI("urn:elga:kbs:contact.delegate");
		ElgaClaims claims = new ElgaClaims();
		// Five claims follow. The two delegate claims repeat the values of the issuing-authority
		// and organization claims, so only the claim names tell them apart on read-back.
		claims.add(new URI("urn:elga:bes:2013:OIDIssuingAuthority"), new URI(
				"http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:oid:IssuingAuthority1");
		claims.add(new URI("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				new URI("http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:oid:g.d.a.1.2.3");
		claims.add(new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
				new URI("http://www.w3.org/2001/XMLSchema#string"),
				"PatID^^^&Domain&ISO");
		claims.add(new URI("urn:elga:bes:2013:OIDIssuingAuthorityDelegate"),
				new URI("http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:oid:IssuingAuthority1");
		claims.add(new URI("urn:elga:bes:2013:OrganizationIDDelegate"),
				new URI("http://www.w3.org/2001/XMLSchema#anyURI"),
				"urn:oid:g.d.a.1.2.3");
		// The context gets request type, token type, claims and dialect, as in the other Issue
		// tests.
		WSTrustContext ctx = new WSTrustContext();
		ctx.setRequestType(requestType);
		ctx.setTokenType(tokenType);
		ctx.setClaims(claims);
		// This test uses a different dialect string than the other Issue tests. Every getWSTClaim
		// call below passes that same string, or the lookups would not match.
		ctx.setDialect("urn:tiani-spirit:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(ctx);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the delegation request.
		TestHelper.checkControlXML("interface7.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		// Token type and request type are compared as URIs.
		Assert.assertEquals(tokenType, SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,
				SAML2Utilities.getWSTRequestType(_RST));
		// Each claim is looked up by name under the dialect set at 389.
		Assert.assertEquals(
				"urn:oid:IssuingAuthority1",
				SAML2Utilities.getWSTClaim(_RST, new URI(
						"urn:elga:bes:2013:OIDIssuingAuthority"),
						"urn:tiani-spirit:bes:2013:claims"));
		Assert.assertEquals(
				"urn:oid:g.d.a.1.2.3",
				SAML2Utilities.getWSTClaim(_RST, new URI(
						"urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
						"urn:tiani-spirit:bes:2013:claims"));

		// Patient and delegated OID and Organization
		Assert.assertEquals(
				"PatID^^^&Domain&ISO",
				SAML2Utilities.getWSTClaim(_RST, new URI(
						"urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
						"urn:tiani-spirit:bes:2013:claims"));
		// The delegate issuing-authority claim has the same value as the one at 405. Passing this
		// assert depends on the lookup matching on the claim name, not just on finding a value.
		Assert.assertEquals(
				"urn:oid:IssuingAuthority1",
				SAML2Utilities.getWSTClaim(_RST, new URI(
						"urn:elga:bes:2013:OIDIssuingAuthorityDelegate"),
						"urn:tiani-spirit:bes:2013:claims"));
		// Same situation for the delegate organization claim, whose value duplicates the one at
		// 410.
		Assert.assertEquals(
				"urn:oid:g.d.a.1.2.3",
				SAML2Utilities.getWSTClaim(_RST, new URI(
						"urn:elga:bes:2013:OrganizationIDDelegate"),
						"urn:tiani-spirit:bes:2013:claims"));
	}

	/**
	 * Delegieren einer Kontaktbestätigung -- RESPONSE
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAMLObjectNotFoundException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testDelegierenEinerKontaktbestaetigung_Antwort()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAMLObjectNotFoundException, SAXException,
			ParserConfigurationException {
		// Response to the delegation request. It carries the delegate token type and the id of the
		// delegated TR.
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:elga:kbs:contact.delegate");
		wstCtx.setTokenType(tokenType);
		// A distinct id text from the other response tests, so a control file holding the wrong id
		// would not match.
		URI idOfTr = new URI("idOfTheDelegatedTR");
		wstCtx.setTRId(idOfTr.toASCIIString());
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the delegation response.
		TestHelper.checkControlXML("interface8.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstr = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// One context yields one response.
		Assert.assertEquals(rstr.size(), 1);
		String trIdSaved = SAML2Utilities.getTRID(rstr.get(0));
		// The delegated id round-trips through getTRID.
		Assert.assertEquals(trIdSaved, idOfTr.toASCIIString());
		URI tokenTypeSaved = SAML2Utilities.getWSTTokenType(rstr.get(0));
		// Compared as text, as in the other response tests.
		Assert.assertEquals(tokenType.toASCIIString(),
				tokenTypeSaved.toASCIIString());
	}

	/**
	 * Kontaktbestätigungen eines Patienten abfragen -- REQUEST
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testKontaktbestaetigungenEinesPatientenAbfragen_Anfrage()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAXException, ParserConfigurationException {
		// The WS-Trust Status request type, used here to ask for a patient's contact
		// confirmations.
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Status");
		// List token type, also used for the first context of the response test.
		URI tokenType = new URI("urn:elga:kbs:contact:list");
		WSTrustContext ctx = new WSTrustContext();
		ctx.setRequestType(requestType);
		ctx.setTokenType(tokenType);
		// A TRPatientID becomes the validate target. There are no claims or dialect in this
		// request.
		ctx.setValidateTarget(new TRPatientID("PatID^^^&Domain&ISO"));
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(ctx);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the list request.
		TestHelper.checkControlXML("interface9.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		// Token type and request type are read back as URIs.
		Assert.assertEquals(tokenType, SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,
				SAML2Utilities.getWSTRequestType(_RST));
		// getWSTValidateTarget result is cast to the OpenSAML ValidateTarget and must be present.
		org.opensaml.ws.wstrust.ValidateTarget vt = (org.opensaml.ws.wstrust.ValidateTarget) SAML2Utilities
				.getWSTValidateTarget(_RST);
		Assert.assertNotNull(vt);
		// The target's child is read as an unknown XML object and cast to PatientID. The patient
		// id must therefore be written as an element that parses into that type.
		PatientID obj = (PatientID) vt.getUnknownXMLObject();
		// The patient id string, carets and ampersands included, comes back unchanged.
		Assert.assertEquals("PatID^^^&Domain&ISO", obj.getValue());
	}

	/**
	 * Kontaktbestätigungen eines Patienten abfragen -- RESPONSE
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testKontaktbestaetigungen_eines_Patienten_abfragen_Antwort()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAXException, ParserConfigurationException {
		// Builds a response with two contexts, each describing one TR. Each parsed response must
		// return its own token type and TR details in list order.
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:elga:kbs:contact:list");
		wstCtx.setTokenType(tokenType);
		// setTR(true) is set on both contexts before their TR fields. The details read at 590 and
		// 604 come from these fields.
		wstCtx.setTR(true);
		// The ident method contains a non-ASCII character. The assert at 591 proves that it
		// survives serialization and parsing.
		wstCtx.setIdentMethod("urn:elga:identmethods:BürgerCard");
		wstCtx.setProviderOID("urn:oid:g.d.a.1.2.3");
		wstCtx.setPatientID("PatID^^^&Domain&ISO");
		// The TR date is normalized to UTC so that the equals at 595 compares like with like, as
		// at 67.
		wstCtx.setTrDate(new DateTime("2012-08-14T09:25:15.248Z")
				.toDateTime(DateTimeZone.UTC));
		wstCtx.setTRType("urn:elga:trtypes:AmbulanterKontakt");
		wstCtx.setTRStatus("urn:elga:trstatus:valid");

		// The second context uses a distinct token type and distinct values in every field. A
		// response mixed up with the other one would fail at least one assert.
		WSTrustContext wstCtx2 = new WSTrustContext();
		URI tokenType2 = new URI("urn:elga:kbs:contact:list2");
		wstCtx2.setTokenType(tokenType2);
		wstCtx2.setTR(true);
		wstCtx2.setIdentMethod("urn:elga:identmethods:eCard");
		wstCtx2.setProviderOID("urn:oid:g.d.a.1.2.4");
		wstCtx2.setPatientID("PatID2^^^&Domain&ISO");
		wstCtx2.setTrDate(new DateTime("2013-07-14T09:25:15.248Z")
				.toDateTime(DateTimeZone.UTC));
		wstCtx2.setTRType("urn:elga:trtypes:Aufnahme");
		wstCtx2.setTRStatus("urn:elga:trstatus:invalid");

		// Insertion order matters. The asserts assume rstrList.get(0) comes from wstCtx and get(1)
		// from wstCtx2.
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		wstList.add(wstCtx2);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the two-entry list response.
		TestHelper.checkControlXML("interface10.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstrList = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// Two contexts give two responses in the collection.
		Assert.assertEquals(2, rstrList.size());

		org.opensaml.ws.wstrust.RequestSecurityTokenResponse rstr1 = rstrList.get(0);
		Assert.assertEquals(SAML2Utilities.getWSTTokenType(rstr1), new URI(
				"urn:elga:kbs:contact:list"));
		// getTRDetails collects ident method, provider OID, patient id, date, status and type from
		// one response into a TRContainer.
		TRContainer tr1 = SAML2Utilities.getTRDetails(rstr1);
		Assert.assertEquals(tr1.getIdentMethod(),
				"urn:elga:identmethods:BürgerCard");
		Assert.assertEquals(tr1.getTRProviderOid(), "urn:oid:g.d.a.1.2.3");
		Assert.assertEquals(tr1.getTRPatientId(), "PatID^^^&Domain&ISO");
		// Date equality needs both sides in UTC. The expected value is converted the same way as
		// at 550.
		Assert.assertEquals(tr1.getTRTrdate(), new DateTime(
				"2012-08-14T09:25:15.248Z").toDateTime(DateTimeZone.UTC));
		Assert.assertEquals(tr1.getTRTrstatus(), "urn:elga:trstatus:valid");
		Assert.assertEquals(tr1.getTRTrtype(),
				"urn:elga:trtypes:AmbulanterKontakt");

		org.opensaml.ws.wstrust.RequestSecurityTokenResponse rstr2 = rstrList.get(1);
		Assert.assertEquals(SAML2Utilities.getWSTTokenType(rstr2), new URI(
				"urn:elga:kbs:contact:list2"));
		// The same details are read from the second response, which must hold only wstCtx2's
		// values.
		TRContainer tr2 = SAML2Utilities.getTRDetails(rstr2);
		Assert.assertEquals(tr2.getIdentMethod(), "urn:elga:identmethods:eCard");
		Assert.assertEquals(tr2.getTRProviderOid(), "urn:oid:g.d.a.1.2.4");
		Assert.assertEquals(tr2.getTRPatientId(), "PatID2^^^&Domain&ISO");
		Assert.assertEquals(tr2.getTRTrdate(), new DateTime(
				"2013-07-14T09:25:15.248Z").toDateTime(DateTimeZone.UTC));
		Assert.assertEquals(tr2.getTRTrstatus(), "urn:elga:trstatus:invalid");
		Assert.assertEquals(tr2.getTRTrtype(), "urn:elga:trtypes:Aufnahme");
	}

	/**
	 * Consent Abfrage --------------------
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Test
	public void testConsentAbfrageBeispiel() throws URISyntaxException,
			GeneralSAMLException, GeneralWSTrustException, IOException,
			TransformerException, SAXException, ParserConfigurationException {
		// A consent query sent as a Status request for a different token type.
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Status");
		URI tokenType = new URI("urn:elga:pap");
		WSTrustContext ctx = new WSTrustContext();
		ctx.setRequestType(requestType);
		ctx.setTokenType(tokenType);
		// The adapter carries the patient id and two return flags. It becomes the validate target
		// in place of a TRPatientID.
		ConsentQueryAdapter cqa = new ConsentQueryAdapter();
		cqa.setPatientId_ForConsentQuery("PatID^^^&Domain&ISO");
		// True and false are chosen for the two flags so that a swapped mapping would fail the
		// asserts at 661 and 662.
		cqa.setReturnConsentData(true);
		cqa.setReturnSignedDoc(false);
		ctx.setValidateTarget(cqa);
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(ctx);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the consent query request.
		TestHelper.checkControlXML("interface11.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		Assert.assertEquals(tokenType, SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,
				SAML2Utilities.getWSTRequestType(_RST));
		org.opensaml.ws.wstrust.ValidateTarget vt = (org.opensaml.ws.wstrust.ValidateTarget) SAML2Utilities
				.getWSTValidateTarget(_RST);
		Assert.assertNotNull(vt);
		// The validate target's child is cast to ConsentQuery, which exposes the patient id and
		// both flags as separate elements.
		ConsentQuery obj = (ConsentQuery) vt.getUnknownXMLObject();
		Assert.assertEquals(obj.getPatientID().getValue(),
				"PatID^^^&Domain&ISO");
		// Two getValue calls unwrap the parsed flag to the value set at 637. The same applies to
		// the false flag at 662.
		Assert.assertTrue(obj.getReturnConsentData().getValue().getValue());
		Assert.assertFalse(obj.getReturnSignedDoc().getValue().getValue());
	}

	/**
	 * Consent Abfrage Antwort ----------------------
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	@Ignore
	@Test
	public void testConsentAbfrageAntwortBeispiel() throws URISyntaxException,
			GeneralSAMLException, GeneralWSTrustException, IOException,
			TransformerException, SAXException, ParserConfigurationException {
		// JUnit skips this test because of @Ignore. In a normal run, neither control file
		// interface12.xml nor the ElgaTokenContainer round trip is checked.
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:elga:pap");
		wstCtx.setTokenType(tokenType);
		// informations Elga Token
		ElgaTokenContainer etc = new ElgaTokenContainer();
		// The token container gets an opt-out flag, signed document text, one service restriction,
		// two provider restrictions and two document restrictions. The asserts read back the
		// restrictions in insertion order.
		etc.setOptOut(false);
		etc.setSignedDocData("Y29tZSBnaW9jaGlhbW8gaW4gaXRhbGlh");
		ServiceRestrictionContainer src = new ServiceRestrictionContainer();
		src.setService("eMedication");
		// Restrictions are added through the lists returned by the container's getters. No setter
		// for whole lists is called here.
		etc.getServiceRestrictions().add(src);
		ProviderRestrictionContainer prc1 = new ProviderRestrictionContainer();
		// Provider restrictions pair a day count with a provider id. Different counts of 10 and 30
		// let the asserts at 746 and 754 detect swapped entries.
		prc1.setDays(10);
		prc1.setProviderID("OIDOfGda1");
		ProviderRestrictionContainer prc2 = new ProviderRestrictionContainer();
		prc2.setDays(30);
		prc2.setProviderID("OIDOfGda2");
		etc.getProviderRestrictions().add(prc1);
		etc.getProviderRestrictions().add(prc2);
		DocumentRestrictionContainer drc1 = new DocumentRestrictionContainer();
		drc1.setId("XDSDocumentEntry.referenceIdList.1");
		DocumentRestrictionContainer drc2 = new DocumentRestrictionContainer();
		drc2.setId("XDSDocumentEntry.referenceIdList.2");
		etc.getDocumentRestrictions().add(drc1);
		etc.getDocumentRestrictions().add(drc2);

		// The token container is the only payload on this context besides the token type.
		wstCtx.setElgaToken(etc);
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		TestHelper.checkControlXML("interface12.xml", el);
		TestHelper.verifySchema(el);

		// The following evaluates if the resulting XML document is checked at
		// the receiver side.
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstrList = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// One context yields one response.
		Assert.assertEquals(1, rstrList.size());

		org.opensaml.ws.wstrust.RequestSecurityTokenResponse rstr1 = rstrList.get(0);
		Assert.assertEquals(SAML2Utilities.getWSTTokenType(rstr1), new URI(
				"urn:elga:pap"));
		// getElgaToken rebuilds the container from the single response.
		ElgaTokenContainer back = SAML2Utilities.getElgaToken(rstr1);
		Assert.assertNotNull(back);
		Assert.assertEquals(2, back.getDocumentRestrictions().size());
		// The list elements are cast to the container type before reading. Index 0 must be the
		// first restriction added, at 703.
		Assert.assertEquals(
				"XDSDocumentEntry.referenceIdList.1",
				((DocumentRestrictionContainer) back.getDocumentRestrictions()
						.get(0)).getId());
		Assert.assertEquals(
				"XDSDocumentEntry.referenceIdList.2",
				((DocumentRestrictionContainer) back.getDocumentRestrictions()
						.get(1)).getId());
		Assert.assertEquals(1, back.getServiceRestrictions().size());
		Assert.assertEquals(
				"eMedication",
				((ServiceRestrictionContainer) back.getServiceRestrictions()
						.get(0)).getService());
		Assert.assertEquals(2, back.getProviderRestrictions().size());
		// Days are compared as integers, 10 for the first provider and 30 for the second.
		Assert.assertEquals(
				10,
				((ProviderRestrictionContainer) back.getProviderRestrictions()
						.get(0)).getDays());
		Assert.assertEquals(
				"OIDOfGda1",
				((ProviderRestrictionContainer) back.getProviderRestrictions()
						.get(0)).getProviderID());
		Assert.assertEquals(
				30,
				((ProviderRestrictionContainer) back.getProviderRestrictions()
						.get(1)).getDays());
		Assert.assertEquals(
				"OIDOfGda2",
				((ProviderRestrictionContainer) back.getProviderRestrictions()
						.get(1)).getProviderID());
	}

	/**
	 * Consent Einbringen 1st RST Beispiel --------------------
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws SAMLObjectNotFoundException
	 */
	@Test
	public void testConsentEinbringen_erste_RST_Beispiel()
			throws URISyntaxException, GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			SAXException, ParserConfigurationException,
			SAMLObjectNotFoundException {
		// First consent submission request: an Issue with claims for the patient, the opt-out flag
		// and three restriction lists. Each list is read back with its own typed getter.
		URI tokenType = new URI("urn:elga:pap");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(new URI(
				"urn:oasis:names:tc:xacml:1.0:resource:resource-id"), new URI(
				"http://www.w3.org/2001/XMLSchema#string"),
				"PatID^^^&Domain&ISO");

		// The boolean is carried as the text false under xs:boolean and compared as text at 855.
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:is-opt-out"),
				new URI("http://www.w3.org/2001/XMLSchema#boolean"), "false");

		// The restriction containers are built first and passed as lists to the dedicated add
		// methods at 810, 815 and 820.
		ServiceRestrictionContainer src = new ServiceRestrictionContainer();
		src.setService("eMedication");
		ProviderRestrictionContainer prc1 = new ProviderRestrictionContainer();
		prc1.setDays(10);
		prc1.setProviderID("OIDOfGda1");
		ProviderRestrictionContainer prc2 = new ProviderRestrictionContainer();
		prc2.setDays(30);
		prc2.setProviderID("OIDOfGda2");
		DocumentRestrictionContainer drc1 = new DocumentRestrictionContainer();
		drc1.setId("XDSDocumentEntry.referenceIdList.1");
		DocumentRestrictionContainer drc2 = new DocumentRestrictionContainer();
		drc2.setId("XDSDocumentEntry.referenceIdList.2");

		// Each restriction list is added with a claim name URI and a schema-type URI.
		// Arrays.asList yields fixed-size lists in argument order, and that order is what the
		// getters return below.
		claims1.addServiceRestrictionList(new URI(
				"urn:tiani-spirit:bes:2013:claims:service-restriction-list"),
				new URI(
						"http://www.tiani-spirit.com/2013/BeS/TRSchema#service-restriction-list"),
				Arrays.asList(src));
		claims1.addProviderRestrictionList(new URI(
				"urn:tiani-spirit:bes:2013:claims:provider-restriction-list"),
				new URI(
						"http://www.tiani-spirit.com/2013/BeS/TRSchema#provider-restriction-list"),
				Arrays.asList(prc1, prc2));
		claims1.addDocumentRestrictionList(new URI(
				"urn:tiani-spirit:bes:2013:claims:document-restriction-list"),
				new URI(
						"http://www.tiani-spirit.com/2013/BeS/TRSchema#document-restriction-list"),
				Arrays.asList(drc1, drc2));
		wstCtx.setClaims(claims1);
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		// A context URI is set on the request. The second consent request at 1015 uses the same
		// value.
		wstCtx.setContext(new URI("sessionid"));

		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the first consent request.
		TestHelper.checkControlXML("interface13.xml", el);
		TestHelper.verifySchema(el);

		// Re-read the request
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		URI requestType1 = SAML2Utilities.getWSTRequestType(_RST);
		Assert.assertEquals(requestType, requestType1);
		URI tokenType1 = SAML2Utilities.getWSTTokenType(_RST);
		Assert.assertEquals(tokenType, tokenType1);

		// Claims
		String value_of_claim;
		// Plain claims are read with getWSTClaim under the dialect set at 826.
		value_of_claim = SAML2Utilities.getWSTClaim(_RST, new URI(
				"urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("PatID^^^&Domain&ISO", value_of_claim);
		value_of_claim = SAML2Utilities.getWSTClaim(_RST, new URI(
				"urn:tiani-spirit:bes:2013:claims:is-opt-out"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("false", value_of_claim);

		// Respective details
		List<ServiceRestrictionContainer> valueList = SAML2Utilities
				.getBeSServiceRestrictionList(_RST,
						new URI(
								"urn:tiani-spirit:bes:2013:claims:service-restriction-list"),
						"urn:elga:bes:2013:claims");
		Assert.assertNotNull(valueList);
		Assert.assertEquals(1, valueList.size());
		Assert.assertEquals("eMedication", valueList.get(0).getService());
		List<ProviderRestrictionContainer> valueList1 = SAML2Utilities
				.getBeSProviderRestrictionList(_RST,
						new URI(
								"urn:tiani-spirit:bes:2013:claims:provider-restriction-list"),
						"urn:elga:bes:2013:claims");
		Assert.assertNotNull(valueList1);
		// Two provider entries come back in insertion order: 10 days for the first id, 30 for the
		// second.
		Assert.assertEquals(2, valueList1.size());
		Assert.assertEquals(10, valueList1.get(0).getDays());
		Assert.assertEquals("OIDOfGda1", valueList1.get(0).getProviderID());
		Assert.assertEquals(30, valueList1.get(1).getDays());
		Assert.assertEquals("OIDOfGda2", valueList1.get(1).getProviderID());
		List<DocumentRestrictionContainer> valueList2 = SAML2Utilities
				.getBeSDocumentRestrictionList(_RST, new URI(
						"urn:tiani-spirit:bes:2013:claims:document-restriction-list"),
						"urn:elga:bes:2013:claims");
		Assert.assertNotNull(valueList2);
		// Two document restriction ids come back in insertion order.
		Assert.assertEquals(2, valueList2.size());
		Assert.assertEquals("XDSDocumentEntry.referenceIdList.1", valueList2
				.get(0).getId());
		Assert.assertEquals("XDSDocumentEntry.referenceIdList.2", valueList2
				.get(1).getId());

	}

	/**
	 * Consent Einbringen 1st RSTR ANTWORT Beispiel --------------------
	 * 
	 * @throws URISyntaxException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws TransformerException
	 * @throws SAMLObjectNotFoundException
	 * 
	 */
	@Test
	public void testConsent_Einbringen_RSTR_Antwort_Beispiel()
			throws URISyntaxException, SAXException, IOException,
			ParserConfigurationException, GeneralSAMLException,
			GeneralWSTrustException, TransformerException,
			SAMLObjectNotFoundException {
		// Response to the first consent request. It carries a container of generated policies, and
		// the returned policy documents must be XML-similar to the files they came from.
		URI tokenType = new URI("urn:elga:pap");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);

		// Both policy files are read as DOM Documents. Each becomes the single entry of its policy
		// list at 920 and 921.
		Document policyDeny = TestHelper.readGenericFile("spiritCfg/policies/denyAllPolicy.xml");
		Document policyPermit = TestHelper.readGenericFile("spiritCfg/policies/permitAllPolicy.xml");
		GeneratedPoliciesContainer gpc = new GeneratedPoliciesContainer();
		// The state id is stored with the policies but is not asserted after parsing.
		gpc.setStateID("12345");
		gpc.setIndividualRequestPolicies(Arrays.asList(policyDeny));
		gpc.setIndividualResponsePolicies(Arrays.asList(policyPermit));
		// The policies container is the payload of this response context.
		wstCtx.setGeneratedPolicies(gpc);
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// Control file for the consent response with policies.
		TestHelper.checkControlXML("interface14.xml", el);
		TestHelper.verifySchema(el);
		org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection _RSTRC = (org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RSTRC);
		List<org.opensaml.ws.wstrust.RequestSecurityTokenResponse> rstrList = SAML2Utilities
				.getWSTRequestSecurityTokenResponse(_RSTRC);
		// One context yields one response.
		Assert.assertEquals(1, rstrList.size());

		org.opensaml.ws.wstrust.RequestSecurityTokenResponse rstr1 = rstrList.get(0);
		Assert.assertEquals(SAML2Utilities.getWSTTokenType(rstr1), new URI(
				"urn:elga:pap"));
		// This overload of getGeneratedPolicies reads from a response. The request-side overload
		// at 1041 also needs a claim name and dialect.
		GeneratedPoliciesContainer back = SAML2Utilities
				.getGeneratedPolicies(rstr1);
		Assert.assertNotNull(back);
		// One request policy and one response policy come back, matching the single-element lists
		// set at 920 and 921.
		Assert.assertEquals(1, back.getIndividualRequestPolicies().size());
		Assert.assertEquals(1, back.getIndividualResponsePolicies().size());

		// Policies are stored and returned
		Document policy1 = (Document) back.getIndividualRequestPolicies().get(0);
		// The list entries are cast to Document for the XMLUnit comparison.
		Document policy2 = (Document) back.getIndividualResponsePolicies().get(0);
		Assert.assertNotNull(policy1);
		Assert.assertNotNull(policy2);
		// These XMLUnit settings are static, so they also apply to any Diff built later in the
		// same JVM. They ignore attribute order, comments, whitespace and text-versus-CDATA
		// differences, turn normalization off, and compare unmatched nodes.
		XMLUnit.setIgnoreAttributeOrder(true);
		XMLUnit.setIgnoreComments(true);
		XMLUnit.setIgnoreWhitespace(true);
		XMLUnit.setIgnoreDiffBetweenTextAndCDATA(true);
		XMLUnit.setNormalize(false);
		XMLUnit.setCompareUnmatched(true);
		// A fresh read of the file is the control, and the returned policy is the test document.
		// similar() accepts the differences switched off above but fails on changed content.
		Diff myDiff = new Diff(
				TestHelper.readGenericFile("spiritCfg/policies/denyAllPolicy.xml"),
				policy1);
		// The Diff's text goes into the failure message, so a failure shows where the documents
		// differ.
		Assert.assertTrue("XML similar " + myDiff.toString(), myDiff.similar());

		// Prints the returned permit policy before its comparison, which follows the same steps as
		// the deny policy.
		TestHelper.printDocument(policy2, System.out);
		Diff myDiff2 = new Diff(
				TestHelper.readGenericFile("spiritCfg/policies/permitAllPolicy.xml"),
				policy2);
		Assert.assertTrue("XML similar " + myDiff2.toString(),
				myDiff2.similar());

	}

	/**
	 * Consent Einbringen 2nd RST Beispiel --------------------
	 * 
	 * @throws URISyntaxException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws TransformerException
	 * @throws SAMLObjectNotFoundException
	 */
	@Test
	public void testConsent_Einbringen_zweite_RST_Beispiel()
			throws URISyntaxException, SAXException, IOException,
			ParserConfigurationException, GeneralSAMLException,
			GeneralWSTrustException, TransformerException,
			SAMLObjectNotFoundException {

		// Second consent submission request. It carries the generated policies as a claim together
		// with a signed-document claim, under the same dialect and context as the first consent
		// request.
		URI tokenType = new URI("urn:elga:pap");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		// The same two policy files as in the response test. They are wrapped in a container with
		// the same state id.
		Document policyDeny = TestHelper.readGenericFile("spiritCfg/policies/denyAllPolicy.xml");
		Document policyPermit = TestHelper.readGenericFile("spiritCfg/policies/permitAllPolicy.xml");
		GeneratedPoliciesContainer gpc = new GeneratedPoliciesContainer();
		gpc.setStateID("12345");
		gpc.setIndividualRequestPolicies(Arrays.asList(policyDeny));
		gpc.setIndividualResponsePolicies(Arrays.asList(policyPermit));

		ElgaClaims claims1 = new ElgaClaims();
		// The policies container is added as a claim under the resource-id claim name with a
		// policies schema type. The read-back at 1041 uses that same name and dialect.
		claims1.addGeneratedPolicies(new URI(
				"urn:oasis:names:tc:xacml:1.0:resource:resource-id"), new URI(
				"http://www.tiani-spirit.com/2013/BeS/TRSchema#PoliciesType"),
				gpc);
		// The signed document is sent as text under xs:base64Binary and compared as text at 1040.
		claims1.add(new URI("urn:elga:bes:2013:claims:signed-document"),
				new URI("http://www.w3.org/2001/XMLSchema#base64Binary"),
				"BASE64-PDF-Signed-and-encoded");
		wstCtx.setClaims(claims1);
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		// Same context value as the first consent request at 827.
		wstCtx.setContext(new URI("sessionid"));

		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);

		// Control file for the second consent request.
		TestHelper.checkControlXML("interface15.xml", el);
		TestHelper.verifySchema(el);

		// Re-read the request
		org.opensaml.ws.wstrust.RequestSecurityToken _RST = (org.opensaml.ws.wstrust.RequestSecurityToken) SAML2Utilities
				.fromElement(el);
		Assert.assertNotNull(_RST);
		URI requestType1 = SAML2Utilities.getWSTRequestType(_RST);
		Assert.assertEquals(requestType, requestType1);
		URI tokenType1 = SAML2Utilities.getWSTTokenType(_RST);
		Assert.assertEquals(tokenType, tokenType1);

		// Claims
		String value_of_claim;
		// The signed-document claim is read with getWSTClaim like any string claim.
		value_of_claim = SAML2Utilities.getWSTClaim(_RST, new URI(
				"urn:elga:bes:2013:claims:signed-document"),
				"urn:elga:bes:2013:claims");
		Assert.assertEquals("BASE64-PDF-Signed-and-encoded", value_of_claim);
		// The request-side overload finds the policies by claim name and dialect. Only the counts
		// are asserted below, not the policy contents.
		GeneratedPoliciesContainer back = SAML2Utilities
				.getGeneratedPolicies(_RST,
						new URI(
								"urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
						"urn:elga:bes:2013:claims");
		Assert.assertNotNull(back);
		Assert.assertEquals(1, back.getIndividualRequestPolicies().size());
		Assert.assertEquals(1, back.getIndividualResponsePolicies().size());

	}

	/**
	 * Consent Einbringen RSTRC ANTWORT --------------------------
	 * 
	 * @throws URISyntaxException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws TransformerException
	 */
	@Test
	public void testConsentEinbringenRSTRCAntwortBeispiel()
			throws URISyntaxException, SAXException, IOException,
			ParserConfigurationException, GeneralSAMLException,
			GeneralWSTrustException, TransformerException {
		// Response to the consent submission. It carries only a token type, so the control file
		// and schema check are its only checks.
		URI tokenType = new URI("urn:elga:pap:submit");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);

		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder(
				wstList);
		Element el = builder.buildRequestSecurityTokenResponse();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);

		// Control file for the submission response. No parse-back follows.
		TestHelper.checkControlXML("interface16.xml", el);
		TestHelper.verifySchema(el);

	}

	/**
	 * Builds an Issue request from WSTClaimTSConstants values with one claim and prints it. The
	 * only assertions are non-null checks, and no control file is used.
	 */
	@Test
	public void scrapBook() throws GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException {
		ElgaClaims claims = new ElgaClaims();
		claims.add(WSTClaimTSConstants.URI_ContactType,
				WSTClaimTSConstants.URI_DT_AnyURI, "urn:a");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(WSTClaimTSConstants.URI_TokenType_Contact);
		wstCtx.setRequestType(WSTClaimTSConstants.URI_RequestTypeIssue);
		wstCtx.setClaims(claims);
		// Uses the same dialect string as the delegation request at 389.
		wstCtx.setDialect("urn:tiani-spirit:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
	}

	/**
	 * Same single claim as scrapBook, but with literal token and request type URIs and the dialect
	 * from the other Issue tests. Like scrapBook, it asserts only non-null results and prints the
	 * request.
	 */
	@Test
	public void scrapBook1() throws GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			URISyntaxException {
		URI tokenType = new URI("urn:elga:kbs:contact");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(WSTClaimTSConstants.URI_ContactType,
				WSTClaimTSConstants.URI_DT_AnyURI, "urn:a");

		wstCtx.setClaims(claims1);
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
	}

	/**
	 * ----------------------- Scrap # 2
	 * 
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws GeneralWSTrustException
	 * @throws IOException
	 * @throws TransformerException
	 */
	@Test
	public void scrapbook2() throws GeneralSAMLException,
			GeneralWSTrustException, IOException, TransformerException,
			URISyntaxException {
		// Builds and prints both scrapBook variants in one test, one after the other, with
		// separate contexts and builders. Neither request depends on the other, and neither is
		// compared or parsed back.
		ElgaClaims claims = new ElgaClaims();
		claims.add(WSTClaimTSConstants.URI_ContactType,
				WSTClaimTSConstants.URI_DT_AnyURI, "urn:a");
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(WSTClaimTSConstants.URI_TokenType_Contact);
		wstCtx.setRequestType(WSTClaimTSConstants.URI_RequestTypeIssue);
		wstCtx.setClaims(claims);
		wstCtx.setDialect("urn:tiani-spirit:bes:2013:claims");
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Assert.assertNotNull(builder);
		Element el = builder.buildRequestSecurityToken();
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);

		// The second request repeats scrapBook1 with its own context, claims and builder.
		URI tokenType = new URI("urn:elga:kbs:contact");
		URI requestType = new URI(
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
		WSTrustContext wstCtx1 = new WSTrustContext();
		wstCtx1.setTokenType(tokenType);
		wstCtx1.setRequestType(requestType);
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(WSTClaimTSConstants.URI_ContactType,
				WSTClaimTSConstants.URI_DT_AnyURI, "urn:a");

		wstCtx1.setClaims(claims1);
		wstCtx1.setDialect("urn:elga:bes:2013:claims");
		WSTrustRSTBuilder builder1 = new WSTrustRSTBuilder(wstCtx1);
		Assert.assertNotNull(builder1);
		Element el1 = builder1.buildRequestSecurityToken();
		Assert.assertNotNull(el1);
		TestHelper.printDocument(el1.getOwnerDocument(), System.out);
	}
}
