/*
 * Builds a SAML 2.0 assertion for a subject from the caller's inputs, adds XSPA attributes and,
 * when the mapping document yields one, a recipient NPI attribute, then signs it with the server's
 * configured issuer certificate and key. issue drives the whole flow. It uses XUASignedTokenIssuer
 * for the individual SAML objects, C2SNPIParser for the lookup and DefaultSAMLSigner for signing.
 * The signed DOM element is kept in a field, so getSignedElement works only after issue has
 * succeeded. Construction requires a non-null logger, and that logger is shared with all three
 * helpers.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates a new signed SAML assertion with XSPA attributes and, if found, the recipient NPI
 *
 */
public class C2SAssertionIssuer {
	
	/**
	 * Issuer, subject and purpose of use are required and checked first, while the other strings
	 * pass through unchecked. minutes_validity sets both the Conditions end and the session end;
	 * for example, 30 gives a window from the issue instant to thirty minutes later.
	 */
	public Assertion issue(String stringIssuer, String stringSubject, int minutes_validity, String[] audienceRestrictions, String xspaSubject, String xspaRole, String xspaOrganization, String xspaOrganizationID, String purpose_of_use, Document npiMappingFile) throws GeneralSAMLException {
		
		if (stringIssuer == null){
			throw new GeneralSAMLException("No issuer was passed");
		}
		
		if (stringSubject == null){
			throw new GeneralSAMLException("No subject was passed");
		}
		
		if (purpose_of_use == null){
			throw new GeneralSAMLException("No purpose of use was passed");
		}
		
		XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(l);
		
		Assertion assertion = issuer.createAssertion();
		
		//Create the elements of the assertion
		assertion.setVersion(SAMLVersion.VERSION_20);
		
		// One instant serves as the issue time, the condition start and the authentication
		// instant, and as the base of both end times, so all of them agree.
		DateTime issueInstant = new DateTime();
		assertion.setIssueInstant(issueInstant);
		
		UUID uuid = UUID.randomUUID();
		// The underscore prefix keeps the ID a valid XML ID, because a UUID string may begin with
		// a digit and XML IDs may not.
		String sUuid = "_" + uuid.toString();
		
		assertion.setID(sUuid);
		
		//Create the issuer object
		Issuer issuerObject = issuer.createIssuer(stringIssuer, null);
		assertion.setIssuer(issuerObject);
		
		//Create the NameIdentifier
		NameID nameIdObject = issuer.createNameID(stringSubject, null);
		// The NameID is given the e-mail address format whatever the subject value is.
		nameIdObject.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		
		//Create the subject
		Subject subject = issuer.createSubjectObject();
		subject.setNameID(nameIdObject);
		
		//Create the SubjectConfirmation
		
		SubjectConfirmation subjectConfirmation = issuer.createSubjectConfirmationObject();
		// With bearer confirmation, whoever presents the assertion is taken as the subject.
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subject.getSubjectConfirmations().add(subjectConfirmation);
		
		//Add the subject to the assertion
		assertion.setSubject(subject);
		
		//Create the Conditions
		Conditions conditions = issuer.createCondition(
				issueInstant, 
				issueInstant.plusMinutes(minutes_validity),
				audienceRestrictions);
		
		//Add the conditions to the assertion
		assertion.setConditions(conditions);
		
		//Create an AuthnStatement for the assertion
		
		AuthnStatement authnStmt = issuer.createAuthnStatement(
				issueInstant, 
				//password-based authentication context
				"urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
		
		// The session ends at the same moment as the assertion's validity window.
		authnStmt.setSessionNotOnOrAfter(issueInstant.plusMinutes(minutes_validity));
		
		assertion.getAuthnStatements().add(authnStmt);
		
		//Add a AttributeStatement
		AttributeStatement as = issuer.createXspa(xspaSubject, xspaRole, xspaOrganization, xspaOrganizationID, purpose_of_use);
		
		assertion.getAttributeStatements().add(as);
		
		
		//Look up the recipient NPI in the mapping document and add it as an attribute if found
		
		C2SNPIParser parser = new C2SNPIParser(npiMappingFile, l);
		// Constructing the parser validates the mapping document against its schema and throws
		// GeneralSAMLException if the document does not conform. search returns the NPI of the
		// first entry whose user name or e-mail equals the subject, whose subject id equals
		// xspaSubject, or whose organization equals xspaOrganization; otherwise it returns null.
		String recipientNPI = parser.search(stringSubject, xspaSubject, xspaOrganization);
		
		if (recipientNPI != null){
			
			l.addFinest("Found a recipient NPI in the database file");
			
			// The token issuer's builder factory supplies the XSString and Attribute builders for
			// the extra attribute.
			XSStringBuilder xsb = (XSStringBuilder)issuer.bf.getBuilder(XSString.TYPE_NAME);
			AttributeBuilder ab = (AttributeBuilder)issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
			XSString recNpiXS = xsb.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME,XSString.TYPE_NAME);
			recNpiXS.setValue(recipientNPI);		
			// The new attribute goes into the first attribute statement of the assertion, which is
			// the XSPA statement added above when createAssertion starts with none.
			Attribute att = issuer.createAttribute(ab, "XSPA Recpient NPI", 
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri", 
					"urn:oasis:names:tc:xacml:1.0:subject-category:recipient-subject", 
					new XSString[] {recNpiXS});
					
				((AttributeStatement)assertion.getAttributeStatements().get(0)).getAttributes().add(att);
		}
		else{
			l.addFinest("Not found a recpient NPI");
		}
		
		//Sign the assertion
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		
		// The same configured issuer certificate feeds both the KeyInfo and the signature, and the
		// configured signing key produces it.
		KeyInfo ki = signer.generateKeyInfo(ServerXUAConfiguration.getInstance().getIssuer_certificate());
		Signature signature = signer.generateSignature(ki,ServerXUAConfiguration.getInstance().getIssuer_certificate(), ServerXUAConfiguration.getInstance().getIssuer_signing_key());
		assertion.setSignature(signature);
		
		
		// The signature is set on the assertion before signAndConvert runs. A signing failure is
		// rethrown as GeneralSAMLException and leaves assertionElement as it was.
		try {
			assertionElement = signer.signAndConvert(assertion, signature);
		} catch (SignatureException e) {
			throw new GeneralSAMLException(e);
		}

		return assertion;
		
	}
	
	private Element assertionElement;
	
	/**
	 * Throws IllegalStateException until a call to issue has stored the signed element.
	 */
	public Element getSignedElement(){
		if (assertionElement == null){
			throw new IllegalStateException("You must call issue() before");
		}
		return assertionElement;
	}
	
    
    private ArchiveLogMessage l;
    
    /**
     * A null logger is rejected here, so issue and its helpers can log without checks.
     */
    public C2SAssertionIssuer(ArchiveLogMessage log) throws GeneralSAMLException{
    	if (log == null){
    		throw new GeneralSAMLException("No logger was passed");
    	}
    	this.l = log;
    }
    
    
}
