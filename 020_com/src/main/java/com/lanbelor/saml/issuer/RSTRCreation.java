/*
 * Exercises the creation and parsing of WS-Trust messages through OpenSAML object builders and the
 * project's WS-Trust helpers. The first test assembles a RequestSecurityTokenResponseCollection by
 * hand, registering the custom claim and policy element types first, then prints the marshalled
 * XML without checking it. The other tests fill a WSTrustContext and let a response or request
 * builder turn it into a DOM Element. They then unmarshal that Element with
 * SAML2Utilities.fromElement and assert that token type, request type, TR details and renew,
 * cancel and validate targets come back as set. All tests fetch builders from OpenSAML's global
 * Configuration, which initialize prepares once through WSTrustLib.init before any test runs.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.wstrust.GeneralWSTrustException;
import com.lanbelor.wstrust.TokenReference;
import com.lanbelor.wstrust.WSTrustContext;
import com.lanbelor.wstrust.WSTrustLib;
import com.lanbelor.wstrust.WSTrustRSTBuilder;
import com.lanbelor.wstrust.WSTrustRSTRC_ResponseBuilder;
import com.lanbelor.wstrust.claims.TRContainer;
import com.lanbelor.wstrust.claims.policies.GeneratedPolicies;
import com.lanbelor.wstrust.claims.policies.GeneratedPoliciesBuilder;
import com.lanbelor.wstrust.claims.policies.GeneratedPoliciesMarshaller;
import com.lanbelor.wstrust.claims.policies.GeneratedPoliciesUnmarshaller;
import com.lanbelor.wstrust.claims.policies.IndividualRequestPolicy;
import com.lanbelor.wstrust.claims.policies.IndividualRequestPolicyBuilder;
import com.lanbelor.wstrust.claims.policies.IndividualRequestPolicyMarshaller;
import com.lanbelor.wstrust.claims.policies.IndividualRequestPolicyUnmarshaller;
import com.lanbelor.wstrust.claims.tr.IdentMethod;
import com.lanbelor.wstrust.claims.tr.IdentMethodBuilder;
import com.lanbelor.wstrust.claims.tr.IdentMethodMarshaller;
import com.lanbelor.wstrust.claims.tr.IdentMethodUnmarshaller;
import com.lanbelor.wstrust.claims.tr.PatientID;
import com.lanbelor.wstrust.claims.tr.PatientIDBuilder;
import com.lanbelor.wstrust.claims.tr.PatientIDMarshaller;
import com.lanbelor.wstrust.claims.tr.PatientIDUnmarshaller;
import com.lanbelor.wstrust.claims.tr.ProviderOID;
import com.lanbelor.wstrust.claims.tr.ProviderOIDBuilder;
import com.lanbelor.wstrust.claims.tr.ProviderOIDMarshaller;
import com.lanbelor.wstrust.claims.tr.ProviderOIDUnmarshaller;
import com.lanbelor.wstrust.claims.tr.TR;
import com.lanbelor.wstrust.claims.tr.TRBuilder;
import com.lanbelor.wstrust.claims.tr.TRDate;
import com.lanbelor.wstrust.claims.tr.TRDateBuilder;
import com.lanbelor.wstrust.claims.tr.TRDateMarshaller;
import com.lanbelor.wstrust.claims.tr.TRDateUnmarshaller;
import com.lanbelor.wstrust.claims.tr.TRID;
import com.lanbelor.wstrust.claims.tr.TRIDBuilder;
import com.lanbelor.wstrust.claims.tr.TRIDMarshaller;
import com.lanbelor.wstrust.claims.tr.TRIDUnmarshaller;
import com.lanbelor.wstrust.claims.tr.TRMarshaller;
import com.lanbelor.wstrust.claims.tr.TRStatus;
import com.lanbelor.wstrust.claims.tr.TRStatusBuilder;
import com.lanbelor.wstrust.claims.tr.TRStatusMarshaller;
import com.lanbelor.wstrust.claims.tr.TRStatusUnmarshaller;
import com.lanbelor.wstrust.claims.tr.TRType;
import com.lanbelor.wstrust.claims.tr.TRTypeBuilder;
import com.lanbelor.wstrust.claims.tr.TRTypeMarshaller;
import com.lanbelor.wstrust.claims.tr.TRTypeUnmarshaller;
import com.lanbelor.wstrust.claims.tr.TRUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.ws.wssecurity.Reference;
import org.opensaml.ws.wssecurity.SecurityTokenReference;
import org.opensaml.ws.wstrust.CancelTarget;
import org.opensaml.ws.wstrust.RenewTarget;
import org.opensaml.ws.wstrust.RequestSecurityToken;
import org.opensaml.ws.wstrust.RequestSecurityTokenResponse;
import org.opensaml.ws.wstrust.RequestSecurityTokenResponseCollection;
import org.opensaml.ws.wstrust.RequestedSecurityToken;
import org.opensaml.ws.wstrust.RequestedTokenCancelled;
import org.opensaml.ws.wstrust.TokenType;
import org.opensaml.ws.wstrust.ValidateTarget;
import org.opensaml.ws.wstrust.impl.RequestSecurityTokenResponseBuilder;
import org.opensaml.ws.wstrust.impl.RequestSecurityTokenResponseCollectionBuilder;
import org.opensaml.ws.wstrust.impl.RequestedSecurityTokenBuilder;
import org.opensaml.ws.wstrust.impl.RequestedTokenCancelledBuilder;
import org.opensaml.ws.wstrust.impl.TokenTypeBuilder;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.impl.PolicySetTypeImplBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RSTRCreation {
	@BeforeClass
	public static void initialize() throws ConfigurationException {
		// Runs once for the class before any test method, so every later
		// Configuration.getBuilderFactory lookup happens after this initialization.
		WSTrustLib.init();
	}

	@Test
	public void test() throws IOException, TransformerException,
			GeneralSAMLException {
		// The factory is OpenSAML's static, process-wide instance, so builders registered below
		// stay registered for any test that runs later in the same JVM.
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

		// Each custom element type is registered on the factory and also through
		// registerObjectProvider, which pairs the element name with a marshaller and unmarshaller
		// that OpenSAML looks up by element name when converting to and from DOM.
		bf.registerBuilder(TRID.DEFAULT_ELEMENT_NAME, new TRIDBuilder());
		Configuration.registerObjectProvider(TRID.DEFAULT_ELEMENT_NAME,
				new TRIDBuilder(), new TRIDMarshaller(), new TRIDUnmarshaller());

		bf.registerBuilder(TR.DEFAULT_ELEMENT_NAME, new TRBuilder());
		Configuration.registerObjectProvider(TR.DEFAULT_ELEMENT_NAME,
				new TRBuilder(), new TRMarshaller(), new TRUnmarshaller());

		bf.registerBuilder(IdentMethod.DEFAULT_ELEMENT_NAME,
				new IdentMethodBuilder());
		Configuration.registerObjectProvider(IdentMethod.DEFAULT_ELEMENT_NAME,
				new IdentMethodBuilder(), new IdentMethodMarshaller(),
				new IdentMethodUnmarshaller());

		bf.registerBuilder(ProviderOID.DEFAULT_ELEMENT_NAME,
				new ProviderOIDBuilder());
		Configuration.registerObjectProvider(ProviderOID.DEFAULT_ELEMENT_NAME,
				new ProviderOIDBuilder(), new ProviderOIDMarshaller(),
				new ProviderOIDUnmarshaller());

		bf.registerBuilder(PatientID.DEFAULT_ELEMENT_NAME,
				new PatientIDBuilder());
		Configuration.registerObjectProvider(PatientID.DEFAULT_ELEMENT_NAME,
				new PatientIDBuilder(), new PatientIDMarshaller(),
				new PatientIDUnmarshaller());

		bf.registerBuilder(TRDate.DEFAULT_ELEMENT_NAME, new TRDateBuilder());
		Configuration.registerObjectProvider(TRDate.DEFAULT_ELEMENT_NAME,
				new TRDateBuilder(), new TRDateMarshaller(),
				new TRDateUnmarshaller());

		bf.registerBuilder(TRType.DEFAULT_ELEMENT_NAME, new TRTypeBuilder());
		Configuration.registerObjectProvider(TRType.DEFAULT_ELEMENT_NAME,
				new TRTypeBuilder(), new TRTypeMarshaller(),
				new TRTypeUnmarshaller());

		bf.registerBuilder(TRStatus.DEFAULT_ELEMENT_NAME, new TRStatusBuilder());
		Configuration.registerObjectProvider(TRStatus.DEFAULT_ELEMENT_NAME,
				new TRStatusBuilder(), new TRStatusMarshaller(),
				new TRStatusUnmarshaller());

		// The policy container and per-request policy types are registered the same way as the TR
		// claim types above.
		bf.registerBuilder(GeneratedPolicies.DEFAULT_ELEMENT_NAME,
				new GeneratedPoliciesBuilder());
		Configuration.registerObjectProvider(
				GeneratedPolicies.DEFAULT_ELEMENT_NAME,
				new GeneratedPoliciesBuilder(),
				new GeneratedPoliciesMarshaller(),
				new GeneratedPoliciesUnmarshaller());

		bf.registerBuilder(IndividualRequestPolicy.DEFAULT_ELEMENT_NAME,
				new IndividualRequestPolicyBuilder());
		Configuration.registerObjectProvider(
				IndividualRequestPolicy.DEFAULT_ELEMENT_NAME,
				new IndividualRequestPolicyBuilder(),
				new IndividualRequestPolicyMarshaller(),
				new IndividualRequestPolicyUnmarshaller());

		// The collection is the root element; the single response added to it carries every
		// RequestedSecurityToken built in this test.
		RequestSecurityTokenResponseCollectionBuilder rstrcb = (RequestSecurityTokenResponseCollectionBuilder) (Object) bf
				.getBuilder(RequestSecurityTokenResponseCollection.ELEMENT_NAME);
		RequestSecurityTokenResponseCollection rstrc = rstrcb.buildObject();

		RequestSecurityTokenResponseBuilder rstrb = (RequestSecurityTokenResponseBuilder) (Object) bf
				.getBuilder(RequestSecurityTokenResponse.ELEMENT_NAME);
		RequestSecurityTokenResponse rstr = rstrb.buildObject();
		rstrc.getRequestSecurityTokenResponses().add(rstr);

		TokenTypeBuilder ttb = (TokenTypeBuilder) (Object) bf
				.getBuilder(TokenType.ELEMENT_NAME);
		TokenType tt = ttb.buildObject();
		tt.setValue("urn:elga:kbs:contact");

		RequestedSecurityTokenBuilder reqdstb = (RequestedSecurityTokenBuilder) (Object) bf
				.getBuilder(RequestedSecurityToken.ELEMENT_NAME);
		// The first token wraps only a TRID claim with a fixed text value.
		RequestedSecurityToken reqst1 = reqdstb.buildObject();
		TRIDBuilder tib = (TRIDBuilder) bf
				.getBuilder(TRID.DEFAULT_ELEMENT_NAME);
		TRID trid = tib.buildObject();
		trid.setValue("idOfTheTR");
		reqst1.setUnknownXMLObject(trid);
		// Tokens are appended to one ordered list, so the marshalled response lists them as TRID,
		// cancellation marker, TR, assertion and generated policies.
		rstr.getUnknownXMLObjects().add(reqst1);

		// The second token's content is an empty RequestedTokenCancelled element.
		RequestedSecurityToken reqst2 = reqdstb.buildObject();
		RequestedTokenCancelledBuilder rtcb = (RequestedTokenCancelledBuilder) (Object) bf
				.getBuilder(RequestedTokenCancelled.ELEMENT_NAME);
		RequestedTokenCancelled rtc = rtcb.buildObject();
		reqst2.setUnknownXMLObject(rtc);
		rstr.getUnknownXMLObjects().add(reqst2);

		// The third token is added to the response before its TR content exists; the list holds
		// this same object, so the content set further down still appears in the output.
		RequestedSecurityToken reqst3 = reqdstb.buildObject();

		rstr.getUnknownXMLObjects().add(reqst3);

		TRBuilder trbuilder = (TRBuilder) bf
				.getBuilder(TR.DEFAULT_ELEMENT_NAME);
		// The TR gets one child element per claim: ident method, provider OID, patient ID, date,
		// type and status, each built through its own registered builder.
		TR tr = trbuilder.buildObject();
		IdentMethodBuilder imb = (IdentMethodBuilder) bf
				.getBuilder(IdentMethod.DEFAULT_ELEMENT_NAME);
		IdentMethod im = imb.buildObject();
		im.setValue("urn:elga:identmethods:buergerkarte");
		tr.setIdentMethod(im);
		ProviderOIDBuilder pob = (ProviderOIDBuilder) bf
				.getBuilder(ProviderOID.DEFAULT_ELEMENT_NAME);
		ProviderOID po = pob.buildObject();
		po.setValue("urn:oid:g.d.a.1.2.3");
		tr.setProviderOID(po);
		PatientIDBuilder pidb = (PatientIDBuilder) bf
				.getBuilder(PatientID.DEFAULT_ELEMENT_NAME);
		PatientID pid = pidb.buildObject();
		// The Java string holds literal &amp; character sequences rather than bare ampersands, so
		// those sequences become part of the text value itself.
		pid.setValue("PatID^^^&amp;Domain&amp;ISO");
		tr.setPatientID(pid);
		TRDateBuilder trdb = (TRDateBuilder) bf
				.getBuilder(TRDate.DEFAULT_ELEMENT_NAME);
		TRDate trdate = trdb.buildObject();
		// Uses the current time, so the printed XML differs from run to run.
		trdate.setValue(new DateTime());
		tr.setTRDate(trdate);
		TRTypeBuilder trtb = (TRTypeBuilder) bf
				.getBuilder(TRType.DEFAULT_ELEMENT_NAME);
		TRType trtype = trtb.buildObject();
		trtype.setValue("urn:elga:trtypes:Ambulanter_Kontakt");
		tr.setTRType(trtype);
		TRStatusBuilder trstb = (TRStatusBuilder) bf
				.getBuilder(TRStatus.DEFAULT_ELEMENT_NAME);
		TRStatus trstatus = trstb.buildObject();
		trstatus.setValue("urn:elga:trstatus:valid");
		tr.setTRStatus(trstatus);

		reqst3.setUnknownXMLObject(tr);

		AssertionBuilder ab = (AssertionBuilder) (Object) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		// The assertion has only its ID set and is wrapped as the fourth token.
		Assertion ass = ab.buildObject();
		ass.setID("_123123");

		RequestedSecurityToken reqst4 = reqdstb.buildObject();
		reqst4.setUnknownXMLObject(ass);
		rstr.getUnknownXMLObjects().add(reqst4);

		RequestedSecurityToken reqst5 = reqdstb.buildObject();
		PolicySetTypeImplBuilder pstib = (PolicySetTypeImplBuilder) (Object) bf
				.getBuilder(PolicySetType.DEFAULT_ELEMENT_NAME);
		PolicySetType ps1 = pstib.buildObject();
		PolicySetType ps2 = pstib.buildObject();
		ps1.setPolicySetId("123");
		ps2.setPolicySetId("ps2");

		IndividualRequestPolicyBuilder irpb = (IndividualRequestPolicyBuilder) bf
				.getBuilder(IndividualRequestPolicy.DEFAULT_ELEMENT_NAME);
		IndividualRequestPolicy irp = irpb.buildObject();
		IndividualRequestPolicy irp2 = irpb.buildObject();

		irp.setPolicySet(ps1);
		irp2.setPolicySet(ps2);

		GeneratedPoliciesBuilder gpb = (GeneratedPoliciesBuilder) bf
				.getBuilder(GeneratedPolicies.DEFAULT_ELEMENT_NAME);
		GeneratedPolicies gp = gpb.buildObject();

		// The fifth token wraps the GeneratedPolicies element and is appended last.
		reqst5.setUnknownXMLObject(gp);
		rstr.getUnknownXMLObjects().add(reqst5);

		// Marshals the whole collection to a DOM Element and prints its owning document; with no
		// assertions here, this test fails only if building or marshalling throws.
		TestHelper.printDocument(SAML2Utilities.toElement(rstrc)
				.getOwnerDocument(), System.out);

	}

	/**
	 * Checks that WSTrustRSTRC_ResponseBuilder turns a filled WSTrustContext into a response
	 * collection Element from which token type and TR details can be read back.
	 */
	@Test
	public void testBuilder() throws GeneralSAMLException, GeneralWSTrustException, IOException, TransformerException, URISyntaxException {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		
		// The context carries a token type, TR ID, cancelled flag, TR flag with all six TR claim
		// values, and an assertion; the asserts below cover only the token type and the TR claims.
		WSTrustContext wstCtx = new WSTrustContext();
		URI tokenType = new URI("urn:tokentype");
		wstCtx.setTokenType(tokenType);
		wstCtx.setTRId("trId");
		wstCtx.setIsCancelled(true);
		wstCtx.setTR(true);
		wstCtx.setIdentMethod("identMethod");
		wstCtx.setProviderOID("providerOID");
		wstCtx.setPatientID("PID");
		wstCtx.setTrDate(new DateTime());
		wstCtx.setTRType("trType");
		wstCtx.setTRStatus("status");
		
		AssertionBuilder ab = (AssertionBuilder) (Object) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion ass = ab.buildObject();
		ass.setID("_123123");
		wstCtx.setAssertion(ass);
		
		// The builder takes a list of contexts; exactly one is supplied, so only the first
		// response is examined below.
		LinkedList<WSTrustContext> wstList = new LinkedList<WSTrustContext>();
		wstList.add(wstCtx);
	
		WSTrustRSTRC_ResponseBuilder builder = new WSTrustRSTRC_ResponseBuilder (wstList);
		// The returned Element is the collection root; printing its owner document shows the
		// complete XML.
		Element el = builder.buildRequestSecurityTokenResponse();
		
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		
		// Parses the Element back into OpenSAML objects; the cast expects the root to be a
		// RequestSecurityTokenResponseCollection.
		RequestSecurityTokenResponseCollection _RSTRC = (RequestSecurityTokenResponseCollection) SAML2Utilities.fromElement(el);
		
		List<RequestSecurityTokenResponse> rstr = SAML2Utilities.getWSTRequestSecurityTokenResponse(_RSTRC);
		
		Assert.assertNotNull(SAML2Utilities.getWSTTokenType(rstr.get(0)));
		// The token type must come back equal, by URI equality, to the URI set on the context.
		Assert.assertEquals(new URI("urn:tokentype"),SAML2Utilities.getWSTTokenType(rstr.get(0)));		
		
		// Each TR claim set on the context must be present after the round trip; only presence is
		// checked here, not the values.
		TRContainer tr = SAML2Utilities.getTRDetails(rstr.get(0));
		Assert.assertNotNull(tr.getIdentMethod());
		Assert.assertNotNull(tr.getTRPatientId());
		Assert.assertNotNull(tr.getTRProviderOid());
		Assert.assertNotNull(tr.getTRTrdate());
		Assert.assertNotNull(tr.getTRTrstatus());
		Assert.assertNotNull(tr.getTRTrtype());
		
	}
	
	/**
	 * Builds a renew RequestSecurityToken whose target is a whole assertion, checks it against a
	 * control document, then reads request type, token type and renew target back.
	 */
	@Test
	public void testRenewRST() throws URISyntaxException, GeneralSAMLException, GeneralWSTrustException, SAXException, IOException, ParserConfigurationException, TransformerException{
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		
		// Request type is the WS-Trust Renew action URI; getWSTRequestType must return it
		// unchanged after parsing.
		URI requestType = new URI("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Renew");
		URI tokenType = new URI("urn:elga:kbs:contact");
		AssertionBuilder ab = (AssertionBuilder) (Object) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion ass = ab.buildObject();
		ass.setID("_123123");
		
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setRequestType(requestType);
		wstCtx.setTokenType(tokenType);
		// The assertion object itself becomes the renew target, not a reference to it.
		wstCtx.setRenewTarget(ass);
		
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Element el = builder.buildRequestSecurityToken();
		
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// TestHelper checks the built Element against the control resource renew.xml.
		TestHelper.checkControlXML("renew.xml", el);
		
		// Parses the built Element back into a RequestSecurityToken so the SAML2Utilities getters
		// can be compared with the inputs.
		RequestSecurityToken _RST = (RequestSecurityToken) SAML2Utilities.fromElement(el);
		
		Assert.assertNotNull(_RST);
		Assert.assertEquals(tokenType,SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,SAML2Utilities.getWSTRequestType(_RST));
		
		// The renew target must hold the assertion itself, recognized by the same ID _123123.
		RenewTarget vt = (RenewTarget) SAML2Utilities.getWSTRenewTarget(_RST);
		Assert.assertNotNull(vt);
		XMLObject obj = vt.getUnknownXMLObject();		
		Assert.assertTrue(obj instanceof Assertion);
		Assert.assertEquals(((Assertion)obj).getID(),"_123123");
	}
	
	/**
	 * Uses TokenReference values instead of tokens for the renew, cancel and validate targets and
	 * checks that each comes back as a SecurityTokenReference.
	 */
	@Test
	public void testRenewRSTTokenReference() throws GeneralSAMLException, GeneralWSTrustException, URISyntaxException, IOException, TransformerException, SAXException, ParserConfigurationException{
		URI requestType = new URI("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Renew");
		URI tokenType = new URI("urn:elga:kbs:contact");
		// Each reference gets its own ID and token type so the asserts can tell the targets apart:
		// _123123 for renew, _123124 for cancel and _123125 for validate.
		TokenReference assRef = new TokenReference();
		assRef.setReference("_123123");
		assRef.setTokenType("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		TokenReference assRef1 = new TokenReference();
		assRef1.setReference("_123124");
		assRef1.setTokenType("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
		TokenReference assRef2 = new TokenReference();
		assRef2.setReference("_123125");
		assRef2.setTokenType("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#X509");
		
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setRequestType(requestType);
		wstCtx.setTokenType(tokenType);
		// One request carries all three targets at once.
		wstCtx.setRenewTarget(assRef);
		wstCtx.setCancelTarget(assRef1);
		wstCtx.setValidateTarget(assRef2);

		
		
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Element el = builder.buildRequestSecurityToken();
		
		Assert.assertNotNull(el);
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		// TestHelper checks the built Element against the control resource renewRef.xml.
		TestHelper.checkControlXML("renewRef.xml", el);
		
		RequestSecurityToken _RST = (RequestSecurityToken) SAML2Utilities.fromElement(el);
		
		Assert.assertNotNull(_RST);
		Assert.assertEquals(tokenType,SAML2Utilities.getWSTTokenType(_RST));
		Assert.assertEquals(requestType,SAML2Utilities.getWSTRequestType(_RST));
		
		RenewTarget rt = (RenewTarget) SAML2Utilities.getWSTRenewTarget(_RST);
		Assert.assertNotNull(rt);
		XMLObject obj = rt.getUnknownXMLObject();		
		Assert.assertTrue(obj instanceof SecurityTokenReference);
		SecurityTokenReference sec = (SecurityTokenReference) obj;
		// The reference is expected as the first child of the SecurityTokenReference; its URI must
		// equal the TokenReference's reference string and its ValueType the token type string set
		// above.
		Reference ref = (Reference) sec.getUnknownXMLObjects().get(0);
		Assert.assertEquals(ref.getURI(),"_123123");
		Assert.assertEquals(ref.getValueType(),"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		
		
		// The cancel target must carry the second reference, _123124 with the SAML 1.1 token type.
		CancelTarget ct = (CancelTarget) SAML2Utilities.getWSTCancelTarget(_RST);
		Assert.assertNotNull(ct);
		obj = ct.getUnknownXMLObject();		
		Assert.assertTrue(obj instanceof SecurityTokenReference);
		sec = (SecurityTokenReference) obj;
		ref = (Reference) sec.getUnknownXMLObjects().get(0);
		Assert.assertEquals(ref.getURI(),"_123124");
		Assert.assertEquals(ref.getValueType(),"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
		
		
		// The validate target must carry the third reference, _123125 with the X509 token type.
		ValidateTarget vt = (ValidateTarget) SAML2Utilities.getWSTValidateTarget(_RST);
		Assert.assertNotNull(vt);
		obj = vt.getUnknownXMLObject();		
		Assert.assertTrue(obj instanceof SecurityTokenReference);
		sec = (SecurityTokenReference) obj;
		ref = (Reference) sec.getUnknownXMLObjects().get(0);
		Assert.assertEquals(ref.getURI(),"_123125");
		Assert.assertEquals(ref.getValueType(),"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#X509");
	}

}
