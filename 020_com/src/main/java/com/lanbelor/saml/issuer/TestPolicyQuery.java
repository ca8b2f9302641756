package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.PolicyId;
import com.lanbelor.saml.assertion.builders.PolicyQueryBuilder;
import com.lanbelor.saml.assertion.builders.PolicySetId;
import com.lanbelor.saml.assertion.builders.SessionContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;
import org.opensaml.xacml.profile.saml.XACMLPolicyQueryType;
import org.w3c.dom.Document;

/**
 * Test class that checks the generation of a policy query request.
 */
public class TestPolicyQuery  
{
	private static final Logger  logger = Logger.getLogger(TestPolicyQuery.class.getName());

	/**
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws UnrecoverableKeyException 
	 * @throws GeneralSAMLException 
	 * @throws URISyntaxException 
	 * @throws TransformerException 
	 */
	@Test
	public void test() throws UnrecoverableKeyException, KeyStoreException, 
	NoSuchAlgorithmException, CertificateException, IOException, URISyntaxException, 
	GeneralSAMLException, TransformerException {
		
		// Create new session context.
		SessionContext       sessCtx = new SessionContext();
		
		// Create context for a policy query. We need a minimum set of well-known information here.
	
		sessCtx.setPolicyQueryDestination("http://policy-repository.example:8081/IdentityProvider2/PolicyRepository");
		
		// The private key and the certificate come from the same container, so the query is signed
		// with the key that matches the certificate it carries.
		CertificateContainer c = TestHelper.helperCreateCertificate();
		sessCtx.setIssuerValue("urn:acme-health:sts");
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(c.getPrivateKey());
		sessCtx.setCertificates(c.getCertificate());

		// Both validity bounds are set to the current instant. The assertions below check only the
		// reference counts, never this time window.
		sessCtx.setNotBefore(new DateTime());
		sessCtx.setNotOnOrAfter(new DateTime());
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");


		// The two lists are handed over together in one call, so both must be filled before
		// setPolicyReferences is called.
		LinkedList<PolicyId>    policyIds = new LinkedList <PolicyId> ();
		LinkedList<PolicySetId> policySetIds = new LinkedList<PolicySetId> ();
		
		// This identifies the policy to request.
		policyIds.add(new PolicyId(new URI("urn:oid:1.2.3.4")));
		// Exactly one policy id and one policy set id are added. The two assertions at the end
		// expect a count of 1 each, so change them together with this list.
		policySetIds.add(new PolicySetId(new URI("urn:oid:1.2.5.6")));
		
		sessCtx.setPolicyReferences(policyIds, policySetIds);
		
		// Now that the session is configured, we can create the DOM
		PolicyQueryBuilder policyQueryBuilder = new PolicyQueryBuilder(sessCtx);
		
		// Print the DOM
		Document doc = policyQueryBuilder.getDOM().getOwnerDocument();
		// The document is printed before it is parsed back, so the XML is visible even if the cast
		// or an assertion fails.
		TestHelper.printDocument(doc, System.out);
		
		// And now do a sanity check....
		XACMLPolicyQueryType query = (XACMLPolicyQueryType)SAML2Utilities.fromElement(doc.getDocumentElement());
		
		// There should be one policy id and one policy set.....
		Assert.assertEquals(1, query.getPolicyIdReferences().size());
		// Parsing the built DOM back into an XACML query type checks that the references survive
		// serialization, not just that the builder ran.
		Assert.assertEquals(1, query.getPolicySetIdReferences().size());
	}
	

}
