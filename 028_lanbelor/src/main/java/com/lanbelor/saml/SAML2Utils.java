/*
 * Static helpers that read and check SAML 2.0 assertions, and that convert OpenSAML objects,
 * including XACML policy and query types, to and from DOM elements. Every attribute reader first
 * finds its attribute by exact name through getAttribute. It then requires exactly one value and
 * extracts text or coded fields according to that value's XML type. Many readers consult the
 * ServerXUAConfiguration singleton: when allowBadAssertions() is true they return placeholder
 * strings, null or fallback times instead of throwing GeneralSAMLException. OpenSAML must be
 * bootstrapped before the methods that use its global Configuration are called. Smaller helpers
 * detect assertions in SOAP messages, read a DN's country and load an X.509 certificate.
 */
package com.lanbelor.saml;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Condition;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.samlext.saml2delrestrict.Delegate;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.impl.RequestTypeUnmarshaller;
import org.opensaml.xacml.ctx.impl.ResponseTypeUnmarshaller;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.policy.impl.PolicySetTypeMarshaller;
import org.opensaml.xacml.policy.impl.PolicySetTypeUnmarshaller;
import org.opensaml.xacml.policy.impl.PolicyTypeMarshaller;
import org.opensaml.xacml.policy.impl.PolicyTypeUnmarshaller;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionQueryType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.XACMLAuthzDecisionQueryTypeMarshaller;
import org.opensaml.xacml.profile.saml.impl.XACMLAuthzDecisionQueryTypeUnmarshaller;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeMarshaller;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeUnmarshaller;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSDateTime;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSDateTimeMarshaller;
import org.opensaml.xml.schema.impl.XSDateTimeUnmarshaller;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and no fields, so the only shared state it touches is OpenSAML's
 * global Configuration and the ServerXUAConfiguration singleton.
 */
public class SAML2Utils {
	
	
	
