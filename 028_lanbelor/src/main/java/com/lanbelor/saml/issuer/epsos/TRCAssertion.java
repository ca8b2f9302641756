/*
 * Builds and signs a SAML 2.0 assertion for one patient from an existing identity assertion. It
 * takes the XSPA subject as a sender-vouches NameID, references the source assertion's ID in an
 * Advice, and adds mandatory Patient ID and XSPA purpose-of-use attributes. issue(Element) parses
 * its input and calls issue(Assertion) through this, so a subclass overriding the Assertion form
 * also changes the Element form. The signed DOM from the last success is read back through
 * getTrcElement.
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

public class TRCAssertion {

	/**
	 * Shared by every issue call to build the token issuer and the signer.
	 */
	private ArchiveLogMessage archiveLog;
	/**
	 * Holds the signed DOM. It is written only when signing succeeds, so it keeps the previous
	 * result if a later call fails, and it stays null until the first success.
	 */
	private Element trcElement;

	public TRCAssertion(ArchiveLogMessage log) throws GeneralSAMLException {
		// A null logger is rejected here, so every subclass built through this constructor has a
		// non-null log.
		if (log == null)
			throw new GeneralSAMLException("No logger passed");
		archiveLog = log;	
	}


	/**
	 * Callers must run issue to completion before reading the DOM form.
	 */
	public Element getTrcElement() throws GeneralSAMLException {
		if (trcElement == null)
			throw new GeneralSAMLException("The issue() must be called before");
		return trcElement;
	}


	public Assertion issue(Element identityAssertionElement, String patientID,
			String issuerString, int validity, String purpose_of_use,
			X509Certificate cert, PrivateKey key) throws GeneralSAMLException {

		// Dynamic dispatch means a subclass's issue(Assertion) is the one reached here. A
		// ClassCastException from the cast is not wrapped, because it occurs outside the callee's
		// try block.
		return this.issue((Assertion)SAML2Utils.fromElement(identityAssertionElement),
				patientID, issuerString, validity, purpose_of_use, cert, key);
	}

	public Assertion issue(Assertion identityAssertionObject, String patientID,
			String issuerString, int validity, String purpose_of_use,
			X509Certificate cert, PrivateKey key) throws GeneralSAMLException {

		// Validation failures and runtime errors inside, such as an empty statement list or a
		// non-string subject value, all end up in the catch at the bottom as a
		// GeneralSAMLException.
		try {

			Assertion identityAssertion = identityAssertionObject;

			if(identityAssertion == null)
				throw new GeneralSAMLException("No identity assertion passed");

			// Both the patient ID and the purpose are required, since each becomes a mandatory
			// attribute below.
			if(patientID == null)
				throw new GeneralSAMLException("No patient id passed");

			if(purpose_of_use == null)
				throw new GeneralSAMLException("No purpose of use passed");

			// Values up to 120 minutes pass and 121 fails; lower values are not checked. For
			// example, 60 puts expiration one hour after issueInstant.
			if(validity>120)
				throw new GeneralSAMLException("Validity must be less that 120");

			XUASignedTokenIssuer issuer = new XUASignedTokenIssuer(archiveLog);

			Assertion trcAssertion = issuer.createAssertion();
			trcAssertion.setVersion(SAMLVersion.VERSION_20);

			UUID uuid = UUID.randomUUID();
			// Prefixing an underscore guarantees the ID does not begin with a digit, which an XML
			// ID may not do.
			String sUuid = "_" + uuid.toString();

			trcAssertion.setID(sUuid);

			//Conditions
			DateTime issueInstant = new DateTime();
			// Expiration and the session end below both derive from this single issueInstant.
			DateTime expiration = issueInstant.plusMinutes(validity);
			trcAssertion.setIssueInstant(issueInstant);


			Issuer issuerObject = issuer.createIssuer(issuerString, "urn:epsos:wp34:assertions");
			trcAssertion.setIssuer(issuerObject);

			// Looks only at the first AttributeStatement of the source assertion.
			List<Attribute> li = ((AttributeStatement) identityAssertion
					.getAttributeStatements().get(0)).getAttributes();

			int size = li.size();
			String oldXspaSubject = null;
			// If several attributes carry the subject name, the last one's first value is used. If
			// none does, oldXspaSubject is still null when the NameID is created.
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
			// Sender-vouches: trust in the subject rests on the signer of this assertion, not on
			// the subject proving key possession.
			subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");
			subject.getSubjectConfirmations().add(subjectConfirmation);

			trcAssertion.setSubject(subject);

			Conditions conditions = issuer.createCondition(issueInstant, expiration, null);

			trcAssertion.setConditions(conditions);

			AuthnStatement authnStmt = issuer.createAuthnStatement(issueInstant, "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession");
			// The same moment as the conditions' end, recomputed from issueInstant.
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
			// Links this assertion to its source identity assertion.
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
			 * 	<saml:Attribute FriendlyName="XSPA Purpose of Use" 
			 *                  Name  ="urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"  
			 *                  NameFormat="urn:oasis:names:tc:SAML:2.0:attrname-format:uri">
			 *   <saml:AttributeValue xsi:type="xsd:string">SST</saml:AttributeValue>
			 * </saml:Attribute>
			 * </saml:AttributeStatement>
			 */

			AttributeStatement as = issuer.createAttributeStatementObject();
			trcAssertion.getAttributeStatements().add(as);

			XSStringBuilder xsb = (XSStringBuilder)issuer.bf.getBuilder(XSString.TYPE_NAME);
			AttributeBuilder ab = (AttributeBuilder)issuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

			// The patient ID is always written here, because the null check above guarantees a
			// value.
			XSString xspaResidXS = (XSString)xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
					XSString.TYPE_NAME);
			xspaResidXS.setValue(patientID);
			Attribute xspaResidObject = issuer
					.createAttribute(ab, "Patient ID",
							"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
							"urn:oasis:names:tc:xacml:1.0:resource:resource-id", new XSString[]{xspaResidXS});
			as.getAttributes().add(xspaResidObject);


			XSString xspaPouXS = (XSString)xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
					XSString.TYPE_NAME);
			xspaPouXS.setValue(purpose_of_use);

			Attribute xspaPoUObject = issuer.createAttribute(ab, "XSPA Purpose of Use",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", new XSString[]{xspaPouXS});

			as.getAttributes().add(xspaPoUObject);

			DefaultSAMLSigner signer = new DefaultSAMLSigner(archiveLog);

			KeyInfo ki = signer.generateKeyInfo(cert);
			Signature signature = signer.generateSignature(ki, cert, key);
			// The signature must be attached before signAndConvert, which is handed both the
			// assertion and this signature object.
			trcAssertion.setSignature(signature);


			try {
				// The field is assigned before the return, so getTrcElement is usable right after
				// this call.
				trcElement = signer.signAndConvert(trcAssertion, signature);
				return trcAssertion;

			} catch (SignatureException e) {
				// A signing failure is wrapped here and then wrapped again by the outer catch if
				// it is an Exception.
				throw new GeneralSAMLException(e);
			}	

		}
		catch (Exception e) {
			throw new GeneralSAMLException(e);
		}

	}

}
