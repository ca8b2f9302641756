/*
 * Builds and signs a SAML 2.0 assertion derived from an existing identity assertion. It copies
 * that assertion's XSPA subject into a sender-vouches Subject and points back to it through an
 * Advice AssertionIDRef. It then adds an optional patient ID and a required purpose-of-transaction
 * attribute. Both issue overloads of TRCAssertion are overridden: the Element form parses its
 * input and delegates to the Assertion form, which keeps the signed DOM for getPoTElement. A
 * successful issue call must come before getPoTElement.
 */
package com.lanbelor.saml.issuer.epsos;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AdviceBuilder;
import org.opensaml.saml2.core.impl.AssertionIDRefBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class PoTAssertion extends TRCAssertion{
	/**
	 * Signed DOM from the last successful issue, assigned only after signing succeeds, so a failed
	 * call leaves any earlier element in place. The parent has a separate private field of the
	 * same name that this class never sets, so getTrcElement on a PoTAssertion throws; read the
	 * result through getPoTElement.
	 */
	private Element trcElement;
	private ArchiveLogMessage archiveLog;
	/**
	 * The parent constructor rejects a null log, so archiveLog here is never null; a copy is kept
	 * because the parent's field is private.
	 */
	public PoTAssertion(ArchiveLogMessage log) throws GeneralSAMLException {
		super(log);
		archiveLog = log;
	}


	/**
	 * Fails until some call to issue has finished signing.
	 */
	public Element getPoTElement() throws GeneralSAMLException {
		if (trcElement == null)
			throw new GeneralSAMLException("The issue() must be called before");
		return trcElement;
	}

	@Override
	public Assertion issue(Element identityAssertionElement, String patientID,
						   String issuerString, int validity,
						   String purpose_of_transaction, X509Certificate cert,
						   PrivateKey key) throws GeneralSAMLException {
		// A ClassCastException from this cast is not wrapped, because it happens before the
		// Assertion overload enters its try block.
		return issue( (Assertion)SAML2Utils.fromElement(identityAssertionElement), patientID, issuerString, validity, purpose_of_transaction, cert, key);
	}

	@Override
	public Assertion issue(Assertion identityAssertionObject, String patientID,
						   String issuerString, int validity,
						   String purpose_of_transaction, X509Certificate cert,
						   PrivateKey key) throws GeneralSAMLException {
		// Any Exception raised below is rethrown as a GeneralSAMLException by the outer catch, for
		// example an empty attribute statement list on the identity assertion or a subject value
		// that is not an XSString.
		try {
			Assertion identityAssertion = identityAssertionObject;
			if(identityAssertion == null)
				throw new GeneralSAMLException(
						"No identity assertion passed");

			// Unlike TRCAssertion, a null patientID is accepted here; only the purpose is
			// mandatory.
			if(purpose_of_transaction == null)
				throw new GeneralSAMLException(
						"No purpose of transaction passed");
			// Only the upper bound is checked: 120 passes and 121 is rejected. The value is in
			// minutes, so 30 gives an expiry 30 minutes after the issue instant.
			if(validity>120)
				throw new GeneralSAMLException(
						"Validity must be less that 120");

			XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(archiveLog);
			Assertion trcAssertion = issuer.createAssertion();
			trcAssertion.setVersion(SAMLVersion.VERSION_20);

			UUID uuid = UUID.randomUUID();
			// The underscore keeps the ID a valid XML ID, which may not start with a digit as a
			// bare UUID can.
			String sUuid = "_" + uuid.toString();
			trcAssertion.setID(sUuid);

			//Conditions
			DateTime issueInstant = new DateTime();
			// One instant is reused for the issue time, the conditions and the authentication
			// statement, so all three agree.
			DateTime expiration = issueInstant.plusMinutes(validity);
			trcAssertion.setIssueInstant(issueInstant);

			Issuer issuerObject = issuer.createIssuer(issuerString, "urn:epsos:wp34:assertions");
			trcAssertion.setIssuer(issuerObject);

			// Only the first AttributeStatement of the identity assertion is searched; if there is
			// none, get(0) throws and the caller receives a GeneralSAMLException.
			List<Attribute> li = ((AttributeStatement) identityAssertion
					.getAttributeStatements().get(0)).getAttributes();

			int size = li.size();
			String oldXspaSubject = null;
			// The scan never stops early, so if the subject attribute appears more than once, the
			// last match wins, and only the first value of each match is read. If nothing matches,
			// oldXspaSubject is still null when passed to createNameID.
			for (int i = 0; i < size; i++) {
				Attribute att = (Attribute) li.get(i);
				if (att.getName().equals(XSPAConstants.SUBJECT)) {
					oldXspaSubject = ((XSString)att.getAttributeValues().get(0)).getValue();
					if (oldXspaSubject == null)
						throw new GeneralSAMLException("No XSPA Subject found");
				}
			}

			NameID nameIdObject = issuer.createNameID(oldXspaSubject, null);
			nameIdObject.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

			Subject subject = issuer.createSubjectObject();
			subject.setNameID(nameIdObject);

			SubjectConfirmation subjectConfirmation = issuer.createSubjectConfirmationObject();
			// Sender-vouches means the party signing this assertion vouches for the subject,
			// instead of the subject proving possession of a key.
			subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");
			subject.getSubjectConfirmations().add(subjectConfirmation);

			trcAssertion.setSubject(subject);

			// The window runs from the issue instant to expiration; the third argument is left
			// null.
			Conditions conditions = issuer.createCondition(issueInstant, expiration, null);

			trcAssertion.setConditions(conditions);

			AuthnStatement authnStmt = issuer.createAuthnStatement(issueInstant, "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession");
			// The session end is the same moment as the conditions' expiration, computed again
			// from the same instant and validity.
			authnStmt.setSessionNotOnOrAfter(issueInstant.plusMinutes(validity));
			trcAssertion.getAuthnStatements().add(authnStmt);

			/**
			 * 	<saml:Advice>
			 *			<saml:AssertionIDRef>oldassertionID</saml:AssertionIDRef>
			 *	</saml:Advice>
			 */
			AdviceBuilder adb = (AdviceBuilder) 
					(issuer.bf.getBuilder(Advice.DEFAULT_ELEMENT_NAME));

			Advice advice = adb.buildObject();

			AssertionIDRefBuilder airb = (AssertionIDRefBuilder) 
					(issuer.bf.getBuilder(AssertionIDRef.DEFAULT_ELEMENT_NAME));
			AssertionIDRef aidrref = airb.buildObject();
			// Ties the new assertion to the identity assertion it was built from, by that
			// assertion's ID.
			aidrref.setAssertionID(identityAssertion.getID());
			advice.getAssertionIDReferences().add(aidrref);

			trcAssertion.setAdvice(advice);

			/**
			 * Attributes
			 * 	<saml:AttributeStatement>
			 * 	<saml:Attribute FriendlyName="Patient ID" 
			 *                  Name  ="urn:oasis:names:tc:xacml:1.0:resource:resource-id"  
			 *                  NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
			 *   <saml:AttributeValue xsi:type="xsd:string">123456</saml:AttributeValue>
			 * </saml:Attribute>
			 * 	<saml:Attribute FriendlyName="Purpose of Transaction" 
			 *                  Name  ="urn:tiani-spirit:2013:purposeoftransaction"  
			 *                  NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
			 *   <saml:AttributeValue xsi:type="xsd:string">SST</saml:AttributeValue>
			 * </saml:Attribute>
			 * </saml:AttributeStatement>
			 */

			AttributeStatement as = issuer.createAttributeStatementObject();
			trcAssertion.getAttributeStatements().add(as);

			XSStringBuilder xsb = (XSStringBuilder)issuer.bf.getBuilder(XSString.TYPE_NAME);
			AttributeBuilder ab = (AttributeBuilder)issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

			// The Patient ID attribute is added only when a patient ID was given, so the statement
			// may hold just the purpose attribute.
			if(patientID !=null){
				XSString xspaResidXS = (XSString)xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
						XSString.TYPE_NAME);
				xspaResidXS.setValue(patientID);
				Attribute xspaResidObject = issuer
						.createAttribute(ab, "Patient ID",
								"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
								"urn:oasis:names:tc:xacml:1.0:resource:resource-id", new XSString[]{xspaResidXS});
				as.getAttributes().add(xspaResidObject);	
			}

			XSString xspaPouXS = (XSString)xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
					XSString.TYPE_NAME);
			xspaPouXS.setValue(purpose_of_transaction);

			Attribute xspaPoUObject = issuer.createAttribute(ab, "Purpose of Transaction",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:tiani-spirit:2013:purposeoftransaction", new XSString[]{xspaPouXS});

			as.getAttributes().add(xspaPoUObject);

			DefaultSAMLSigner signer = new DefaultSAMLSigner(archiveLog);

			// The signature is built from the given certificate and key and attached to the
			// assertion before signAndConvert, which receives both the assertion and that same
			// signature object.
			KeyInfo ki = signer.generateKeyInfo(cert);
			Signature signature = signer.generateSignature(ki, cert, key);
			trcAssertion.setSignature(signature);


			try {
				// The field is set before returning, so getPoTElement works as soon as this line
				// completes.
				trcElement = signer.signAndConvert(trcAssertion, signature);
				return trcAssertion;

			} catch (SignatureException e) {
				// A signing failure is wrapped here and then leaves through the outer catch.
				throw new GeneralSAMLException(e);
			}
		}
		catch (Exception e) {
			throw new GeneralSAMLException(e);
		}
	}

}