	/*
	 * Returns the role attribute value as a plain DOM Element
	 */
	public static Element getRoleAsElement(Assertion assertion) throws GeneralSAMLException{
		// getAttribute throws when the role attribute is missing, so the lenient fallbacks below
		// cover only a wrong value count or shape, not an absent attribute.
		Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",assertion);
		List<XMLObject> values = att.getAttributeValues();
		// Exactly one value is required; a null list, or zero or several values, yields null in
		// lenient mode and throws otherwise.
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return null;
			}
			throw new GeneralSAMLException("No role found");
		}
		XMLObject valueBack = values.get(0);
		// An XSAny value was parsed without a known type, so a coded role element sits among its
		// unknown children.
		if (valueBack instanceof XSAny){
			XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
			
			XMLObject objectReturned = null;
			int size = valueAny.getUnknownXMLObjects().size();
			// Lenient case with no parsed children: the attribute's raw DOM is scanned, and
			// finding an AttributeValue element makes the method return null instead of an
			// element.
			if (size == 0 && ServerXUAConfiguration.getInstance().allowBadAssertions()){
				Element buggyElement = att.getDOM();
				NodeList nl = buggyElement.getChildNodes();
				if (nl.getLength() == 0){
					throw new GeneralSAMLException("0 roles found in the bad assertion");
				}
				int sizeChilds = nl.getLength();
				for (int i = 0 ; i < sizeChilds ; i++){
					Node n = nl.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("AttributeValue")){
						return null;
					}
				}
				
			}
			else if (size == 0){
				throw new GeneralSAMLException("No role found");
			}
			else{
				// Only the first unknown child is taken; any further children are ignored.
				objectReturned = valueAny.getUnknownXMLObjects().get(0);
			}
			// The returned element is the DOM cached on the OpenSAML object itself.
			return objectReturned.getDOM();
		}
		else if (valueBack instanceof XSString){
				return null;
			
		}
		throw new GeneralSAMLException("Unable to guess the role datatype");
	}
	
	/**
	 * Marshals an OpenSAML object into a DOM element through the global marshaller factory. It
	 * first registers marshallers for XACML policy statements, decision queries, policies, policy
	 * sets and xsd:dateTime so that those types can be marshalled.
	 */
	public static Element toElement(XMLObject xmlObject) throws GeneralSAMLException {
        MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();

        if (marshallerFactory == null) {
            throw new GeneralSAMLException("No MarshallerFactory available. Did you endorse xml"+
            		" libraries? Did you bootstrap opensaml?");
        }

        // These registrations run on every call against the global factory, so they also apply to
        // any other code that marshals through Configuration.
        marshallerFactory.registerMarshaller(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20,
                new XACMLPolicyStatementTypeMarshaller());
        marshallerFactory.registerMarshaller(XACMLAuthzDecisionQueryType.DEFAULT_ELEMENT_NAME_XACML20,
                new XACMLAuthzDecisionQueryTypeMarshaller());
        marshallerFactory.registerMarshaller(PolicySetType.DEFAULT_ELEMENT_NAME,
                new PolicySetTypeMarshaller());
        marshallerFactory.registerMarshaller(PolicyType.DEFAULT_ELEMENT_NAME,
                new PolicyTypeMarshaller());
        marshallerFactory.registerMarshaller(XSDateTime.TYPE_NAME, new XSDateTimeMarshaller());
        
        Marshaller marshaller = marshallerFactory.getMarshaller(xmlObject);
        // When no marshaller is found under the object's own names, policy statements and decision
        // queries are retried with the marshaller registered under their XACML 2.0 element name;
        // any other type ends in the exception below.
        if (marshaller == null) {
        	if (xmlObject instanceof XACMLPolicyStatementType){
        		Marshaller policyStmtMarshaller = marshallerFactory
	                .getMarshaller(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
        		try{
	                return policyStmtMarshaller.marshall(xmlObject);
        		}
	            catch (MarshallingException e) {	            	
	                throw new GeneralSAMLException(e);
	            }
        	}
        	else if (xmlObject instanceof XACMLAuthzDecisionQueryType){
        		Marshaller policyStmtMarshaller = marshallerFactory
    	                .getMarshaller(XACMLAuthzDecisionQueryType.DEFAULT_ELEMENT_NAME_XACML20);
            		try{
    	                return policyStmtMarshaller.marshall(xmlObject);
            		}
    	            catch (MarshallingException e) {	            	
    	                throw new GeneralSAMLException(e);
    	            }
            	
        	}
            throw new GeneralSAMLException("No marshaller found for the xmlobject: " + xmlObject.getClass());
        }
        // Any failure here, runtime errors included, is printed and wrapped, so callers only ever
        // see GeneralSAMLException.
        try{
	        return marshaller.marshall(xmlObject);
        }
        catch (Throwable e){
        	e.printStackTrace();
        	throw new GeneralSAMLException("Unable to marshall the assertion: " + e.getMessage(),e);
        }
		
		
        
    }
	
	
    /**
     * Turns a DOM element back into an OpenSAML object. It registers the XACML and xsd:dateTime
     * unmarshallers, then looks one up by the element's namespace and local name.
     */
    public static XMLObject fromElement(Element element) throws GeneralSAMLException {

        if (element == null){
        	throw new GeneralSAMLException("No element passed");
        }
        UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
        if (unmarshallerFactory == null) {
            throw new GeneralSAMLException("No UnMarshallerFactory available. Did you endorse xml libraries? Did you bootstrap opensaml?");
        }

        unmarshallerFactory.registerUnmarshaller(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME,
                new XACMLPolicyStatementTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(PolicyType.DEFAULT_ELEMENT_NAME,
                new PolicyTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(PolicySetType.DEFAULT_ELEMENT_NAME,
                new PolicySetTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(RequestType.DEFAULT_ELEMENT_NAME,
                new RequestTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(ResponseType.DEFAULT_ELEMENT_NAME,
                new ResponseTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(XACMLAuthzDecisionQueryType.DEFAULT_ELEMENT_NAME_XACML20,
                new XACMLAuthzDecisionQueryTypeUnmarshaller());
        unmarshallerFactory.registerUnmarshaller(XSDateTime.TYPE_NAME, new XSDateTimeUnmarshaller());

        // getLocalName is null for elements created without namespace support; such elements
        // cannot be matched to an unmarshaller, so they are rejected up front.
        if (element.getLocalName() == null){
        	throw new GeneralSAMLException("No local name found");
        }
        Unmarshaller unmarshaller = null;
        
        // The prefix is passed only when present, but QName equality ignores the prefix, so both
        // branches look up the same key.
        if (element.getPrefix() == null){
        	unmarshaller = unmarshallerFactory.getUnmarshaller(new QName(element.getNamespaceURI(), element
                    .getLocalName()));
        }
        else{
        	unmarshaller = unmarshallerFactory.getUnmarshaller(new QName(element.getNamespaceURI(), element
                    .getLocalName(),element.getPrefix()));
        }
        
        
        // Only the element's own name is used as the key, so an xsi:type on the element plays no
        // part in choosing the unmarshaller.
        if (unmarshaller == null){
        	throw new GeneralSAMLException("No unmarshaller found for element: " + element.getLocalName());
        }
        XMLObject xmlObject = null;
        // Unmarshalling errors and IllegalArgumentException are both wrapped, so callers handle a
        // single checked exception type.
        try {
            xmlObject = unmarshaller.unmarshall(element);
        }
        catch (UnmarshallingException e) {
            throw new GeneralSAMLException(e);
        }catch (IllegalArgumentException e){
        	throw new GeneralSAMLException(e);
        }
        return xmlObject;
    }
	
	/**
	 * Checks the element against the schema returned by SAMLSchemaBuilder.getSAML11Schema; an
	 * invalid element makes validate throw SAXException, and a normal return means the element
	 * passed.
	 */
	public static void validate(Element element) throws SAXException, IOException{
		Schema schema = SAMLSchemaBuilder.getSAML11Schema();
		Validator validator = schema.newValidator();
		DOMSource domSource = new DOMSource(element);
		validator.validate(domSource);
	}
	
	  /**
	   * Runs the validator suite registered as saml2-core-schema-validator, which exists only
	   * after OpenSAML has been bootstrapped; a missing suite is reported as a ValidationException
	   * like any other failure.
	   */
	  public static void validateSchema(SAMLObject samlObject) throws ValidationException {

          ValidatorSuite val = Configuration.getValidatorSuite("saml2-core-schema-validator");
          
  		if (val == null){
			throw new ValidationException("Unable to find a validator");
		}
  		val.validate(samlObject);
          // throws a ValidationException if not valid
  }
	
	  /**
	   * Same flow as validateSchema, but it uses the saml2-core-spec-validator suite, which
	   * applies the SAML 2.0 specification rules rather than schema rules.
	   */
	  public static void validateSpec(SAMLObject samlObject) throws ValidationException {

          ValidatorSuite val = Configuration.getValidatorSuite("saml2-core-spec-validator");
          
  		if (val == null){
			throw new ValidationException("Unable to find a validator");
		}
  		val.validate(samlObject);
          // throws a ValidationException if not valid
  }
	
	/**
	 * Accepts the issuer only if its value equals one entry of trusted_sts exactly, case included.
	 * For example, sts-a passes against {sts-b, sts-a} but fails against {STS-A}, and an empty
	 * array rejects every issuer.
	 */
	public static void checkIssuerTrusted(Issuer issuer, String[] trusted_sts) throws ValidationException{
		if (issuer == null || trusted_sts == null){
			throw new ValidationException("Parameter mismatch");
		}
		String value = issuer.getValue();
		if (value == null){
			throw new ValidationException("No value provided for issuer");
		}
		boolean found = false;
		for (int i = 0 ; i < trusted_sts.length ; i++){
			if (value.equals(trusted_sts[i])){
				found = true;
				break;
			}
		}
		if (!found){
			throw new ValidationException("The issuer provided ("+value+") is not "
					+ "in the list of trusted_sts");
		}
		
	}
	
	
	/**
	 * Returns the subject's NameID text. In lenient mode a missing NameID yields a fixed
	 * placeholder string instead of an exception, and callers receive it like a real value.
	 */
	public static String getSubjectValue(Subject subject) throws GeneralSAMLException{
		if (subject == null){
			throw new GeneralSAMLException("No subject were passed");
		}
		NameID nameId = subject.getNameID();
		if (nameId == null){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No NameID passed";
			}
			throw new GeneralSAMLException("No nameID passed");
		}
		return nameId.getValue();
	}
	
	/**
	 * Like getSubjectValue, but returns the NameID's SPProvidedID, which is null when that
	 * attribute is not set; the lenient placeholder is the same text.
	 */
	public static String getSPProvidedIDValue(Subject subject) throws GeneralSAMLException{
		if (subject == null){
			throw new GeneralSAMLException("No subject were passed");
		}
		NameID nameId = subject.getNameID();
		if (nameId == null){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No NameID passed";
			}
			throw new GeneralSAMLException("No nameID passed");
		}
		return nameId.getSPProvidedID();
	}
	
	/**
	 * Reads NotOnOrAfter from the Conditions, which is null when that attribute is absent. In
	 * lenient mode with no Conditions it returns one hour from now, so with getCreatedDateTime a
	 * call at 10:00 gets the window 09:00 to 11:00.
	 */
	public static DateTime getExpiresDateTime(Assertion assertion) throws GeneralSAMLException{
		Conditions conditions = assertion.getConditions();
		if (conditions == null){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new DateTime().plusHours(1);
			}
			throw new GeneralSAMLException("No conditions found in the assertion");
		}
		return conditions.getNotOnOrAfter();
	}
	
	/**
	 * Reads NotBefore, which is null when absent; in lenient mode without Conditions it returns
	 * one hour before now.
	 */
	public static DateTime getCreatedDateTime(Assertion assertion) throws GeneralSAMLException{
		Conditions conditions = assertion.getConditions();
		if (conditions == null){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new DateTime().minusHours(1);
			}
			throw new GeneralSAMLException("Conditions found in the assertion");
		}
		return conditions.getNotBefore();
	}
	
	/**
	 * Only the first AuthnStatement is read; each level down to the class reference is
	 * null-checked, so a missing level gives its own message.
	 */
	public static String getAuthnContextClassRef(Assertion assertion) throws GeneralSAMLException{
		if (assertion.getAuthnStatements().size() == 0){
			throw new GeneralSAMLException("No authn statment found");
		}
		if (assertion.getAuthnStatements().get(0).getAuthnContext() == null){
			throw new GeneralSAMLException("No authentication context found");
		}
		if (assertion.getAuthnStatements().get(0).getAuthnContext().getAuthnContextClassRef() == null){
			throw new GeneralSAMLException("No AuthnCtxClassref found");
		}
		return assertion.getAuthnStatements().get(0).getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
	}
	
	
	/**
	 * Returns the role code. For an XSAny value with parsed children, it is the code attribute of
	 * the first child element; for an XSString value, it is the string itself.
	 */
	public static String getRole(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "ERR_NO_ROLE_FOUND_IN_ASSERTION";
			}
			throw new GeneralSAMLException("No role found");
		}
		XMLObject valueBack = values.get(0);
		if (valueBack instanceof XSAny){
			XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
			
			XMLObject objectReturned = null;
			int size = valueAny.getUnknownXMLObjects().size();
			// Lenient fallback when the XSAny has no parsed children: the text of the first
			// AttributeValue element found in the attribute's raw DOM is returned.
			if (size == 0 && ServerXUAConfiguration.getInstance().allowBadAssertions()){
				Element buggyElement = att.getDOM();
				NodeList nl = buggyElement.getChildNodes();
				if (nl.getLength() == 0){
					throw new GeneralSAMLException("0 roles found in the bad assertion");
				}
				int sizeChilds = nl.getLength();
				for (int i = 0 ; i < sizeChilds ; i++){
					Node n = nl.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("AttributeValue")){
						return n.getTextContent();
					}
				}
				
			}
			else if (size == 0){
				throw new GeneralSAMLException("No role found");
			}
			else{
				objectReturned = valueAny.getUnknownXMLObjects().get(0);
			}
			Element pou = objectReturned.getDOM();
			// DOM getAttribute returns an empty string when code is absent, so a role element
			// without code yields an empty role rather than an error.
			return pou.getAttribute("code");
		}
		else if (valueBack instanceof XSString){
			return  ((XSString) values.get(0)).getValue(); 
		}
		throw new GeneralSAMLException("Unable to guess the role datatype");
	}
	
	/**
	 * Resolves the XSPA purpose-of-use value the same way getRole resolves the role. The lenient
	 * text fallback goes to getTextContentFromUnknownDataType, which throws when it finds no
	 * AttributeValue element.
	 */
	public static String getPurposeOfUse(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "ERR_NO_POU_FOUND_IN_ASSERTION";
			}
			throw new GeneralSAMLException("No pou found");
		}
		XMLObject valueBack = values.get(0);
		if (valueBack instanceof XSAny){
			XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
			
			XMLObject objectReturned = null;
			int size = valueAny.getUnknownXMLObjects().size();
			if (size == 0 && ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return getTextContentFromUnknownDataType(att);
			}
			else{
				objectReturned = valueAny.getUnknownXMLObjects().get(0);
			}
			Element pou = objectReturned.getDOM();
			return pou.getAttribute("code");
		}
		else if (valueBack instanceof XSString){
			return  ((XSString) values.get(0)).getValue(); 
		}
		throw new GeneralSAMLException("Unable to guess the PoU datatype");
	}
	
	/**
	 * Returns code, codeSystem and displayName, in that order, from the first coded child of an
	 * XSAny role value. Any other value type gives null, and lenient failures give a one-element
	 * array holding a message.
	 */
	public static String[] getRoleCoded(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new String[]{"ERR_NO_ROLE_FOUND_IN_ASSERTION"};
			}
			throw new GeneralSAMLException("No role found");
		}
		XMLObject valueBack = values.get(0);
		if (valueBack instanceof XSAny){
			XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
			
			XMLObject objectReturned = null;
			int size = valueAny.getUnknownXMLObjects().size();
			if (size == 0 && ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new String[]{"Invalid assertion format"};
			}
			else if (size == 0){
				throw new GeneralSAMLException("No role found");
			}
			else{
				objectReturned = valueAny.getUnknownXMLObjects().get(0);
			}
			Element pou = objectReturned.getDOM();
			// Absent attributes come back as empty strings, so an array of length three does not
			// mean all three fields are set.
			return new String[]{pou.getAttribute("code"),pou.getAttribute("codeSystem"),pou.getAttribute("displayName")};
		}
		else{
			return null;
		}
	}
	
	/**
	 * Purpose-of-use counterpart of getRoleCoded; its third entry is codeSystemName rather than
	 * displayName.
	 */
	public static String[] getPurposeOfUseCoded(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new String[]{"ERR_NO_POU_FOUND_IN_ASSERTION"};
			}
			throw new GeneralSAMLException("No pou found");
		}
		XMLObject valueBack = values.get(0);
		if (valueBack instanceof XSAny){
			XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
			
			XMLObject objectReturned = null;
			int size = valueAny.getUnknownXMLObjects().size();
			if (size == 0 && ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return new String[]{"Invalid assertion format"};
			}
			else{
				objectReturned = valueAny.getUnknownXMLObjects().get(0);
			}
			Element pou = objectReturned.getDOM();
			return new String[]{pou.getAttribute("code"),pou.getAttribute("codeSystem"),pou.getAttribute("codeSystemName")};
		}
		else{
			return null;
		}
	}
	
	
	
	/**
	 * Reads the attribute's raw DOM when the value was not parsed into children. It returns the
	 * full text content of the first direct AttributeValue child element, including text of nested
	 * elements. It throws if the attribute has no child nodes or none of them is such an element.
	 */
	private static String getTextContentFromUnknownDataType(Attribute att) throws GeneralSAMLException{
		Element buggyElement = att.getDOM();
		NodeList nl = buggyElement.getChildNodes();
		if (nl.getLength() == 0){
			throw new GeneralSAMLException("0 attribute found in the bad assertion for attribute named"+att.getName());
		}
		int sizeChilds = nl.getLength();
		for (int i = 0 ; i < sizeChilds ; i++){
			Node n = nl.item(i);
			// Only element nodes are considered, so whitespace text nodes between elements are
			// skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("AttributeValue")){
				return n.getTextContent();
			}
		}
		
		throw new GeneralSAMLException("No attribute values found in the bad assertion for attribute named"+att.getName());
	}
	
	/**
	 * Appends a new attribute holding the given string as an xsd:string AttributeValue to the
	 * first AttributeStatement, which must already exist. Calling this twice adds a second
	 * attribute with the same name.
	 */
	public static void setPurposeOfTransaction(Assertion assertion,String purpose_of_transaction){
		if (purpose_of_transaction == null){
			throw new IllegalArgumentException("No Purpose of Transaction Attribute Passed");
		}
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		// Builders come from the bootstrapped OpenSAML builder factory; the casts rely on the
		// default builders being registered for these names.
		XSStringBuilder xsb = (XSStringBuilder) bf.getBuilder(XSString.TYPE_NAME);
		AttributeBuilder ab = (AttributeBuilder) bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		
		// add the purpose of transaction attribute to the first attribute statement
		
		XSString potValue = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
				XSString.TYPE_NAME);
		potValue.setValue(purpose_of_transaction);
		Attribute att = ab.buildObject();
		att.setFriendlyName("Purpose of Transaction");
		att.setName("urn:tiani-spirit:2013:purposeoftransaction");
		att.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		att.getAttributeValues().add(potValue);
		assertion.getAttributeStatements().get(0).getAttributes().add(att);
		
	}
	
	/**
	 * Reads back what setPurposeOfTransaction writes. The first attribute with this name is used,
	 * and its single value must be an XSString, otherwise the cast throws ClassCastException.
	 */
	public static String getPurposeOfTransaction(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:tiani-spirit:2013:purposeoftransaction",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			throw new GeneralSAMLException("Wrong attribute values count for purpose of transaction");
		}
		return ((XSString) values.get(0)).getValue();
	}
	

	/**
	 * Returns the XSPA subject as text: an XSAny value is read from the raw DOM, and any other
	 * single value is cast to XSString.
	 */
	public static String getXSPASubject(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute(XSPAConstants.SUBJECT,assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No XSPA subject found";
			}
			throw new GeneralSAMLException("No XSPA subject found in the assertion");
		}
		if (values.get(0) instanceof XSAny){
			return getTextContentFromUnknownDataType(att);
		}
		return ((XSString) values.get(0)).getValue();
	}
	
	/**
	 * Same pattern as getXSPASubject, applied to the organization attribute.
	 */
	public static String getOrganization(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:organization",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No XSPA organization found";
			}
			throw new GeneralSAMLException("No XSPA orgranization found in the assertion");
		}
		if (values.get(0) instanceof XSAny){
			return getTextContentFromUnknownDataType(att);
		}
		return ((XSString) values.get(0)).getValue();
	}
	
	/**
	 * Same pattern again, except that a typed value is read as XSURI, so a value of another type
	 * fails the cast.
	 */
	public static String getOrganizationID(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:organization-id",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No XSPA organizationID found";
			}
			throw new GeneralSAMLException("No XSPA orgranizationID found in the assertion");
		}
		if (values.get(0) instanceof XSAny){
			return getTextContentFromUnknownDataType(att);
		}
		return ((XSURI) values.get(0)).getValue();
	}

	
	
	
	/**
	 * Searches every AttributeStatement in order and returns the first attribute whose Name equals
	 * the given name exactly. Later duplicates are never reached, and a miss throws instead of
	 * returning null, so callers need no null check.
	 */
	public static Attribute getAttribute(String name,Assertion assertion) throws GeneralSAMLException{
		List<AttributeStatement> attStmts = assertion.getAttributeStatements();
		for (int i = 0 ; i  < attStmts.size() ; i++){
			AttributeStatement attStmt = attStmts.get(i);
			List<Attribute> attributes = attStmt.getAttributes();
			for (int j = 0 ; j < attributes.size() ; j++){
				Attribute att = attributes.get(j);
				if (att.getName().equals(name)){
					return att;
				}
			}
		}
		throw new GeneralSAMLException("Attribute with name: "+name+" not found in the assertion");
	}
	
	
	/**
	 * Finds the first DelegationRestrictionType among the conditions and copies its single
	 * Delegate's NameID, confirmation method and delegation instant into a new container.
	 * Conditions after that one are not examined.
	 */
	public static DelegateStatusContainer getDelegateNameID(Assertion assertion) throws GeneralSAMLException{
		Conditions conditions = assertion.getConditions();
		if (conditions == null){
			throw new GeneralSAMLException("No conditions found");
		}
		List<Condition> conditionList = conditions.getConditions();
		if (conditionList == null || conditionList.size() == 0){
			throw new GeneralSAMLException("No conditions list found");
		}
		int size = conditionList.size();
		for ( int i = 0 ; i < size ; i++){
			Condition cond = conditionList.get(i);
			if (cond instanceof DelegationRestrictionType){
				DelegationRestrictionType del = (DelegationRestrictionType) cond;
				List<Delegate> delegates = del.getDelegates();
				// Zero or several delegates in the restriction are rejected rather than picking
				// one.
				if (delegates == null || delegates.size() != 1){
					throw new GeneralSAMLException("Wrong count of delegates");
				}
				Delegate delegate = delegates.get(0);
				NameID nid = delegate.getNameID();
				String conf = delegate.getConfirmationMethod();
				DateTime instant = delegate.getDelegationInstant();
				DelegateStatusContainer container = new DelegateStatusContainer();
				container.setNameId(nid);
				container.setConfirmationMethod(conf);
				container.setDelegationInstant(instant);
				return container;
				
			}
		}
		throw new GeneralSAMLException("No delegate type was found");
		
	}

	/**
	 * Searches the whole document that owns the SOAP header, so an assertion anywhere in the
	 * envelope counts, not only one inside the header.
	 */
	public static boolean hasAssertion(SOAPMessage soap) throws SOAPException {
		
		return hasAssertion(soap.getSOAPHeader().getOwnerDocument());
		
	}
	
	public static boolean hasAssertion(Document doc) {
		// Namespace-aware lookup at any depth; only elements in the SAML 2.0 assertion namespace
		// match, so SAML 1.x assertions are not counted.
		NodeList security = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
		if ((null==security) || (0==security.getLength())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the text after the first "C=" that starts the string or follows a comma or space
	 * (so not the one inside "DC="), up to the first comma that is not escaped by a
	 * backslash, or up to the end of the string. For "CN=Foo,C=AT,O=Bar" the match is at index 7,
	 * the rest is "AT,O=Bar", and the result is "AT". Returns null when "C=" is absent. dn must
	 * not be null.
	 */
	public static String getCountryCode(String dn){
		int i=0;
		i=dn.indexOf("C=");
		// For DC=com,C=DE the first hit, at index 1, follows D, so the search restarts at 2 and
		// finds index 7, which follows a comma; the result is DE.
		while(i>0&&dn.charAt(i-1)!=','&&dn.charAt(i-1)!=' ')
			i=dn.indexOf("C=",i+1);
		if(i==-1)
			return null;
		dn=dn.substring(i+2);
		char[] dncs=dn.toCharArray();
		// stop at the first unescaped comma
		for(i=0;i<dncs.length;i++){
			// A backslash before a comma keeps the comma in the value: the rest X\,Y,O=Z gives
			// X\,Y, with the backslash kept.
			if(dncs[i]==','&&i>0&&dncs[i-1]!='\\')
				break;
		}
		return dn.substring(0,i);
	}

	/**
	 * Strict reader: exactly one value is required, it is cast to XSString, and no lenient
	 * fallback applies.
	 */
	public static String getSPECIALITY(Assertion assertion)  throws GeneralSAMLException{
		Attribute att = getAttribute("urn:epsos:names:wp3.4:subject:clinical-speciality",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			throw new GeneralSAMLException("Wrong attribute values count for SPECIALITY");
		}

		return ((XSString) values.get(0)).getValue();
	}

	/**
	 * The single value must be an XSDateTime, the type the xsd:dateTime unmarshaller registered in
	 * fromElement produces; any other type makes the cast throw.
	 */
	public static DateTime getLastPatientContactInfo(Assertion assertion)  throws GeneralSAMLException{
		Attribute att = getAttribute("urn:egpooe-egor:2010:xds:date-of-contact",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			throw new GeneralSAMLException("Wrong attribute values count for lpi-ID");
		}

		return ((XSDateTime) values.get(0)).getValue();
	}

	/**
	 * Same XSAny-or-XSString handling as getXSPASubject, applied to the XACML resource-id
	 * attribute.
	 */
	public static String getResourceID(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xacml:1.0:resource:resource-id",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			if (ServerXUAConfiguration.getInstance().allowBadAssertions()){
				return "No XSPA resource id found";
			}
			throw new GeneralSAMLException("No XSPA resource id found in the assertion");
		}
		if (values.get(0) instanceof XSAny){
			return getTextContentFromUnknownDataType(att);
		}
		return ((XSString) values.get(0)).getValue();
	}

	/**
	 * Strict reader: exactly one value is required, it is cast to XSString, and no lenient
	 * fallback applies.
	 */
	public static String getRecipientSubject(Assertion assertion) throws GeneralSAMLException{
		Attribute att = getAttribute("urn:oasis:names:tc:xacml:1.0:subject-category:recipient-subject",assertion);
		List<XMLObject> values = att.getAttributeValues();
		if (values == null || values.size() != 1){
			throw new GeneralSAMLException("Wrong attribute values count for Recipient Subject");
		}

		return ((XSString) values.get(0)).getValue();
	}

	/**
	 * Parses one X.509 certificate with the Bouncy Castle provider and closes the stream once
	 * parsing has succeeded, so the caller must not reuse the stream.
	 */
	public static X509Certificate readX509(InputStream certificate_stream)
			throws CertificateException, IOException {

		// Repeating this on every call has no effect once the provider is present, because
		// Security.addProvider returns -1 without adding it again.
		Security.addProvider(new BouncyCastleProvider());
		CertificateFactory certificateFactory  = null;
		try {
			certificateFactory = CertificateFactory.getInstance("X509","BC");
		} catch (NoSuchProviderException e) {
			// A missing BC provider is rethrown as CertificateException, so callers handle a
			// single exception type.
			throw new CertificateException(e);
		}
		X509Certificate certificate =
				(X509Certificate)certificateFactory.generateCertificate(certificate_stream);
		certificate_stream.close();

		return certificate;

	}




}
