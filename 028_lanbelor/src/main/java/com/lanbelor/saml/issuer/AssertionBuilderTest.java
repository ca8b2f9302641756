/*
 * Fills a SessionContext with issuer, subject, authentication and key data and four attributes of
 * different value kinds, hands it to AssertionBuilder, and prints the resulting XML document.
 * helperCreateCertificate must load the signing key and certificate chain first, because the
 * context takes them into its fields. The test has no assertions, so it passes as long as building
 * and serializing throw nothing.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.MultiValuedAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class AssertionBuilderTest {
	
    /**
     * Filled by helperCreateCertificate and null until then.
     */
    protected PrivateKey privateKey;
    /**
     * Holds exactly two certificates, the first two of the keystore chain.
     */
    protected X509Certificate[] certificates = new X509Certificate[2];

    @Test
	public void testCreateELGAToken() throws GeneralSAMLException, URISyntaxException, SAMLGenerationException, IOException {
		// A keystore failure is wrapped in an unchecked exception, so the test fails with the
		// original cause instead of going on without a key.
		try {
			helperCreateCertificate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		
		SessionContext sessCtx = new SessionContext();
		
		// The authentication instant is the current time converted to UTC.
		sessCtx.setAuthInstant(new DateTime().toDateTime(DateTimeZone.UTC));
		sessCtx.setIssuerValue("urn:example-vendor:sts");
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setPrivateKey(privateKey);
		sessCtx.setCertificates(certificates);
		sessCtx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setAuthnMethod(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:x509"));
		sessCtx.setDestinationSite("http://www.gda1.example");
		sessCtx.setSessionIndex(null);
		sessCtx.setSourceSite("http://www.gdaSource.example");
		sessCtx.setSubject("KA-Nummer des angeführten GDA");
        
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectIP("192.168.1.2");
		sessCtx.setSubjectSPProvidedID("Example Hospital");
	
	
		// create attribute list
		
		LinkedList<Attribute> attributeList = new LinkedList<>();
		
		// Set 1. Mandatory for XSPA 
		
		// stringAttibute
		FixedAttribute xspaSubjectID = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"),
				new FriendlyName("XSPA Subject"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute("Dr. Max Mustermann"));
		// Each FixedAttribute pairs a URI-format name and a friendly name with one value object,
		// and the list keeps the order in which the attributes are added.
		attributeList.add(xspaSubjectID);
		
		// anyURIAttribute
		FixedAttribute xspaOrganization = new FixedAttribute(
			new Name("urn:oasis:names:tc:xacml:1.0:subject:organization-id"),
			new FriendlyName("XSPA Organization ID"),
			new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
			new URIAttribute("urn:example-vendor:sts"));
		attributeList.add(xspaOrganization);
		
		// Role
		LinkedList<QNameString> roleInformation = new LinkedList<QNameString>();
		// The role is built from four QName-to-string pairs with unqualified local names.
		// AnyAttribute receives them together with null, the namespace string and the local name
		// Role.
		QNameString code = new QNameString(new QName("code"), "224608005");
		roleInformation.add(code);
		QNameString codeSystem = new QNameString(new QName("codeSystem"), "2.16.840.1.113883.6.96");
		roleInformation.add(codeSystem);			
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "SNOMED CT");
		roleInformation.add(codeSystemName);
		QNameString displayName = new QNameString(new QName("displayName"), "Medical Doctor");
		roleInformation.add(displayName);
		
		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new AnyAttribute(roleInformation,
						null,
						"urn:hl7-org:v3", 
						"Role"));		
		attributeList.add(xuaPPRole);
		
		// test of multivalued attribute
		LinkedList<StringAttribute> valuesVector = new LinkedList<StringAttribute>();
		valuesVector.add(new StringAttribute("value1"));
		valuesVector.add(new StringAttribute("value2"));
		// Two string values are wrapped in one MultiValuedAttribute, so a single FixedAttribute
		// carries both under the same name.
		MultiValuedAttribute<StringAttribute> mva = new MultiValuedAttribute<StringAttribute>(valuesVector);
		FixedAttribute multivalued = new FixedAttribute(
				new Name("urn:example-vendor:example:multivalued"),
				new FriendlyName("Multivalued attribute"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), mva
		);
		attributeList.add(multivalued);
		
	
		// The context is complete only after this call, and the builder below is constructed from
		// it.
		sessCtx.setAttributeList(attributeList);
		
		// end context building
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		// getDOM returns an element, and serializing its owner document sends the whole XML
		// document to standard output.
		new XmlSerializer().serialize(assertionBuilder.getDOM().getOwnerDocument(), System.out);
	}
    
    /**
     * Reads a JKS keystore from a path relative to the working directory, takes the private key of
     * the entry server1, and copies the first two certificates of its chain into the certificates
     * array.
     */
    private void helperCreateCertificate() throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            FileNotFoundException, IOException, UnrecoverableKeyException {

            // Load PK and certificate chain from keystore
            KeyStore ks = KeyStore.getInstance("JKS");
            // try-with-resources closes the stream even when loading fails, for example on a wrong
            // password or a corrupt file.
            try (FileInputStream keystoreStream = new FileInputStream(new File("test/testData/s1.keystore"))) {
                ks.load(keystoreStream,"spirit".toCharArray());
            }
            // getKey returns null when the alias does not exist, and privateKey then stays null.
            privateKey = (PrivateKey) ks.getKey("server1",
                            "spirit".toCharArray());

            Certificate[] certs = ks.getCertificateChain("server1");

            // The chain needs at least two certificates: a shorter chain makes arraycopy throw,
            // and so does a null chain for an alias without one.
            System.arraycopy(certs, 0, certificates, 0, 2);
    }
		
}
