/*
 * Builds WS-Trust RequestSecurityToken elements from a WSTrustContext through WSTrustRSTBuilder.
 * The first test fills context, token type, request type, two applies-to URIs, two claims with a
 * dialect, created and expires times and an act-as reference, then only prints the result. The
 * second test fills a smaller context and parses the element back through SAML2Utilities. It then
 * compares request type, token type and one claim value with the inputs, and checks that created
 * and expires are present.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.SAMLObjectNotFoundException;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.wstrust.GeneralWSTrustException;
import com.lanbelor.wstrust.WSTrustContext;
import com.lanbelor.wstrust.WSTrustLib;
import com.lanbelor.wstrust.WSTrustRSTBuilder;
import com.lanbelor.wstrust.claims.ElgaClaims;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.ws.wstrust.RequestSecurityToken;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class RSTCreation {
	
	@BeforeClass
	public static void initialize() throws ConfigurationException{
		WSTrustLib.init();
	}
	
	@Test
	public void testCreateRSTFULL() {
		
		// Catching Throwable turns any exception or error into an explicit failure carrying its
		// message, after the stack trace has been printed.
		try {
			URI context = new URI("urn:elga:bes:2013:wst:context");
			URI tokenType = new URI("urn:elga:mandate1");
			URI requestType = new URI("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue"); 
			DateTime created = new DateTime();
			// Created and expires are separate new DateTime calls here, so no gap is set between
			// them.
			DateTime expires = new DateTime();
			
			WSTrustContext wstCtx = new WSTrustContext();
			wstCtx.setContext(context);
			wstCtx.setTokenType(tokenType);
			wstCtx.setRequestType(requestType);
			List<URI> appliesToList = new LinkedList<URI>();
			appliesToList.add(new URI("http://gda1"));
			appliesToList.add(new URI("http://gda2"));
			wstCtx.setAppliesTo(appliesToList);
			ElgaClaims claims1 = new ElgaClaims();
			// Each claim is added as a claim URI, a type URI and a string value. The two entries
			// differ in claim URI and value.
			claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:ident-method"), new URI("http://www.w3.org/2001/XMLSchema#anyURI"), "urn:elga:identmethods:password");
			claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:ident-method2"), new URI("http://www.w3.org/2001/XMLSchema#anyURI"), "urn:elga:identmethods:x509");
			wstCtx.setClaims(claims1);
			wstCtx.setDialect("urn:elga:bes:2013:claims");
			wstCtx.setCreated(created);
			wstCtx.setExpires(expires);
			// The act-as reference URI is the same string that ActAsTest sets on its Reference.
			wstCtx.setActAsWSSEReference(new URI("_2341234123412341234"));
			
			WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
			Element el = builder.buildRequestSecurityToken();
			
			TestHelper.printDocument(el.getOwnerDocument(), System.out);
						
		} catch (Throwable e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
		
	}
	
	@Test
	public void testReadRST() throws URISyntaxException, IOException, TransformerException, GeneralSAMLException, GeneralWSTrustException, SAMLObjectNotFoundException {

		URI tokenType = new URI("urn:elga:bes:2013:HCP:assertion");
		URI requestType = new URI("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue");
		
		WSTrustContext wstCtx = new WSTrustContext();
		wstCtx.setTokenType(tokenType);
		wstCtx.setRequestType(requestType);
		DateTime created = new DateTime();
		DateTime expires = created.plusMinutes(5);
		wstCtx.setCreated(created);
		wstCtx.setExpires(expires);
		ElgaClaims claims1 = new ElgaClaims();
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:elgaRole"), new URI("http://www.w3.org/2001/XMLSchema#string"), "Arzt");
		claims1.add(new URI("urn:tiani-spirit:bes:2013:claims:elgaRole2"), new URI("http://www.w3.org/2001/XMLSchema#string"), "Arzt1");
		wstCtx.setClaims(claims1);
		wstCtx.setDialect("urn:elga:bes:2013:claims");
		// Created and expires are set a second time here. This pair is four hours apart, while the
		// earlier pair above is five minutes apart.
		DateTime dt = new DateTime();
		wstCtx.setCreated(dt);
		wstCtx.setExpires(dt.plusHours(4));
				
		WSTrustRSTBuilder builder = new WSTrustRSTBuilder(wstCtx);
		Element el = builder.buildRequestSecurityToken();			
		TestHelper.printDocument(el.getOwnerDocument(), System.out);
		
		// The cast requires the built element to unmarshal to an OpenSAML RequestSecurityToken.
		RequestSecurityToken _RST = (RequestSecurityToken) SAML2Utilities.fromElement(el);
		URI requestType1 = SAML2Utilities.getWSTRequestType(_RST);
		Assert.assertEquals(requestType, requestType1);
		
		URI tokenType1 = SAML2Utilities.getWSTTokenType(_RST);
		Assert.assertEquals(tokenType, tokenType1);
		
		DateTime created1 = SAML2Utilities.getWSTCreated(_RST);
		// Only presence is asserted for the times, so a change in how they are written or read
		// back is not caught by these checks.
		Assert.assertNotNull(created1);
		
		DateTime expires1 = SAML2Utilities.getWSTExpires(_RST);
		Assert.assertNotNull(expires1);
		
		// The lookup takes both the claim URI and the dialect set on the context. The second claim
		// is used, so a lookup that just returned the first entry would fail with Arzt instead of
		// Arzt1.
		String value_of_claim = SAML2Utilities.getWSTClaim(_RST, new URI("urn:tiani-spirit:bes:2013:claims:elgaRole2"), "urn:elga:bes:2013:claims");
		Assert.assertEquals("Arzt1", value_of_claim);
		
	}

}
