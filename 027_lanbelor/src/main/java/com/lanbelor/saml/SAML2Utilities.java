/*
 * Static helpers that turn OpenSAML XMLObjects into DOM elements and back, check SAML objects
 * against a schema and a spec, and read values out of SAML 2.0 assertions and WS-Trust request and
 * response messages. Every conversion to DOM goes through toElement, which calls
 * performWorkaround; that method may re-parse an object's cached DOM with the parser pool's DOM
 * implementation before marshall builds the element and registers its ID attribute. Attribute
 * readers route through getAttribute, which returns the first attribute with a matching name, and
 * then check the value count and type. The WS-Trust readers scan the unknown child objects of an
 * RST or RSTR and mostly act on the first child of the wanted type. Shared static state is one
 * schema validator guarded by VALIDATE_LOCK, a lock around DOM serialization, and an exclusive
 * lock keyed by element during unmarshalling; OpenSAML must be initialised first, or marshall and
 * fromElement throw GeneralSAMLException.
 */
package com.lanbelor.saml;

import com.lanbelor.generalpurpose.utils.thread.lock.ExclusiveQueuedLock;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.NullValueSAMLException;
import com.lanbelor.saml.utils.AttributeValueInfo;
import com.lanbelor.wstrust.GeneratedPoliciesContainer;
import com.lanbelor.wstrust.claims.ActAs;
import com.lanbelor.wstrust.claims.ClaimType;
import com.lanbelor.wstrust.claims.ClaimValue;
import com.lanbelor.wstrust.claims.TRContainer;
import com.lanbelor.wstrust.claims.elgatoken.DocumentDeletion;
import com.lanbelor.wstrust.claims.elgatoken.DocumentDeletionContainer;
import com.lanbelor.wstrust.claims.elgatoken.DocumentDeletionList;
import com.lanbelor.wstrust.claims.elgatoken.DocumentRestriction;
import com.lanbelor.wstrust.claims.elgatoken.DocumentRestrictionContainer;
import com.lanbelor.wstrust.claims.elgatoken.DocumentRestrictionList;
import com.lanbelor.wstrust.claims.elgatoken.ElgaToken;
import com.lanbelor.wstrust.claims.elgatoken.ElgaTokenContainer;
import com.lanbelor.wstrust.claims.elgatoken.ProviderRestriction;
import com.lanbelor.wstrust.claims.elgatoken.ProviderRestrictionContainer;
import com.lanbelor.wstrust.claims.elgatoken.ProviderRestrictionList;
import com.lanbelor.wstrust.claims.elgatoken.ServiceDeletion;
import com.lanbelor.wstrust.claims.elgatoken.ServiceDeletionContainer;
import com.lanbelor.wstrust.claims.elgatoken.ServiceDeletionList;
import com.lanbelor.wstrust.claims.elgatoken.ServiceOptOut;
import com.lanbelor.wstrust.claims.elgatoken.ServiceOptOutContainer;
import com.lanbelor.wstrust.claims.elgatoken.ServiceOptOutList;
import com.lanbelor.wstrust.claims.elgatoken.ServiceRestriction;
import com.lanbelor.wstrust.claims.elgatoken.ServiceRestrictionContainer;
import com.lanbelor.wstrust.claims.elgatoken.ServiceRestrictionList;
import com.lanbelor.wstrust.claims.elgatoken.SignedDocument;
import com.lanbelor.wstrust.claims.elgatoken.SignedDocumentContainer;
import com.lanbelor.wstrust.claims.elgatoken.SignedDocumentList;
import com.lanbelor.wstrust.claims.policies.GeneratedPolicies;
import com.lanbelor.wstrust.claims.policies.IndividualRequestPolicy;
import com.lanbelor.wstrust.claims.policies.IndividualResponsePolicy;
import com.lanbelor.wstrust.claims.tr.CommunityEndpoint;
import com.lanbelor.wstrust.claims.tr.PatientID;
import com.lanbelor.wstrust.claims.tr.ProviderDelegatedOID;
import com.lanbelor.wstrust.claims.tr.TR;
import com.lanbelor.wstrust.claims.tr.TRID;
import com.lanbelor.xml.writer.XmlSerializer;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.NoSuchProviderException;
import java.security.ProtectionDomain;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.serialize.OutputFormat;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSBooleanValue;
import org.opensaml.core.xml.schema.XSDateTime;
import org.opensaml.core.xml.schema.XSInteger;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml.ext.saml2delrestrict.Delegate;
import org.opensaml.saml.ext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Statement;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.soap.wssecurity.Created;
import org.opensaml.soap.wssecurity.Expires;
import org.opensaml.soap.wssecurity.Reference;
import org.opensaml.soap.wssecurity.SecurityTokenReference;
import org.opensaml.soap.wstrust.CancelTarget;
import org.opensaml.soap.wstrust.Claims;
import org.opensaml.soap.wstrust.Lifetime;
import org.opensaml.soap.wstrust.RenewTarget;
import org.opensaml.soap.wstrust.RequestSecurityToken;
import org.opensaml.soap.wstrust.RequestSecurityTokenResponse;
import org.opensaml.soap.wstrust.RequestSecurityTokenResponseCollection;
import org.opensaml.soap.wstrust.RequestType;
import org.opensaml.soap.wstrust.RequestedSecurityToken;
import org.opensaml.soap.wstrust.RequestedTokenCancelled;
import org.opensaml.soap.wstrust.TokenType;
import org.opensaml.soap.wstrust.ValidateTarget;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
Mapping to build purpose of use
urn:oasis:names:tc:xspa:1.0:subject:purposeofuse --> Attribute2.0 Statement
<Attribute Name="urn:oasis:names:tc:xspa:1.0:subject:purposeofuse">
<AttributeValue urn="urn:hl7-org:v3">
  <PurposeOfUse xmlns="urn:hl7-org:v3" code="06" codeSystem="2.16.840.1.113883.3.18.7.1" displayName="Emergency Access" />
</AttributeValue >
</Attribute>

*/
public class SAML2Utilities {

	  /**
	   * Attribute name read by getXcaHomeCommunityIdAsAttributeValueInfo; only this name is looked
	   * up there, not XCA_HOME_COMMUNITY_ID_2.
	   */
	  public static final String XCA_HOME_COMMUNITY_ID = "urn:ihe:iti:xca:2010:homeCommunityId";
	  public static final String XCA_HOME_COMMUNITY_ID_2 = "urn:nhin:names:saml:homeCommunityId";
	
	  /**
	   * Maps short XML Schema type names to OpenSAML type QNames for getAttributeValueType. The
	   * six entries are written only by the static block below during class initialisation. Keys
	   * are exact, so "string" maps to XSString.TYPE_NAME while "String" or "double" give null.
	   */
	  protected static final HashMap<String, QName> ATTRIBUTE_VALUE_TYPES = new HashMap<String, QName>(6);
	  
	  static {
			ATTRIBUTE_VALUE_TYPES.put("string", XSString.TYPE_NAME);
			ATTRIBUTE_VALUE_TYPES.put("anyURI", XSURI.TYPE_NAME);
			ATTRIBUTE_VALUE_TYPES.put("boolean", XSBoolean.TYPE_NAME);
			ATTRIBUTE_VALUE_TYPES.put("integer", XSInteger.TYPE_NAME);
			ATTRIBUTE_VALUE_TYPES.put("dateTime", XSDateTime.TYPE_NAME);
			ATTRIBUTE_VALUE_TYPES.put("anyType", XSAny.TYPE_NAME);	  
	  }
	
	  /**
	   * Lock taken by fromElement with the element as key, held across unmarshaller lookup and
	   * unmarshalling and released in its finally block.
	   */
	  private static final ExclusiveQueuedLock LOCK = new ExclusiveQueuedLock();
	  /**
	   * Held around XmlSerializer in performWorkaround, so only one thread serializes a cached DOM
	   * at any time.
	   */
	  private static final Object SERIALIZE_LOCK = new Object() {
	  };
	  
	  /**
	   * A javax.xml.validation.Validator is not thread-safe, so validateCoreSchema holds this lock
	   * for each validate call on the single shared validator.
	   */
	  private static final Object VALIDATE_LOCK = new Object() {
	  };
	  
	  private static final Logger LOG = LogManager.getLogger(SAML2Utilities.class);
	  
	  /**
	   * Built once in the static block below and reused by every validateCoreSchema call, always
	   * under VALIDATE_LOCK.
	   */
	  private static Validator validator; 
	  
	  static {
	    // The schema set is chosen with SAML1Version.SAML_11; the validator made from it is the
	    // one that validateCoreSchema applies to every object it receives.
	    SAMLSchemaBuilder ssb=new SAMLSchemaBuilder(SAMLSchemaBuilder.SAML1Version.SAML_11);
	    Schema schema;
		try {
			schema = ssb.getSAMLSchema();
		} catch (SAXException e) {
			// A schema that cannot be loaded fails class initialisation, so every later use of
			// SAML2Utilities in this class loader fails with an error rather than a
			// GeneralSAMLException.
			throw new RuntimeException(e);
		}
		validator=schema.newValidator();
		
	  }

	  /**
	   * Entry point for XMLObject to DOM. It delegates to performWorkaround; parser, IO and SAX
	   * failures are logged and wrapped in GeneralSAMLException, while a GeneralSAMLException from
	   * marshall passes through unchanged.
	   */
	  public static Element toElement (XMLObject xmlObject) throws GeneralSAMLException{
		  try{
			 return performWorkaround(xmlObject);
		  }
		  catch (XMLParserException | IOException | SAXException e){
			  LOG.error("Unable to perform workaround ",e);
			  throw new GeneralSAMLException(e);
		  }
	  }

	  /**
	   * Marshalls with the registry's MarshallerFactory and returns the resulting element. When
	   * that element carries a non-empty ID attribute, the attribute is declared as a DOM ID, so
	   * Document.getElementById can find the element by that value afterwards.
	   */
	  private static Element marshall(XMLObject xmlObject) throws GeneralSAMLException {
	    MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.
	    		getMarshallerFactory();
	    // The factory is null when OpenSAML has not been initialised in this process.
	    if (marshallerFactory == null) {
	      throw new GeneralSAMLException(
	          "No MarshallerFactory available. Did you endorse xml libraries? " +
	          "Did you bootstrap opensaml?");
	    }
	    Marshaller marshaller = marshallerFactory.getMarshaller(xmlObject);
	    // No marshaller is registered for the object's element name. XACML policy statements get a
	    // second lookup by the XACML 2.0 statement element name; every other object without a
	    // marshaller ends in the exception below.
	    if (marshaller == null) {
	      // Policy statements are marshalled with the XACML 2.0 statement marshaller
	      if (xmlObject instanceof XACMLPolicyStatementType){
	        Marshaller policyStmtMarshaller=marshallerFactory.getMarshaller(XACMLPolicyStatementType.DEFAULT_ELEMENT_NAME_XACML20);
	        try {
	          return policyStmtMarshaller.marshall(xmlObject);
	        } catch (MarshallingException e) {
	          throw new GeneralSAMLException(e);
	        }
	      }
	      throw new GeneralSAMLException("No marshaller found for the xmlobject");
	    }
	    Element assertionElement = null;
	    try {
	      assertionElement = marshaller.marshall(xmlObject);
	      // Get id...
	      String mayBeID=assertionElement.getAttribute("ID");
	      if (mayBeID==null || mayBeID.isEmpty()){
	        LOG.debug("Nothing to add, the XMLObject "+xmlObject.getClass().getName()+" does not have an ID to register");
	      }
	      else {
	        try {
	          LOG.debug("Registering the ID for the object "+xmlObject.getClass().getName());
	          // The true flag marks the attribute as an ID attribute on this element, which is
	          // what makes ID-based lookup on the owner document work.
	          assertionElement.setIdAttribute("ID", true);
	        }
	        catch (Throwable e){
	          LOG.error("Unable to register the ID, is the XMLObject having one?");
	          throw new GeneralSAMLException("Unable to register the ID, is the XMLObject having one?",e);
	        }
	      }
	    } catch (Throwable e) {
	      // This catch also sees the GeneralSAMLException thrown by the ID registration above, so
	      // that failure reaches the caller wrapped a second time with the "Unable to marshall"
	      // message.
	      e.printStackTrace();
	      throw new GeneralSAMLException("Unable to marshall the assertion: " +
	          e.getMessage(), e);
	    }
	    return assertionElement;
	  }

	  /**
	   * Turns a DOM element into an XMLObject with the unmarshaller registered for the element's
	   * namespace and local name. A null element, a missing factory, a null local name or an
	   * unknown element name all end in GeneralSAMLException.
	   */
	  public static XMLObject fromElement(Element element) throws GeneralSAMLException {
	    if (element == null) {
	      throw new GeneralSAMLException("No element passed");
	    }
	    XMLObject object = null;
	    try {
	      // The lock is taken inside the try, and the finally block releases it on every path,
	      // including each GeneralSAMLException thrown below.
	      LOCK.lock(element);
	      UnmarshallerFactory unmarshallerFactory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
	      if (unmarshallerFactory == null) {
	        throw new GeneralSAMLException(
	            "No UnMarshallerFactory available. Did you endorse xml libraries? " +
	            "Did you bootstrap opensaml?");
	      }
	      // getLocalName is null for elements created with the non-namespace-aware DOM Level 1
	      // createElement, so such elements are rejected here.
	      if (element.getLocalName() == null) {
	        throw new GeneralSAMLException("No local name found");
	      }
	      Unmarshaller unmarshaller = null;
	      // QName.equals compares only namespace and local part, so both branches look up the same
	      // registry key; the prefix only travels on the QName object.
	      if (element.getPrefix() == null) {
	        unmarshaller = unmarshallerFactory.getUnmarshaller(new QName(element.getNamespaceURI(),
	            element.getLocalName()));
	      }
	      else {
	        unmarshaller = unmarshallerFactory.getUnmarshaller(new QName(element.getNamespaceURI(),
	            element.getLocalName(), element.getPrefix()));
	      }
	      if (unmarshaller == null) {
	        throw new GeneralSAMLException("Unable to find an unmarshaller for: " + 
	            element.getNamespaceURI() + "/" + element.getLocalName());
	      }
	      XMLObject unmarshalled = null;
	      try {
	        unmarshalled = unmarshaller.unmarshall(element);
	      }
	      catch (UnmarshallingException e) {
	        throw new GeneralSAMLException(e);
	      }
	      catch (IllegalArgumentException e) {
	        // Both unmarshalling failures are wrapped, so callers need to handle only
	        // GeneralSAMLException.
	        throw new GeneralSAMLException(e);
	      }
	      object = unmarshalled;
	    }
	    finally {
	      LOCK.unlock(element);
	    }
	    return object;
	  }

	  /**
	   * Marshals through toElement, which may replace the object's cached DOM, then validates the
	   * resulting element against the shared validator. Every marshalling, IO or schema failure is
	   * rethrown as ValidationException, with the cause's message appended.
	   */
	  public static void validateCoreSchema(SAMLObject samlObject) throws
	      ValidationException {
		try {
			Element el = toElement(samlObject);
			synchronized (VALIDATE_LOCK) {
			  validator.validate(new DOMSource(el));
			}
		} catch (IOException | GeneralSAMLException | SAXException e) {
			e.printStackTrace();
			throw new ValidationException("SAML Assertion failed schema check: " +
					e.getMessage(), e);
		}
	  }

	  /**
	   * Makes marshall work on a DOM built by the parser pool's DOM implementation. Without a
	   * cached DOM the object is marshalled directly. With a cached DOM of the same implementation
	   * class it is marshalled as is. Otherwise the cached DOM is serialized without indentation,
	   * parsed with the pool's DocumentBuilder, set back as the object's DOM and then marshalled;
	   * if any of that throws, marshall runs once more with whatever DOM the object holds at that
	   * point.
	   */
	  public static Element performWorkaround(XMLObject aSaml) 
		throws XMLParserException,GeneralSAMLException,IOException,SAXException {
		  long start=System.currentTimeMillis();
		  Element element=null;
		  // getBuilder may throw XMLParserException, which this method declares and toElement
		  // wraps.
		  DOMImplementation domImplOpenSAML=XMLObjectProviderRegistrySupport.getParserPool()
				.getBuilder().getDOMImplementation();
		  //The opensaml DOM implementation comes from a specific library
		  ProtectionDomain pd=domImplOpenSAML.getClass().getProtectionDomain();
		  // The protection domain and code source only feed debug logging; either may be null, for
		  // example for classes loaded by the bootstrap loader, hence the null checks.
		  if (pd != null){
		    CodeSource cs=pd.getCodeSource();
		    if (cs != null){
		      LOG.debug("Implementation of the basic parser pool comes from: "+cs.getLocation());
		    }
		  }
		  //We check if, basically, the DOMimpl from OPENSAMLParserPool is exactly the same as
		  //the DOM impl for the aSaml object
		  if (aSaml.getDOM() != null){
		    DOMImplementation domImplXMLObject=aSaml.getDOM().getOwnerDocument().getImplementation();
		    LOG.debug("DOMImplemntation coming from the parser pool is: "+domImplOpenSAML.getClass().getName());
		    LOG.debug("DOMImplemntation coming from the XMLObject is: "+domImplXMLObject.getClass().getName());
		    ProtectionDomain pdXMLObj=domImplXMLObject.getClass().getProtectionDomain();
		    if (pdXMLObj != null){
		      CodeSource cs=pdXMLObj.getCodeSource();
		      if (cs != null){
		        LOG.debug("Implementation of the XMLObject parser pool comes from: "+cs.getLocation());
		      }
		    }
		    // Implementations are compared by class, not instance, so two documents from the same
		    // DOM library take this direct path.
		    if (domImplOpenSAML.getClass().equals(domImplXMLObject.getClass())){
		      LOG.debug("The implementations are the same, thus we marshall");
		      element=marshall(aSaml);
		    }
		    else {
		      //In this case we create a new DOM with the one coming from the parser
		      LOG.debug("The DOM implementation differs.");
		      LOG.debug("Creating a new DOM with the parser pool's DOM: "+domImplOpenSAML.getClass().getName());
		      Element samlDom=aSaml.getDOM();
		      DocumentBuilder db=XMLObjectProviderRegistrySupport.getParserPool().getBuilder();
		      ByteArrayOutputStream baos = new ByteArrayOutputStream();
		      OutputFormat aFormat = new OutputFormat();
		      // Indent 0 keeps the serializer from adding whitespace text nodes that would then
		      // appear in the re-parsed DOM.
		      aFormat.setIndent(0);
		      synchronized (SERIALIZE_LOCK){
		        new XmlSerializer().
		        serialize(samlDom,baos, aFormat);
		      }
		      // The bytes are parsed by the pool's builder, so the new document is of the parser
		      // pool's implementation class.
		      ByteArrayInputStream is=new ByteArrayInputStream(baos.toByteArray());
		      try {
		        Document samlDomInOpenSAMLdbf=db.parse(is);
		        LOG.debug("The new dom is of: "+samlDomInOpenSAMLdbf.getImplementation().getClass().getName());
		        LOG.debug("Everything should be fine now");
		        // Replacing the cached DOM is what lets the marshall call below work on a DOM of
		        // the pool's implementation.
		        aSaml.setDOM(samlDomInOpenSAMLdbf.getDocumentElement());
		        //And we marshall
		        element=marshall(aSaml);
		        LOG.debug("Marshalled correctly"); 
		      }
		      catch (Throwable e) {
		        // Throwable also covers a failure of the marshall call just above, so marshall can
		        // run twice here; a second failure propagates as GeneralSAMLException.
		        LOG.error("Warning: the XML implementation differs, AND the XML is syntactically wrong. Trying to marshal anyway");
		        element=marshall(aSaml);
		        LOG.debug("Marhsalled anyway");
		      }
		    }
		    // Timing is measured and logged only on the cached-DOM path; the path without a DOM at
		    // the end returns without it.
		    long end=System.currentTimeMillis();
		    long total=end-start;
		    LOG.debug("Total time executed to marshall: "+total);
		    
		    // Diagnostic logging only. An XMLParserException from getBuilder here is logged and
		    // swallowed so it cannot fail an element that has already been marshalled.
		    try {
		      LOG.debug("Before returning parser pool"+XMLObjectProviderRegistrySupport.getParserPool().getBuilder().getDOMImplementation());
		      if (aSaml.getDOM() != null) {
		        LOG.debug("The DOM of SAML is saml.getDOM()" + aSaml.getDOM().getClass());
		        LOG.debug("The implementation of the DOM of saml is"+aSaml.getDOM().getOwnerDocument().getImplementation().getClass());
		        LOG.debug("The element impl is "+element.getOwnerDocument().getImplementation().getClass());
		      }
		    }
		    catch (XMLParserException e) {
		      e.printStackTrace();
		      LOG.debug(e);
		    }
		    
		    return element;
		  }
		  LOG.debug("DOM is null, so returning the element");
		  // With no cached DOM there is nothing to compare, so marshall builds the DOM from the
		  // object tree.
		  return marshall(aSaml);
	  }

	  /**
	   * The SAMLObject is cast to Assertion, so any other SAML object ends in ClassCastException.
	   * Assertion checks run first; if they throw, the Conditions checks do not run.
	   */
	  public static void validateCoreSpec(SAMLObject samlObject) throws
	      ValidationException{
	    AssertionSpecValidator asv = new AssertionSpecValidator();
	    asv.validate((org.opensaml.saml.saml2.core.Assertion) samlObject);
	    
	    ConditionsSpecValidator csv = new ConditionsSpecValidator();
	    csv.validate(((Assertion)samlObject).getConditions());
	  }

	  /**
	   * Passes only when the issuer value equals an entry with String.equals, which is exact and
	   * case-sensitive. For example, issuer "sts-a" against the list {"STS-A", "sts-b"} is
	   * rejected. Null entries never match.
	   */
	  public static void checkIssuerTrusted(Issuer issuer, String [] trusted_sts) 
	      throws ValidationException {
	    // A null issuer or null list is rejected up front; an empty list falls through to the
	    // not-found exception below.
	    if (issuer == null || trusted_sts == null) {
	      throw new ValidationException("Parameter mismatch");
	    }
	    String value = issuer.getValue();
	    if (value == null) {
	      throw new ValidationException("No value provided for issuer");
	    }
	    boolean found = false;
	    for (int i = 0; i < trusted_sts.length; i++) {
	      if (value.equals(trusted_sts[i])) {
	        found = true;
	        break;
	      }
	    }
	    if (!found) {
	      throw new ValidationException("The issuer provided (" + value + ") is " +
	          "not in the list of trusted_sts, trusted issuer not found");
	    }
	  }

	  /**
	   * Reads the subject only through its NameID, so a subject without one throws. The returned
	   * text may still be null when the NameID has no value.
	   */
	  public static String getSubjectValue(Subject subject) throws GeneralSAMLException {
	    if (subject == null) {
	      throw new GeneralSAMLException("No subject were passed");
	    }
	    NameID nameId = subject.getNameID();
	    if (nameId == null) {
	      throw new GeneralSAMLException("No nameID passed");
	    }
	    return nameId.getValue();
	  }
	  /**
	   * Returns the NameID's SPProvidedID attribute, which is null when the attribute is absent;
	   * only a missing subject or NameID throws.
	   */
	  public static String getSubjectSPProvidedIDValue(Subject subject)
	      throws GeneralSAMLException{
	    if (subject == null) {
	      throw new GeneralSAMLException("No subject were passed");
	    }
	    NameID nameId = subject.getNameID();
	    if (nameId == null) {
	      throw new GeneralSAMLException("No nameID passed");
	    }
	    return nameId.getSPProvidedID();
	  }
	  /**
	   * Requires a non-null assertion. Returns the Conditions' NotOnOrAfter, which is null when
	   * that attribute is absent; only missing Conditions throw.
	   */
	  public static DateTime getExpiresDateTime(Assertion ass) throws GeneralSAMLException {
	      Conditions coni = ass.getConditions();
	      if (coni == null){
	          throw new GeneralSAMLException("No conditions given");
	      }
	      return coni.getNotOnOrAfter();
	  }
	  /**
	   * Same as getExpiresDateTime but for NotBefore, which is null when absent.
	   */
	  public static DateTime getCreatedDateTime(Assertion ass) throws GeneralSAMLException {
	      Conditions coni = ass.getConditions();
	      if (coni == null){
	          throw new GeneralSAMLException("No conditions given");
	      }
	      return coni.getNotBefore();
	  }
	  /**
	   * Only the first AuthnStatement is read, even when an assertion holds several. Each level
	   * (statement, context, class reference) is checked in order and the first missing one
	   * throws, so the result is the class reference URI string.
	   */
	  public static String getAuthnContextClassRef(Assertion aAssertion)
	      throws GeneralSAMLException{
	    if (aAssertion.getAuthnStatements().size() == 0){
	      throw new GeneralSAMLException("No authn statment found");
	    }
	    if (aAssertion.getAuthnStatements().get(0).getAuthnContext()==null) {
	      throw new GeneralSAMLException("No authentication context found");
	    }
	    if (aAssertion.getAuthnStatements().get(0).getAuthnContext().getAuthnContextClassRef() == null) {
	      throw new GeneralSAMLException("No AuthnCtxClassref found");
	    }
	    return aAssertion.getAuthnStatements().get(0).getAuthnContext()
	        .getAuthnContextClassRef().getAuthnContextClassRef();
	  }
	  /**
	   * Reads only the given statement, not the assertion. Unlike the one-argument overload it
	   * returns the class reference object itself, which may be null when the context has none.
	   */
	  public static AuthnContextClassRef getAuthnContextClassRef(Assertion aAssertion, 
	      AuthnStatement aStatement)
	      throws GeneralSAMLException{
	    AuthnContext authnCtx = aStatement.getAuthnContext();
	    if (authnCtx == null) {
	      throw new GeneralSAMLException("Authentication context is null");
	    }
	    return authnCtx.getAuthnContextClassRef();
	  }

	  /**
	   * Requires exactly one role value. For an XSAny value, the code is read from the first
	   * element inside it, using that element's DOM; an XSAny value without an element gives its
	   * text. Any other value type is expected to be XSString, and its text is returned whole.
	   */
	  public static String getRole(Assertion assertion) throws GeneralSAMLException {
		  
		  // The role attribute is required, so an assertion without it throws GeneralSAMLException
		  // from getAttribute.
		  Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for role");
	    }
	    XMLObject valueBack = values.get(0);
	   
	    if (valueBack instanceof XSAny){
	      // This re-reads the same first value that valueBack already holds.
	      XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
	      if (valueAny.getUnknownXMLObjects().isEmpty()){
	        return valueAny.getTextContent();
	      }
	      XMLObject objectReturned=valueAny.getUnknownXMLObjects().get(0);
	     // The coded child must carry a cached DOM. DOM getAttribute returns an empty string when
	     // "code" is missing, so such a value yields "" rather than null.
	     Element pou = objectReturned.getDOM();
	     //We read only the code.
	     return pou.getAttribute("code");
	    }
	    else {
	      return ((XSString) values.get(0)).getValue();    
	    }
	    
	  }
	  
	  
	  /**
	   * Selects the role value exactly as getRole does but returns the coded element's
	   * displayName. The text fallback and the XSString branch are the same, so for an XSString
	   * role all three role getters return the same text.
	   */
	  public static String getRoleDisplay(Assertion assertion) throws GeneralSAMLException {
		  
		  Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for role");
	    }
	    XMLObject valueBack = values.get(0);
	   
	    if (valueBack instanceof XSAny){
	      XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
	      if (valueAny.getUnknownXMLObjects().isEmpty()){
	        return valueAny.getTextContent();
	      }
	      XMLObject objectReturned=valueAny.getUnknownXMLObjects().get(0);
	     Element pou = objectReturned.getDOM();
	     // An element without displayName yields an empty string.
	     return pou.getAttribute("displayName");
	    }
	    else {
	      return ((XSString) values.get(0)).getValue();    
	    }
	    
	  }
	  
	  
	  /**
	   * Same selection as getRole, returning the coded element's codeSystem attribute, or "" when
	   * it is missing.
	   */
	  public static String getRoleSchema(Assertion assertion) throws GeneralSAMLException {
		  
		  Attribute att = getAttribute("urn:oasis:names:tc:xacml:2.0:subject:role",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for role");
	    }
	    XMLObject valueBack = values.get(0);
	   
	    if (valueBack instanceof XSAny){
	      XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
	      if (valueAny.getUnknownXMLObjects().isEmpty()){
	        return valueAny.getTextContent();
	      }
	      XMLObject objectReturned=valueAny.getUnknownXMLObjects().get(0);
	     Element pou = objectReturned.getDOM();
	     return pou.getAttribute("codeSystem");
	    }
	    else {
	      return ((XSString) values.get(0)).getValue();    
	    }
	    
	  }
	  
	  
	  /**
	   * Reads the code of the first coded element inside the single purpose-of-use value, as in
	   * the mapping comment above the class, where code="06" gives "06". Unlike the role getters
	   * there is no text fallback: an XSAny value without child elements makes get(0) throw
	   * IndexOutOfBoundsException. An XSString value returns its text.
	   */
	  public static String getPurposeOfUse(Assertion assertion) throws GeneralSAMLException {
		  
		  Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for purpose of use");
	    }
	    XMLObject valueBack = values.get(0);
	   
	    if (valueBack instanceof XSAny){
	      XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
	      XMLObject objectReturned=valueAny.getUnknownXMLObjects().get(0);
        // The child must have a cached DOM, because the code is read from its DOM attribute.
        Element pou = objectReturned.getDOM();
        //We read only the code.
 
        return pou.getAttribute("code");

	    }
	    else {
	      return ((XSString) values.get(0)).getValue();    
	    }
	    
	    
	    
	  }
	  
	  /**
	   * Returns {code, codeSystem, displayName} from the first coded element, so the mapping above
	   * the class gives {"06", "2.16.840.1.113883.3.18.7.1", "Emergency Access"}. Missing XML
	   * attributes come back as "". A single value that is not XSAny yields null instead of an
	   * array, so callers must handle null.
	   */
	  public static String[] getPurposeOfUseCoded(Assertion assertion) throws GeneralSAMLException {
	      
      Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
        assertion);
      List<XMLObject> values = att.getAttributeValues();
      if (values == null || values.size() != 1) {
        throw new NullValueSAMLException("Wrong attribute values count for purpose of use");
      }
      XMLObject valueBack = values.get(0);
     
      if (valueBack instanceof XSAny){
        XSAny valueAny = (XSAny) att.getAttributeValues().get(0);
        XMLObject objectReturned=null;
        int size=valueAny.getUnknownXMLObjects().size();
        // An XSAny value with no child elements is reported as a wrong count instead of being read
        // as text.
        if (size==0){
          throw new NullValueSAMLException("Wrong attribute values count for purpose of use");
        }
        objectReturned=valueAny.getUnknownXMLObjects().get(0);
        Element pou = objectReturned.getDOM();
 
        return new String[]{pou.getAttribute("code"),pou.getAttribute("codeSystem"),
            pou.getAttribute("displayName")};

      }
      else {
        return null;
      }
      
      
      
    }
	  
	  /**
	   * Builds an xs:string AttributeValue holding the purpose, wraps it in a URI-format
	   * attribute, and appends it to the first attribute statement. The assertion must already
	   * have at least one attribute statement, or get(0) throws IndexOutOfBoundsException. Calling
	   * this twice adds two attributes, and getPurposeOfTransaction then reads the one added
	   * first.
	   */
	  public static void setPurposeOfTransaction(Assertion assertion, 
	      String purpose_of_transaction) {
	    if (purpose_of_transaction == null) {
	      throw new IllegalArgumentException("No Purpose of Transaction Attribute Passed");
	    }
	    
	    XMLObjectBuilderFactory bf = XMLObjectProviderRegistrySupport.getBuilderFactory();
	    
	    // The builders come from the registry, so OpenSAML must be initialised with its default
	    // XSString and Attribute builders for these casts to succeed.
	    XSStringBuilder xsb = (XSStringBuilder) bf.getBuilder(XSString.TYPE_NAME);
	    AttributeBuilder ab = (AttributeBuilder) bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
	    
	    // Building with the AttributeValue element name and the xs:string type makes the value
	    // marshal as an AttributeValue typed xs:string.
	    XSString potValue = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
	    potValue.setValue(purpose_of_transaction);
	    
	    Attribute att = ab.buildObject();
	    att.setFriendlyName("Purpose of Transaction");
	    att.setName("urn:tiani-spirit:2013:purposeoftransaction");
	    att.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
	    
	    att.getAttributeValues().add(potValue);
	    
	    // This changes the caller's assertion in place; nothing is returned.
	    assertion.getAttributeStatements().get(0).getAttributes().add(att);
	  }
	  
	  /**
	   * Expects the purpose-of-transaction attribute with exactly one value, which must be
	   * XSString, as setPurposeOfTransaction writes it.
	   */
	  public static String getPurposeOfTransaction(Assertion assertion) throws GeneralSAMLException {
	    Attribute att = getAttribute("urn:tiani-spirit:2013:purposeoftransaction",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new GeneralSAMLException("Wrong attribute values count for purpose of transaction");
	    } 
	    return ((XSString) values.get(0)).getValue();     
	  }
	  
	  public static String getXSPASubject(Assertion assertion) throws GeneralSAMLException {
	    // The attribute is required here, so a missing subject-id throws instead of returning
	    // null.
	    return getXSPASubject(assertion,true);
	  }
	  
	  /**
	   * Looks up the XACML 1.0 subject-id first and falls back to the XSPA subject-id only when
	   * the first is absent, so the XACML one wins when both exist. A single XSString value gives
	   * its text, an XSAny value gives its text content, and any other value type yields null.
	   */
	  public static String getXSPASubject(Assertion assertion, boolean isRequired)
	      throws GeneralSAMLException {
	     String ret = null;
	    
	    Attribute att = getAttribute("urn:oasis:names:tc:xacml:1.0:subject:subject-id",
	        assertion, false);
	    if (att == null) {
	      att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:subject-id", assertion, false);
	    }
	    if (att == null) {
	      if (isRequired) {
	        // Reached when neither name is present; the message names only the first one.
	        throw new GeneralSAMLException("No attribute with name urn:oasis:names:tc:xacml:1.0:subject:subject-id was found");
	      }
	      return null;
	    }
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new GeneralSAMLException("Wrong attribute values count for subject");
	    }
	    if (values.get(0) instanceof XSString) {
	      ret =  ((XSString) values.get(0)).getValue(); 
	    } else if (values.get(0) instanceof XSAny) {
	      LOG.warn("trying to process XSPASubject as XSAny - we typically expect XSString");
	      ret = ((XSAny) values.get(0)).getTextContent();
	    }
	    return ret;
	  }
	  
	  /**
	   * Builds "alias<user@issuer>" from the subject-id attribute, the NameID value and the issuer
	   * value. For example, subject-id "Dr A", NameID "u1" and issuer "sts1" give "Dr A<u1@sts1>";
	   * without a subject-id the result is "NOSpProvidedID<u1@sts1>". A missing subject or NameID
	   * throws GeneralSAMLException through getSubjectValue.
	   */
	  public static String getUserNameForAudit(Assertion assertion) 
	      throws GeneralSAMLException {
	    String user = SAML2Utilities.getSubjectValue(assertion.getSubject());
	    
	    String alias = SAML2Utilities.getXSPASubject(assertion,false);
	    String issuer = assertion.getIssuer().getValue();
	    
	    String value=((alias != null) ? alias : "NOSpProvidedID") +
	        "<"+user+"@"+issuer+">";
	    return value;
	  }
	  
	  /**
	   * Requires the organization attribute with exactly one value. XSString values return their
	   * value; any other value is read as XSAny text content.
	   */
	  public static String getOrganization(Assertion assertion) 
	      throws GeneralSAMLException {
	    Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:organization",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new GeneralSAMLException("Wrong attribute values count for organization");
	    }
	    if (values.get(0) instanceof XSString) {
	      return ((XSString) values.get(0)).getValue();
	    } else {
	      LOG.warn("trying to process XSPASubject as XSAny - we typically expect XSString");
        return ((XSAny) values.get(0)).getTextContent();
	    }
	  }
	  
	  /**
	   * Requires the local-organisation-id attribute with exactly one value; an XSURI gives its
	   * value, and any other value is read as XSString.
	   */
	  public static String getLocalOrganisationID(Assertion assertion) 
	      throws GeneralSAMLException {
	    Attribute att = getAttribute("urn:elga:bes:2013:local-organisation-id",
	        assertion);
      List<XMLObject> values = att.getAttributeValues();
      if (values == null || values.size() != 1) {
        throw new NullValueSAMLException("Wrong attribute values count for local");
      }
      if (values.get(0) instanceof XSURI) {
        return ((XSURI) values.get(0)).getValue();
      } else {
        return ((XSString) values.get(0)).getValue();
      }
	  }
	  
	  /**
	   * Requires the organization-id attribute with exactly one value, read as XSURI, XSString or,
	   * failing both, XSAny text content, in that order.
	   */
	  public static String getOrganizationID(Assertion assertion) 
	      throws GeneralSAMLException {
	    Attribute att = getAttribute("urn:oasis:names:tc:xspa:1.0:subject:organization-id",
	        assertion);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for organization id");
	    }
	    if (values.get(0) instanceof XSURI) {
	      return ((XSURI) values.get(0)).getValue();
	    }
	    else if (values.get(0) instanceof XSString) {
	      return ((XSString) values.get(0)).getValue();
	    } else {
	      LOG.warn("trying to process XSPASubject as XSAny - we typically expect XSString");
        return ((XSAny) values.get(0)).getTextContent();
	    }
	  }
	  
	  
	  /**
	   * Required lookup; a missing attribute throws GeneralSAMLException instead of returning
	   * null.
	   */
	  public static Attribute getAttribute(String name, Assertion assertion) 
	      throws GeneralSAMLException {
	    return getAttribute(name, assertion, true);
	  }
	  
	  /**
	   * Scans the attribute statements in document order, and the attributes within each,
	   * returning the first whose Name equals the given name exactly. If two statements both carry
	   * a role attribute, the one in the first statement is returned and the later one is never
	   * seen. When nothing matches, required decides between an exception and null.
	   */
	  public static Attribute getAttribute(String name, Assertion assertion,
	      boolean required)
	      throws GeneralSAMLException{
	    List<AttributeStatement> attStmts = assertion.getAttributeStatements();
	    for (int i=0; i<attStmts.size(); i++) {
	      AttributeStatement attStmt = attStmts.get(i);
	      List<Attribute> attributes = attStmt.getAttributes();
	      for (int j=0; j<attributes.size(); j++) {
	        Attribute att = attributes.get(j);
	        if (att.getName().equals(name)) {
	          return att;
	        }
	      }
	    }
	    if (required) {
	      throw new GeneralSAMLException("Attribute with name: " + name + " not found in the assertion");
	    }
	    return null;
	  }

	  /**
	   * Takes the first DelegationRestriction condition and copies its single delegate's NameID,
	   * confirmation method and delegation instant into a container. Other conditions, such as
	   * audience restrictions, are skipped. The result depends only on that first delegation
	   * condition; it must hold exactly one delegate.
	   */
	  public static DelegateStatusContainer getDelegateNameID(Assertion as)
	      throws GeneralSAMLException{
	    Conditions conditions = as.getConditions();
	    if (conditions == null) {
	      throw new GeneralSAMLException("No conditions found");
	    }
	    
	    List <Condition> conditionList = conditions.getConditions();
	    if (conditionList == null || conditionList.size() == 0) {
	      throw new GeneralSAMLException("No conditions list found");
	    }
	    
	    int size = conditionList.size();
	    for (int i=0; i<size; i++) {
	      Condition cond = conditionList.get(i);
	      if ((cond instanceof DelegationRestrictionType)) {
	        DelegationRestrictionType del = (DelegationRestrictionType)cond;
	        //Exactly one delegate is expected
	        List <Delegate> delegates = del.getDelegates();
	        if (delegates == null || delegates.size() != 1) {
	          throw new GeneralSAMLException("Wrong count of delegates");
	        }
	        Delegate delegate = delegates.get(0);
	             
	        NameID nid = delegate.getNameID();
	        String conf = delegate.getConfirmationMethod();
	        DateTime instant = delegate.getDelegationInstant();
	        // The copied fields may each be null when the delegate lacks them; only the delegate
	        // count is checked.
	        DelegateStatusContainer container = new DelegateStatusContainer();
	        container.setNameId(nid);
	        container.setConfirmationMethod(conf);
	        container.setDelegationInstant(instant);
	        return container;
	      }  
	    }
	    //At the end if nothing is returned, then we have failed!
	   throw new GeneralSAMLException("No delegate type was found");
	  }

	  /**
	   * Searches the whole document that owns the SOAP header, so an assertion in the body counts
	   * too.
	   */
	  public static boolean hasAssertion (SOAPMessage message) throws SOAPException {
		  return (hasAssertion (message.getSOAPHeader().getOwnerDocument())); 
	  }
	  
	  /**
	   * Namespace-aware match on the SAML 2.0 Assertion element anywhere in the document, nested
	   * ones included.
	   */
	  public static boolean hasAssertion(Document soapDocument) {
	    NodeList security = soapDocument.getElementsByTagNameNS(
	        "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
	    if (security == null || security.getLength() == 0) {
	      return false; 
	    }
	    return true;
	  }
	  
	  /**
	   * Delegates the ID check to the XML security library's wrapping protection and turns a false
	   * result into GeneralSAMLException naming the id.
	   */
	  public static void checkRewriteAttack(Document soapDocument, 
	      Element toBeChecked, String id) throws GeneralSAMLException{
	    if (! XMLUtils.protectAgainstWrappingAttack(soapDocument, toBeChecked, id)) {
	      throw new GeneralSAMLException("The id [\"" + id + "\"] has been already found.");
	    }   
	  }
	  
	  /**
	   * Requires the resource-id attribute with exactly one value, which must be an XSString.
	   */
	  public static String getResourceID(Assertion as)
	      throws GeneralSAMLException{ 
	    Attribute att = SAML2Utilities.getAttribute("urn:oasis:names:tc:xacml:1.0:resource:resource-id", as);
	    List<XMLObject> values = att.getAttributeValues();
	    if (values == null || values.size() != 1) {
	      throw new NullValueSAMLException("Wrong attribute values count for Resource-ID");
	    }
	    return ((XSString) values.get(0)).getValue();
	  }

	  /**
	   * Registers the BouncyCastle provider on each call; Security.addProvider returns -1 and
	   * changes nothing when a provider with that name is already installed. Parses one
	   * certificate from the stream and closes the stream once parsing has returned.
	   */
	  public static X509Certificate readX509(InputStream certificate_stream) throws CertificateException, IOException {
		  Security.addProvider(new BouncyCastleProvider());
		  CertificateFactory certificateFactory = null;
		  try {
		  	// The factory is requested from the "BC" provider explicitly; a missing provider is
		  	// reported as CertificateException.
		  	certificateFactory = 
		  			CertificateFactory.getInstance("X509", "BC");
		  } catch (NoSuchProviderException e) {
		  	// just wrap up the exception
		  	throw new CertificateException(e);
		  }
		  X509Certificate certificate = 
		        (X509Certificate) certificateFactory.generateCertificate(certificate_stream);
		  certificate_stream.close();
		  return certificate;
	  }
	  
	  // WS TRUST
	  public static URI getWSTRequestType (RequestSecurityToken RST) throws GeneralSAMLException, URISyntaxException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  throw new GeneralSAMLException ("No request type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){
			  
			  XMLObject xmlObject = object.get(i);
			  if (xmlObject instanceof RequestType){
				  
				  RequestType rt = (RequestType)xmlObject;
				  
				  return new URI (rt.getValue());
			  }
		  }
		  throw new GeneralSAMLException ("No request type available");
		  
  }

	  /**
	   * Same scan as getWSTRequestType, for the first TokenType child of an RST.
	   */
	  public static URI getWSTTokenType (RequestSecurityToken RST) throws GeneralSAMLException, URISyntaxException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  throw new GeneralSAMLException ("No token type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){
			  
			  XMLObject xmlObject = object.get(i);
			  if (xmlObject instanceof TokenType){
				  
				  TokenType tt = (TokenType)xmlObject;
				  
				  return new URI(tt.getValue());
			  }
		  }
		  throw new GeneralSAMLException ("No token type available");
		  
  }

	  /**
	   * Same scan for the first TokenType child of an RSTR.
	   */
	  public static URI getWSTTokenType (RequestSecurityTokenResponse RSTR) throws GeneralSAMLException, URISyntaxException {
		  List<XMLObject> object = RSTR.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  throw new GeneralSAMLException ("No token type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){
			  
			  XMLObject xmlObject = object.get(i);
			  if (xmlObject instanceof TokenType){
				  
				  TokenType tt = (TokenType)xmlObject;
				  
				  return new URI(tt.getValue());
			  }
		  }
		  throw new GeneralSAMLException ("No token type available");
		  
  }

	  /**
	   * Strict variant: every missing piece throws instead of returning null.
	   */
	  public static DateTime getWSTCreated(RequestSecurityToken RST) throws GeneralSAMLException {
		  return getWSTCreated (RST, true);
	  }

	  /**
	   * Reads Created from the first Lifetime child only. The flag decides between an exception
	   * and null for each missing case: no children, no Lifetime, or a Lifetime without Created. A
	   * later Lifetime is never examined, even if the first lacks Created.
	   */
	  public static DateTime getWSTCreated(RequestSecurityToken RST, boolean throwException) throws GeneralSAMLException {

	    List<XMLObject> object = RST.getUnknownXMLObjects();
	    if (object == null || object.size() == 0) {
	      if (throwException) {
	      	throw new GeneralSAMLException ("No Created type available");
	      }
	      return null;
	    }
	    int size = object.size();
	    for (int i = 0; i < size; i++){
	      
	      XMLObject xmlObject = object.get(i);
	      if (xmlObject instanceof Lifetime){
	        
	        Lifetime lt = (Lifetime)xmlObject;
	        Created c = lt.getCreated();
	        if (c == null) {
	          if (throwException ) {
	            throw new GeneralSAMLException("Created is NULL");
	          } else {
	            return null;
	          }
	        }
	        return c.getDateTime();
	      }
	    }

	    // Reached when no child is a Lifetime.
	    if (throwException) {  
	      throw new GeneralSAMLException ("No request type available");
	    } else {
	      return null;
	    }
	  }

	  /**
	   * Strict variant of getWSTExpires.
	   */
	  public static DateTime getWSTExpires(RequestSecurityToken RST) throws GeneralSAMLException {
		  return getWSTExpires(RST, true);
	  }
	  
	  /**
	   * Mirrors getWSTCreated but returns the Expires time of the first Lifetime; the same three
	   * missing cases are governed by the flag.
	   */
	  public static DateTime getWSTExpires(RequestSecurityToken RST, boolean throwException) throws GeneralSAMLException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  if (throwException) {
			  	throw new GeneralSAMLException ("No Expires type available");
			  } else {
				  return null;
			  }
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){
			  
			  XMLObject xmlObject = object.get(i);
			  if (xmlObject instanceof Lifetime){
				  
				  Lifetime lt = (Lifetime)xmlObject;
          Expires c = lt.getExpires();
          if (c == null) {
          	if (throwException) {
          		throw new GeneralSAMLException ("Created is NULL");
          	} else {
          		return null;
          	}
          }
          return c.getDateTime();
			  }
		  }		
		  if (throwException) {            
			  throw new GeneralSAMLException ("No request type available");
		  } else {
			  return null;
		  }
  }
	  
	  /**
	   * Strict variant: a claim that is not found throws GeneralSAMLException.
	   */
	  public static String getWSTClaim (RequestSecurityToken RST, URI name, String dialect) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  return getWSTClaim(RST, name, dialect, true);
	  }
	  /**
	   * Searches every Claims child whose Dialect equals the given dialect, then its ClaimType
	   * children, for the first whose Name equals the given URI, and returns its ClaimValue
	   * string. The flag only covers the "searched but not found" case; an RST with no children at
	   * all still throws SAMLObjectNotFoundException. An XSAny child inside a matching Claims
	   * aborts the search with IllegalStateException, even if a later child would match.
	   */
	  public static String getWSTClaim (RequestSecurityToken RST, URI name, String dialect, boolean throwException) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  
		  if (object == null || object.size() == 0){
			  throw new SAMLObjectNotFoundException ("No Claim type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){ 
			  XMLObject xmlObject = object.get(i); //This is the claim
			  if (xmlObject instanceof Claims){
				  
				Claims c = (Claims)xmlObject;
				//We want to have the same dialect!
				if (c.getDialect().equals(dialect)){
					//We get all the objects
					List<XMLObject> claimTypes = c.getUnknownXMLObjects(); //Those are all claims
					int sizeValues = claimTypes.size();
					for (int j = 0; j < sizeValues; j++){
						XMLObject claimType = claimTypes.get(j);
						if (claimType instanceof ClaimType){
							ClaimType temp = (ClaimType)claimType;
							// URI.equals ignores case in the scheme but not in the rest of an
							// opaque URI, so "URN:x:role" matches "urn:x:role" while "urn:X:role"
							// does not.
							if (temp.getName().equals(name)){
								//We got it!
								ClaimValue claimValue = temp.getValue();
								// A matching claim without a value is an error, not a miss, so the
								// search does not continue to later claims.
								if (claimValue == null){
									throw new GeneralSAMLException ("No value provided for the claim " + temp.getName().toASCIIString());
								}
								return claimValue.getValue();
							}
						}
						else if (claimType instanceof XSAny){
							throw new IllegalStateException ("Found an ANYType?");
						}
					}
				}
			}
		}
		if (throwException) {
		  throw new GeneralSAMLException ("No Claim type available");
		} else {
		  return null;
		}
  }
	  /**
	   * Uses the first RequestedSecurityToken that holds a TR; one holding anything else is
	   * skipped and the scan goes on. ProviderDelegatorOID and TRID are copied only when present,
	   * while the other TR fields are read directly and must exist. Returns null when no TR is
	   * found.
	   */
	  public static TRContainer getTRDetails (RequestSecurityTokenResponse RSTR){
	  
	  List<XMLObject> rstd = RSTR.getUnknownXMLObjects();
	  
	  int size1 = rstd.size();
	  for (int j = 0 ; j < size1; j++){
	  XMLObject obj = rstd.get(j);
	  if (obj instanceof RequestedSecurityToken){ //We want only that one
		  
		RequestedSecurityToken rst = (RequestedSecurityToken)rstd.get(j);
		XMLObject xmlObject = (XMLObject)rst.getUnknownXMLObject();
		if (xmlObject instanceof TR){
			TR tr = (TR)xmlObject;
			TRContainer trC = new TRContainer();
			ProviderDelegatedOID pDelOid = tr.getProviderDelegatorOID();
			if (pDelOid != null){
				trC.setTRProviderDelegatorOid(pDelOid.getValue());
			}
			TRID trid =	tr.getTRID();
			if (trid != null){
				trC.setTRTrid(trid.getValue());	
			}
			
			trC.setIdentMethod(tr.getIdentMethod().getValue());
			trC.setTRPatientId(tr.getPatientID().getValue());
			trC.setTRProviderOid(tr.getProviderOID().getValue());
			trC.setTRTrstatus(tr.getTRStatus().getValue());
			trC.setTRTrtype(tr.getTRType().getValue());
			trC.setTRTrdate(tr.getTRDate().getValue());
			return trC;
		}
	  }
	  }
	  return null;
  }
	  
	  /**
	   * Returns the value of the first TRID held directly by a RequestedSecurityToken, or null
	   * when there is none.
	   */
	  public static String getTRID (RequestSecurityTokenResponse RSTR){
		  
		  List<XMLObject> rstd = RSTR.getUnknownXMLObjects();
		  
		  int size1 = rstd.size();
		  for (int j = 0 ; j < size1; j++){
		  XMLObject obj = rstd.get(j);
		  if (obj instanceof RequestedSecurityToken){ //We want only that one
			  
			RequestedSecurityToken rst = (RequestedSecurityToken)rstd.get(j);
			XMLObject xmlObject = (XMLObject)rst.getUnknownXMLObject();
			if (xmlObject instanceof TRID){
				return ((TRID)xmlObject).getValue();	
			}
		  }
		  }
		  return null;
	  }
	  
	  /**
	   * Looks for CommunityEndpoint as a direct child of the RSTR, not inside a
	   * RequestedSecurityToken.
	   */
	  public static String getCommunityEndpoint (RequestSecurityTokenResponse RSTR){
		  
		  List<XMLObject> rstd = RSTR.getUnknownXMLObjects();
		  
		  int size1 = rstd.size();
		  for (int j = 0 ; j < size1; j++){
		  XMLObject obj = rstd.get(j);
		  if (obj instanceof CommunityEndpoint){ //We want only that one
		
			return ((CommunityEndpoint)obj).getValue();	
		  }
		  }
		  return null;
	  }
	  
	  /**
	   * Returns the PatientID of the first ValidateTarget that holds one; ValidateTargets with
	   * other content are skipped, and null means none was found.
	   */
	  public static String getTRPatientIDValidateTarget (RequestSecurityToken rst){
		  List <XMLObject> elems = rst.getUnknownXMLObjects();
		  int size = elems.size ();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof ValidateTarget){
				  ValidateTarget valTarget = (ValidateTarget)obj;
				  if (valTarget.getUnknownXMLObject() instanceof PatientID){
					  return ((PatientID)valTarget.getUnknownXMLObject()).getValue();
				  }
			  }
		  }
		  
		  return null;
	  }
	  
	  /**
	   * Returns either the Assertion inside the first CancelTarget or, for a
	   * SecurityTokenReference, the URI string of its single Reference, so callers must check the
	   * type of the returned Object. Only the first CancelTarget of the RST is considered.
	   */
	  public static Object getWSTCancelAssertion (RequestSecurityToken rst) throws SAMLObjectNotFoundException, SAMLObjectOfWrongTypeFoundException {
		  CancelTarget cancelTarget = (CancelTarget)getWSTCancelTarget(rst);
		  if (cancelTarget == null){
			  throw new SAMLObjectNotFoundException ("Unable to find the cancel target in the RST");
		  }
		  if (cancelTarget.getUnknownXMLObject() instanceof Assertion){ //We do only for SAML Anyway!
			  return ((Assertion)cancelTarget.getUnknownXMLObject());
		  }
		  else if (cancelTarget.getUnknownXMLObject() instanceof SecurityTokenReference){
			  SecurityTokenReference str = (SecurityTokenReference)cancelTarget.getUnknownXMLObject();
			  List<XMLObject> objs = str.getUnknownXMLObjects(); //We expect Reference
			  // The reference must hold exactly one child; if that child is not a Reference, the
			  // loop finds nothing and the not-found exception below is thrown.
			  if (objs.size() != 1){
				  throw new SAMLObjectNotFoundException ("NOT exact one Reference found in SecurityTokenReference");
			  }
			  for (XMLObject obj : objs){
				  if (obj instanceof Reference){
					  return ((Reference)obj).getURI(); //We do only for SAML Anyway!
				  }
			  }
			  throw new SAMLObjectNotFoundException ("Unable to find Reference in SecurityTokenReference");
		  }
		  else {
			  throw new SAMLObjectOfWrongTypeFoundException ("CancelTarget innstanceof :"+cancelTarget.getUnknownXMLObject().getClass().getName()+" and not of Assertion or SecurityTokenReference");
		  }
	  }
	  
	  /**
	   * Same resolution as getWSTCancelAssertion, applied to the first RenewTarget.
	   */
	  public static Object getWSTRenewAssertion(RequestSecurityToken rst) throws SAMLObjectNotFoundException, SAMLObjectOfWrongTypeFoundException {
		  RenewTarget renewTarget = (RenewTarget)getWSTRenewTarget(rst);
		  if (renewTarget == null){
			  throw new SAMLObjectNotFoundException ("Unable to find the renew target in the RST");
		  }
		  if (renewTarget.getUnknownXMLObject() instanceof Assertion){ //We do only for SAML Anyway!
			  return ((Assertion)renewTarget.getUnknownXMLObject());
		  }
		  else if (renewTarget.getUnknownXMLObject() instanceof SecurityTokenReference){
			  SecurityTokenReference str = (SecurityTokenReference)renewTarget.getUnknownXMLObject();
			  List<XMLObject> objs = str.getUnknownXMLObjects(); //We expect Reference
			  if (objs.size() != 1){
				  throw new SAMLObjectNotFoundException ("NOT exact one Reference found in SecurityTokenReference");
			  }
			  for (XMLObject obj : objs){
				  if (obj instanceof Reference){
					  return ((Reference)obj).getURI(); //We do only for SAML Anyway!
				  }
			  }
			  throw new SAMLObjectNotFoundException ("Unable to find Reference in SecurityTokenReference");
		  }
		  else {
			  throw new SAMLObjectOfWrongTypeFoundException ("RenewTarget innstanceof :"+renewTarget.getUnknownXMLObject().getClass().getName()+" and not of Assertion or SecurityTokenReference");
		  }
	  }
	  
	  /**
	   * Same resolution as getWSTCancelAssertion, applied to the first ValidateTarget.
	   */
	  public static Object getWSTValidateAssertion (RequestSecurityToken rst) throws SAMLObjectNotFoundException, SAMLObjectOfWrongTypeFoundException {
		  ValidateTarget validateTarget = (ValidateTarget)getWSTValidateTarget(rst);
		  if (validateTarget == null){
			  throw new SAMLObjectNotFoundException ("Unable to find the validate target in the RST");
		  }
		  if (validateTarget.getUnknownXMLObject() instanceof Assertion){ //We do only for SAML Anyway!
			  return ((Assertion)validateTarget.getUnknownXMLObject());
		  }
		  else if (validateTarget.getUnknownXMLObject() instanceof SecurityTokenReference){
			  SecurityTokenReference str = (SecurityTokenReference)validateTarget.getUnknownXMLObject();
			  List<XMLObject> objs = str.getUnknownXMLObjects(); //We expect Reference
			  if (objs.size() != 1){
				  throw new SAMLObjectNotFoundException ("NOT exact one Reference found in SecurityTokenReference");
			  }
			  for (XMLObject obj : objs){
				  if (obj instanceof Reference){
					  return ((Reference)obj).getURI(); //We do only for SAML Anyway!
				  }
			  }
			  throw new SAMLObjectNotFoundException ("Unable to find Reference in SecurityTokenReference");
		  }
		  else {
			  throw new SAMLObjectOfWrongTypeFoundException ("ValidateTarget innstanceof :"+validateTarget.getUnknownXMLObject().getClass().getName()+" and not of Assertion or SecurityTokenReference");
		  }
	  }
	  
	  /**
	   * Returns the first CancelTarget child regardless of what it holds, or null.
	   */
	  public static XMLObject getWSTCancelTarget (RequestSecurityToken RST) {
		  List <XMLObject> elems = RST.getUnknownXMLObjects();
		  int size = elems.size ();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof CancelTarget){
				  return obj;
			  }
		  }
		
		  return null;
	  }
	  
	  /**
	   * Within each RSTR, a flag is set once a TokenType equal to tokenType's ASCII form has been
	   * seen, and a RequestedTokenCancelled counts only after that. So [TokenType,
	   * RequestedTokenCancelled] gives true, while [RequestedTokenCancelled, TokenType] gives
	   * false. The flag starts false again for every RSTR.
	   */
	  public static boolean getWSTTokenIsCancelled (RequestSecurityTokenResponseCollection rstrc, URI tokenType){
		  List<RequestSecurityTokenResponse> rstr = rstrc.getRequestSecurityTokenResponses();
		  int size = rstr.size();
		  for (int i = 0; i < size; i++){
			  RequestSecurityTokenResponse rstrElem = rstr.get(i);
			  List<XMLObject> rstrElements = rstrElem.getUnknownXMLObjects();
			  int sizeRstr = rstrElements.size();
			  boolean tokenOk = false;
			  for (int j = 0; j < sizeRstr; j++){
				  XMLObject obj = rstrElements.get(j);
				  if (obj instanceof TokenType){
					  TokenType tt = (TokenType)obj;
					  // Compared as strings against toASCIIString, so the TokenType text must
					  // match the URI's ASCII form exactly.
					  if (tt.getValue().equals(tokenType.toASCIIString())){
						  tokenOk = true;
					  }
				  }
			  if (obj instanceof RequestedTokenCancelled && tokenOk == true){
  					return true;
				  	 }
			  }
		  }
		  return false;
	  }
	  
	  /**
	   * Returns {status code, status message} from the first RSTR that has a TokenType equal to
	   * tokenType and also holds a Status. The inner loop scans that RSTR from its first child, so
	   * a Status placed before the TokenType counts. The message slot stays null without a
	   * message, and both slots stay null when nothing matches.
	   */
	  public static String[] getWSTStatusCodeAndReason (RequestSecurityTokenResponseCollection rstrc, URI tokenType){
		  List<RequestSecurityTokenResponse> rstr = rstrc.getRequestSecurityTokenResponses();
		  int size = rstr.size();
		  String[] result = new String[2];
		  for (int i = 0; i < size; i++){
			  RequestSecurityTokenResponse rstrElem = rstr.get(i);
			  List<XMLObject> rstrElements = rstrElem.getUnknownXMLObjects();
			  int sizeRstr = rstrElements.size();
			  for (int j = 0; j < sizeRstr; j++){
				  XMLObject obj = rstrElements.get(j);
				  if (obj instanceof TokenType){
					  TokenType tt = (TokenType)obj;
					  if (tt.getValue().equals(tokenType.toASCIIString())){
						 for (int k = 0; k < sizeRstr; k++){
							 XMLObject status = rstrElements.get(k);
							 if (status instanceof Status){
								 // The status code value goes in slot 0 and is always set when a
								 // Status is found.
								 result[0] = ((Status)status).getStatusCode().getValue();
								 if (((Status)status).getStatusMessage() != null && ((Status)status).getStatusMessage().getMessage() != null){
									 result[1] = ((Status)status).getStatusMessage().getMessage();
								 }
								 return result;
							 }
						 }
					  }
				  }
			  }
		  }
		  return result;
	  }
	  
	  /**
	   * Returns the first ValidateTarget child regardless of content, or null.
	   */
	  public static XMLObject getWSTValidateTarget (RequestSecurityToken RST){
		  List <XMLObject> elems = RST.getUnknownXMLObjects();
		  int size = elems.size ();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof ValidateTarget){
				  return obj;
			  }
		  } 
		  return null;
	  }
	  
	  /**
	   * Returns the first RenewTarget child regardless of content, or null.
	   */
	  public static XMLObject getWSTRenewTarget (RequestSecurityToken RST){
		  List<XMLObject> elems = RST.getUnknownXMLObjects();
		  int size = elems.size();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof RenewTarget){
				  return obj;
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * Resolves only the first child of the first ActAs: an Assertion is returned as is, a
	   * SecurityTokenReference yields its single Reference's URI string, and any other type
	   * throws. An ActAs without children counts as not found.
	   */
	  public static Object getWSTActAsAssertion(RequestSecurityToken rst) throws SAMLObjectNotFoundException, SAMLObjectOfWrongTypeFoundException {
	    
	    ActAs actAs = (ActAs)getWSTActAs(rst);
	    if (actAs == null){
	      throw new SAMLObjectNotFoundException ("Unable to find the actAs in the RST");
	    }
	    if (actAs.getUnknownXMLObjects().size()==0) {
	      throw new SAMLObjectNotFoundException ("Unable to find the actAs in the RST");
	    }
	    Object obj=actAs.getUnknownXMLObjects().get(0);
	    if (obj instanceof Assertion){ //We do only for SAML Anyway!
	      return ((Assertion)obj);
	    }
	    else if (obj instanceof SecurityTokenReference){
	      SecurityTokenReference str = (SecurityTokenReference)obj;
	      List<XMLObject> objs = str.getUnknownXMLObjects(); //We expect Reference
	      if (objs.size() != 1){
	        throw new SAMLObjectNotFoundException ("NOT exact one Reference found in SecurityTokenReference");
	      }
	      for (XMLObject ref : objs){
	        if (ref instanceof Reference){
	          return ((Reference)ref).getURI(); //We do only for SAML Anyway!
	        }
	      }
	      throw new SAMLObjectNotFoundException ("Unable to find Reference in SecurityTokenReference");
	    }
	    else {
	      throw new SAMLObjectOfWrongTypeFoundException ("ActAs innstanceof :"+obj.getClass().getName()+" and not of Assertion or SecurityTokenReference");
	    }
	  }
	  
	  /**
	   * Returns the first ActAs child, or null when the RST has none.
	   */
	  public static XMLObject getWSTActAs (RequestSecurityToken RST){
		  List<XMLObject> elems = RST.getUnknownXMLObjects();
		  int size = elems.size();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof ActAs){
				  return obj;
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * Unlike getWSTCancelTarget, this skips CancelTargets that do not hold a TRID and keeps
	   * scanning; null means none held one.
	   */
	  public static String getTRIDCancelTarget (RequestSecurityToken rst){
		  List<XMLObject> elems = rst.getUnknownXMLObjects();
		  int size = elems.size();
		  for (int i = 0; i < size; i++){
			  XMLObject obj = elems.get(i);
			  if (obj instanceof CancelTarget){
				  CancelTarget cancelTarget = (CancelTarget)obj;
				  if (cancelTarget.getUnknownXMLObject() instanceof TRID){
					   return ((TRID)cancelTarget.getUnknownXMLObject()).getValue();
				  }
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * Returns the collection's list of responses as the collection provides it.
	   */
	  public static List<RequestSecurityTokenResponse> getWSTRequestSecurityTokenResponse (RequestSecurityTokenResponseCollection RSTRC){
		  return RSTRC.getRequestSecurityTokenResponses();
	  }
	  
	  /**
	   * Uses the first RequestedSecurityToken that holds an ElgaToken; one that is empty throws,
	   * and one holding anything else is skipped. StateID becomes null and opt-out becomes false
	   * when absent, each list is converted by a helper that returns an empty list for a missing
	   * list, and SignedDocData is copied only when present. Returns null when no ElgaToken is
	   * found.
	   */
	  public static ElgaTokenContainer getElgaToken (RequestSecurityTokenResponse RSTR) throws GeneralSAMLException {
		  List<XMLObject> rstd = RSTR.getUnknownXMLObjects();
		  
		  int size1 = rstd.size();
		  for (int j = 0 ; j < size1; j++){
		  XMLObject obj = rstd.get(j);
		  if (obj instanceof RequestedSecurityToken){ //We want only that one
			  
			RequestedSecurityToken rst = (RequestedSecurityToken)rstd.get(j);
			XMLObject xmlObject = (XMLObject)rst.getUnknownXMLObject();
			if (xmlObject == null){
				throw new GeneralSAMLException("No XMLObject found in RequestedSecurityToken.");
			}
			if (xmlObject instanceof ElgaToken){
				ElgaToken tr = (ElgaToken)xmlObject;
				ElgaTokenContainer trC = new ElgaTokenContainer();
				if(tr.getStateID() != null && tr.getStateID().getValue() != null){
					trC.setStateID(tr.getStateID().getValue());
				}else{
					trC.setStateID(null);
				}
				
				new XSBooleanValue();
				if(tr.getIsOptOut() != null && tr.getIsOptOut().getValue() != null){
					// The first getValue gives the XSBooleanValue and the second unwraps it to the
					// Boolean stored in the container.
					trC.setOptOut(tr.getIsOptOut().getValue().getValue());
				}else{
					trC.setOptOut(false);
				}
	
			    LinkedList<ServiceRestrictionContainer> liServRestr = toServiceRestrictionContainer(tr.getServiceRestrictionList());
	          	trC.setServiceRestrictions(liServRestr);
	          	
	          	LinkedList<ServiceOptOutContainer> liServOptOut = toServiceOptOutContainer(tr.getServiceOptOutList());
	          	trC.setServiceOptOuts(liServOptOut);
	          	
	          	LinkedList<ServiceDeletionContainer> liServDel = toServiceDeletionContainer(tr.getServiceDeletionList());
	          	trC.setServiceDeletions(liServDel);
	          	
	          	LinkedList<DocumentRestrictionContainer> liDocRestr = toDocumentRestrictionContainer(tr);
	          	trC.setDocumentRestrictions(liDocRestr);
	          	
	          	LinkedList<DocumentDeletionContainer> liDocDel = toDocumentDeletionContainer(tr);
	          	trC.setDocumentDeletions(liDocDel);
	          	
	          	LinkedList<ProviderRestrictionContainer> liProvRestr = toProviderRestrictionContainer(tr);
	          	trC.setProviderRestrictions(liProvRestr);
	          	
	          	LinkedList<SignedDocumentContainer> signedDoc = toSignedDocumentContainer(tr);
	          	trC.setSignedDocuments(signedDoc);
	          	
	          	if(tr.getSignedDocData() != null){
	          		trC.setSignedDocData(tr.getSignedDocData().getValue());
	          	}
	          	
	          	return trC;
			}
		  }
		  }
		  return null;
	  }
	  
	  /**
	   * Returns an empty list for a missing list or missing children. Every child is cast to
	   * ServiceRestriction, so the list must contain only those; order is preserved.
	   */
	  private static LinkedList<ServiceRestrictionContainer> toServiceRestrictionContainer(ServiceRestrictionList serviceRestrictionList){
		  LinkedList<ServiceRestrictionContainer> li = new LinkedList<ServiceRestrictionContainer>();
		  if(serviceRestrictionList == null || serviceRestrictionList.getUnknownXMLObjects() == null){
		  	return li;
		  }
		  int size = serviceRestrictionList.getUnknownXMLObjects().size();
		  for(int i=0; i < size; i++){
			  ServiceRestriction sr = (ServiceRestriction) serviceRestrictionList.getUnknownXMLObjects().get(i);
			  ServiceRestrictionContainer src = new ServiceRestrictionContainer();
			  src.setService(sr.getService());
			  li.add(src);
		  }
		  
		  return li;
	  }
	  
	  /**
	   * Same pattern for opt-outs, copying the service and the re-opt-in time, which may be null.
	   */
	  private static LinkedList<ServiceOptOutContainer> toServiceOptOutContainer(ServiceOptOutList serviceOptOutList){
		  LinkedList<ServiceOptOutContainer> li = new LinkedList<ServiceOptOutContainer>();
		  if(serviceOptOutList == null || serviceOptOutList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  	int size = serviceOptOutList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
		  		ServiceOptOut soo = (ServiceOptOut) serviceOptOutList.getUnknownXMLObjects().get(i);
		  		ServiceOptOutContainer sooc = new ServiceOptOutContainer();
		  		sooc.setService(soo.getService());
		  		sooc.setReOptInDateTime(soo.getReOptInDateTime());
		  		li.add(sooc);
		  	}
		  	return li;
	  }
	  
	  /**
	   * Same pattern for service deletions, copying the service and the deletion time.
	   */
	  private static LinkedList<ServiceDeletionContainer> toServiceDeletionContainer(ServiceDeletionList serviceDeletionList){
		  LinkedList<ServiceDeletionContainer> li = new LinkedList<ServiceDeletionContainer>();
		  if(serviceDeletionList == null || serviceDeletionList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  	int size = serviceDeletionList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
		  		ServiceDeletion sd = (ServiceDeletion) serviceDeletionList.getUnknownXMLObjects().get(i);
		  		ServiceDeletionContainer sdc = new ServiceDeletionContainer();
		  		sdc.setService(sd.getService());
		  		sdc.setDeletionDateTime(sd.getDeletionDateTime());
		  		li.add(sdc);
		  	}
		  	return li;
	  }
	  
	  /**
	   * Reads the document restriction list from the token and copies each id; a missing list
	   * yields an empty list.
	   */
	  private static LinkedList<DocumentRestrictionContainer> toDocumentRestrictionContainer(ElgaToken tr){
		  LinkedList<DocumentRestrictionContainer> li = new LinkedList<DocumentRestrictionContainer>();
		  DocumentRestrictionList documentRestrictionList = tr.getDocumentRestrictionList();
		  if(documentRestrictionList == null || documentRestrictionList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  int size = documentRestrictionList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
				  DocumentRestriction sr = (DocumentRestriction) documentRestrictionList.getUnknownXMLObjects().get(i);
				  DocumentRestrictionContainer src = new DocumentRestrictionContainer();
				  src.setId(sr.getId());
				  li.add(src);
			  }
			  return li;
	  }
	  
	  /**
	   * Same pattern for document deletions, copying each id.
	   */
	  private static LinkedList<DocumentDeletionContainer> toDocumentDeletionContainer(ElgaToken tr){
		  LinkedList<DocumentDeletionContainer> li = new LinkedList<DocumentDeletionContainer>();
		  DocumentDeletionList documentDeletionList = tr.getDocumentDeletionList();
		  if(documentDeletionList == null || documentDeletionList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  int size = documentDeletionList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
				  DocumentDeletion sr = (DocumentDeletion) documentDeletionList.getUnknownXMLObjects().get(i);
				  DocumentDeletionContainer sdc = new DocumentDeletionContainer();
				  sdc.setId(sr.getId());
				  li.add(sdc);
			  }
			  return li;
	  }
	  
	  
	  /**
	   * Same pattern for signed documents, copying id and creation time.
	   */
	  private static LinkedList<SignedDocumentContainer> toSignedDocumentContainer(ElgaToken tr){
		  LinkedList<SignedDocumentContainer> li = new LinkedList<SignedDocumentContainer>();
		  SignedDocumentList signedDocumentList = tr.getSignedDocumentList();
		  if(signedDocumentList == null || signedDocumentList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  int size = signedDocumentList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
				  SignedDocument sr = (SignedDocument) signedDocumentList.getUnknownXMLObjects().get(i);
				  SignedDocumentContainer src = new SignedDocumentContainer();
				  src.setId(sr.getId());
				  src.setCreationDateTime(sr.getCreationDateTime());
				  li.add(src);
			  }
			  return li;
	  }
	  
	  /**
	   * Same pattern for provider restrictions, copying days and provider id.
	   */
	  private static LinkedList<ProviderRestrictionContainer> toProviderRestrictionContainer(ElgaToken tr){
		  LinkedList<ProviderRestrictionContainer> li = new LinkedList<ProviderRestrictionContainer>();
		  ProviderRestrictionList providerRestrictionList = tr.getProviderRestrictionList();
		  if(providerRestrictionList == null || providerRestrictionList.getUnknownXMLObjects() == null){
		  	return li;	
		  }
		  int size = providerRestrictionList.getUnknownXMLObjects().size();
		  	for(int i=0; i < size; i++){
				  ProviderRestriction sr = (ProviderRestriction) providerRestrictionList.getUnknownXMLObjects().get(i);
				  ProviderRestrictionContainer src = new ProviderRestrictionContainer();
				  src.setDays(sr.getDays());
				  src.setProviderID(sr.getProviderID());
				  li.add(src);
			  }
			  return li;
	  }
	  
	  // For BES
	  public static List<ServiceRestrictionContainer> getBeSServiceRestrictionList (RequestSecurityToken RST, URI name, String dialect) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  
		  if (object == null || object.size() == 0){
			  throw new SAMLObjectNotFoundException ("No service restriction list type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){ 
			  XMLObject xmlObject = object.get(i); //This is the claim
			  if (xmlObject instanceof Claims){
				  
				Claims c = (Claims)xmlObject;
				//We want to have the same dialect!
				if (c.getDialect().equals(dialect)){
					//We get all the objects
					List<XMLObject> claimTypes = c.getUnknownXMLObjects(); //Those are all claims
					int sizeValues = claimTypes.size();
					for (int j = 0; j < sizeValues; j++){
						XMLObject claimType = claimTypes.get(j);
						if (claimType instanceof ClaimType){
							ClaimType temp = (ClaimType)claimType;
							if (temp.getName().equals(name)){
								//We got it!
								LinkedList<ServiceRestrictionContainer> containerList = new LinkedList<ServiceRestrictionContainer>();
								ServiceRestrictionList li = temp.getServiceRestrictionList();
								int count = li.getUnknownXMLObjects().size();
								for (int u = 0; u < count; u++){
									ServiceRestriction sr = (ServiceRestriction)li.getUnknownXMLObjects().get(u);
									ServiceRestrictionContainer src = new ServiceRestrictionContainer();
									src.setService(sr.getService());
									containerList.add(src);
								}
								return containerList;
							}
						}
						else if (claimType instanceof XSAny){
							throw new IllegalStateException ("Found an ANYType?");
						}
					}
				}
			}
		}
		throw new GeneralSAMLException ("No service restriction list type available");
	  }
	  
	  /**
	   * Same claim search as getBeSServiceRestrictionList, converting the matching claim's
	   * provider restriction list, which must be present.
	   */
	  public static List<ProviderRestrictionContainer> getBeSProviderRestrictionList (RequestSecurityToken RST, URI name, String dialect) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  
		  if (object == null || object.size() == 0){
			  throw new SAMLObjectNotFoundException ("No provider restrictions type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){ 
			  XMLObject xmlObject = object.get(i); //This is the claim
			  if (xmlObject instanceof Claims){
				  
				Claims c = (Claims)xmlObject;
				//We want to have the same dialect!
				if (c.getDialect().equals(dialect)){
					//We get all the objects
					List<XMLObject> claimTypes = c.getUnknownXMLObjects(); //Those are all claims
					int sizeValues = claimTypes.size();
					for (int j = 0; j < sizeValues; j++){
						XMLObject claimType = claimTypes.get(j);
						if (claimType instanceof ClaimType){
							ClaimType temp = (ClaimType)claimType;
							if (temp.getName().equals(name)){
								//We got it!
								LinkedList<ProviderRestrictionContainer> containerList = new LinkedList<ProviderRestrictionContainer>();
								ProviderRestrictionList li = temp.getProviderRestrictionList();
								int count = li.getUnknownXMLObjects().size();
								for (int u = 0; u < count; u++){
									ProviderRestriction sr = (ProviderRestriction)li.getUnknownXMLObjects().get(u);
									ProviderRestrictionContainer src = new ProviderRestrictionContainer();
									src.setDays(sr.getDays());
									src.setProviderID(sr.getProviderID());
									containerList.add(src);
								}
								return containerList;
							}
						}
						else if (claimType instanceof XSAny){
							throw new IllegalStateException ("Found an ANYType?");
						}
					}
				}
			}
		}
		throw new GeneralSAMLException ("No provider restriction list type available");
	  }
	  
	  /**
	   * Same claim search, converting the matching claim's document restriction list, which must
	   * be present.
	   */
	  public static List<DocumentRestrictionContainer> getBeSDocumentRestrictionList (RequestSecurityToken RST, URI name, String dialect) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  throw new SAMLObjectNotFoundException ("No request type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){ 
			  XMLObject xmlObject = object.get(i); //This is the claim
			  if (xmlObject instanceof Claims){
				  
				Claims c = (Claims)xmlObject;
				//We want to have the same dialect!
				if (c.getDialect().equals(dialect)){
					//We get all the objects
					List<XMLObject> claimTypes = c.getUnknownXMLObjects(); //Those are all claims
					int sizeValues = claimTypes.size();
					for (int j = 0; j < sizeValues; j++){
						XMLObject claimType = claimTypes.get(j);
						if (claimType instanceof ClaimType){
							ClaimType temp = (ClaimType)claimType;
							if (temp.getName().equals(name)){
								//We got it!
								LinkedList<DocumentRestrictionContainer> containerList = new LinkedList<DocumentRestrictionContainer>();
								DocumentRestrictionList li = temp.getDocumentRestrictionList();
								int count = li.getUnknownXMLObjects().size();
								for (int u = 0; u < count; u++){
									DocumentRestriction sr = (DocumentRestriction)li.getUnknownXMLObjects().get(u);
									DocumentRestrictionContainer src = new DocumentRestrictionContainer();
									src.setId(sr.getId());
									containerList.add(src);
								}
								return containerList;
							}
						}
						else if (claimType instanceof XSAny){
							throw new IllegalStateException ("Found an ANYType?");
						}
					}
				}
			}
		}
		throw new GeneralSAMLException ("No document restriction list type available");
	  }
	  
	  /**
	   * Same dialect and name search, but the matching claim's generated policies are marshalled
	   * whole through toElement and the owning Documents are collected, request and response
	   * policies separately. Children of other types are ignored. Unlike the lookups above, both
	   * an empty RST and a missing match return null.
	   */
	  public static GeneratedPoliciesContainer getGeneratedPolicies (RequestSecurityToken RST, URI name, String dialect) throws GeneralSAMLException {
		  List <XMLObject> listRST = RST.getUnknownXMLObjects();
		  int size = listRST.size();
		  for (int k = 0 ; k < size; k++){
			  XMLObject objRST = listRST.get(k);
			  if (objRST instanceof Claims){
				  Claims c = (Claims)objRST;
				  // We want to have the same dialect!
  				  if (c.getDialect().equals(dialect)){
  					//We get all the objects
  					List<XMLObject> claimTypes = c.getUnknownXMLObjects(); //Those are all claims
  					int sizeValues = claimTypes.size();
  					for (int i = 0; i < sizeValues; i++){
  						XMLObject claimType = claimTypes.get(i);
  						if (claimType instanceof ClaimType){
  	  						ClaimType temp = (ClaimType)claimType;
  	  						if (temp.getName().equals(name)){
  	  							GeneratedPolicies gp = temp.getGeneratedPolicies();
  	  							GeneratedPoliciesContainer gpc = new GeneratedPoliciesContainer();
  	  							List<XMLObject> list = gp.getUnknownXMLObjects();
  	  							int size_gp = list.size();
  	  							for (int j = 0; j < size_gp; j++){
  	  								XMLObject obj = list.get(j);
  	  								if (obj instanceof IndividualRequestPolicy){
  	  									IndividualRequestPolicy requestPolicy = (IndividualRequestPolicy)obj;
  	  									// toElement may replace the policy object's cached DOM;
  	  									// the Document added is whatever owns the marshalled
  	  									// element.
  	  									gpc.getIndividualRequestPolicies().add(SAML2Utilities.toElement(requestPolicy).getOwnerDocument());
  	  								}
  	  								else if (obj instanceof IndividualResponsePolicy){
  	  									IndividualResponsePolicy responsePolicy = (IndividualResponsePolicy)obj;
  	  									gpc.getIndividualResponsePolicies().add(SAML2Utilities.toElement(responsePolicy).getOwnerDocument());
  	  								}
  	  							}
  	  							return gpc;
  	  						}
  						}
					}
				}
			}
		}
		  return null;
	  } 
	  
	  /**
	   * Reads the first RequestedSecurityToken, whose content is cast to GeneratedPolicies, and
	   * returns after it. From each individual policy, Policy is preferred over PolicySet, so when
	   * both are present only the Policy is added, and one with neither adds nothing.
	   */
	  public static GeneratedPoliciesContainer getGeneratedPolicies (RequestSecurityTokenResponse RST) throws GeneralSAMLException, SAMLObjectNotFoundException {
		  List<XMLObject> object = RST.getUnknownXMLObjects();
		  if (object == null || object.size() == 0){
			  throw new SAMLObjectNotFoundException ("No request type available");
		  }
		  int size = object.size();
		  for (int i = 0; i < size; i++){
			  XMLObject xmlObject = object.get(i);
			  if (xmlObject instanceof RequestedSecurityToken){
				  
					RequestedSecurityToken rst = (RequestedSecurityToken)xmlObject;
					GeneratedPolicies gp = (GeneratedPolicies)rst.getUnknownXMLObject();
					GeneratedPoliciesContainer gpc = new GeneratedPoliciesContainer();
					List<XMLObject> list = gp.getUnknownXMLObjects();
					int size_gp = list.size();
					for (int j = 0; j < size_gp; j++){
						XMLObject obj = list.get(j);
							if (obj instanceof IndividualRequestPolicy){
								IndividualRequestPolicy requestPolicy = (IndividualRequestPolicy)obj;
								if (requestPolicy.getPolicy() != null){
									gpc.getIndividualRequestPolicies().add(SAML2Utilities.toElement(requestPolicy.getPolicy()).getOwnerDocument());
								}
								else if (requestPolicy.getPolicySet() != null){
									gpc.getIndividualRequestPolicies().add(SAML2Utilities.toElement(requestPolicy.getPolicySet()).getOwnerDocument());
								}
							}
							else if (obj instanceof IndividualResponsePolicy){
								IndividualResponsePolicy responsePolicy = (IndividualResponsePolicy)obj;
								if (responsePolicy.getPolicy() != null){
								    gpc.getIndividualResponsePolicies().add(SAML2Utilities.toElement(responsePolicy.getPolicy()).getOwnerDocument());				
								}
						   		else if (responsePolicy.getPolicySet() != null){
							        gpc.getIndividualResponsePolicies().add(SAML2Utilities.toElement(responsePolicy.getPolicySet()).getOwnerDocument());
								}
							}
					}
					return gpc;
			  }
		  }
		  return null;
  }
	  
	  /**
	   * For each XACML policy statement, in order, it marshals all its policies first and then all
	   * its policy sets. A statement with 2 policies and 1 policy set yields 3 documents, the two
	   * policies first. Returns null only when the statement list is null, and an empty list when
	   * there are no policy statements.
	   */
	  public static List<Document> getPolicyStatement (Assertion ass) throws GeneralSAMLException{
		  if (ass == null){
			  throw new GeneralSAMLException ("No assertion passed");
		  }
		  List<Statement> stmtList = ass.getStatements();
		  if (stmtList != null){
			  LinkedList<Document> docList = new LinkedList<Document>();
			  int size = stmtList.size();
			  for (int i = 0; i < size; i++){
				  Statement item = stmtList.get(i);
				  if (item instanceof XACMLPolicyStatementType){
					  XACMLPolicyStatementType policyStmt = (XACMLPolicyStatementType) item;
					  List<PolicyType> policies = policyStmt.getPolicies();
					  List<PolicySetType> policySets = policyStmt.getPolicySets();
					  int polSize = policies.size();
					  for (int j = 0; j < polSize; j++){
					  	PolicyType polItem = policies.get(j);
					  	Element el = SAML2Utilities.toElement(polItem);
					  	Document tDoc = el.getOwnerDocument();
					  	docList.add(tDoc);
					  }
					  polSize = policySets.size();
					  for (int j = 0; j < polSize; j++){
						  PolicySetType polItem = policySets.get(j);
						  Element el = SAML2Utilities.toElement(polItem);
						  Document tDoc = el.getOwnerDocument();
						  docList.add(tDoc);
					  }
				  }
			  }
			  return docList;
		  }
		  return null;
	  }
	  
	  
	/**
	 * Reads only the first value. A null attribute, no values or a null first value gives null. An
	 * XSAny value is read from the attribute's cached DOM through
	 * getTextContentFromUnknownDataType rather than from the XSAny object, so such an attribute
	 * must carry a DOM.
	 */
	public static AttributeValueInfo getAttributeValue(Attribute attribute) throws GeneralSAMLException {
		AttributeValueInfo info = null;
		if(attribute != null) {
			List<XMLObject> values = attribute.getAttributeValues();
			if(values != null && values.size() > 0) {
				XMLObject attributeValue = values.get(0);
				if(attributeValue != null) {
					if (attributeValue instanceof XSAny) {
						info = new AttributeValueInfo(getTextContentFromUnknownDataType(attribute), XSAny.TYPE_NAME);
					} else {
						info = getAttributeValue(attributeValue);
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * Chooses the type by instanceof and records the matching type name. A boolean becomes "true"
	 * or "false". An XSInteger whose value is null gives the string "null", since String.valueOf
	 * on a null Integer object does so. XSDateTime and every other type throw
	 * GeneralSAMLException.
	 */
	public static AttributeValueInfo getAttributeValue(XMLObject attributeValue)
			throws GeneralSAMLException {
		AttributeValueInfo info = null;
		if (attributeValue != null) {
			if (attributeValue instanceof XSURI) {
				final String value = ((XSURI) attributeValue).getValue();
				info = new AttributeValueInfo(value, XSURI.TYPE_NAME);
			} else if (attributeValue instanceof XSString) {
				final String value = ((XSString) attributeValue).getValue();
				info = new AttributeValueInfo(value, XSString.TYPE_NAME);
			} else if (attributeValue instanceof XSBoolean) {
				final XSBooleanValue value = ((XSBoolean) attributeValue).getValue();
				info = new AttributeValueInfo(String.valueOf(value.getValue()), XSBoolean.TYPE_NAME);
			} else if (attributeValue instanceof XSInteger) {
				final Integer value = ((XSInteger) attributeValue).getValue();
				info = new AttributeValueInfo(String.valueOf(value), XSInteger.TYPE_NAME);
			} else if (attributeValue instanceof XSAny) {
				final String value = ((XSAny) attributeValue).getTextContent();
				info = new AttributeValueInfo(value, XSAny.TYPE_NAME);
			} else {
				throw new GeneralSAMLException("Attribute in the assertion has unknown type: " + attributeValue.getClass());
			}
		}
		return info;
	}
	
	  /**
	   * Plain map lookup: null for any name outside the six keys, with case-sensitive matching.
	   */
	  public static QName getAttributeValueType(String typeName) {
		  return ATTRIBUTE_VALUE_TYPES.get(typeName);
	  }
	  
	  /**
	   * Walks the direct children of the attribute's cached DOM and returns the full text content
	   * of the first element whose local name is AttributeValue; the namespace is not checked. No
	   * children at all, or children without such an element, throw GeneralSAMLException.
	   */
	  private static String getTextContentFromUnknownDataType(Attribute att) throws GeneralSAMLException {
		  Element buggyElement = att.getDOM();
		  NodeList nl = buggyElement.getChildNodes();
		  if (nl.getLength() == 0){
		    throw new GeneralSAMLException ("0 attribute found in the bad assertion for attribute named" +att.getName());
		  }
		  int sizeChilds = nl.getLength();
		  for (int i = 0; i < sizeChilds; i++){
			  Node n = nl.item(i);
			  if (n.getNodeType() == Node.ELEMENT_NODE){
				  if (n.getLocalName().equals("AttributeValue")){
						  return n.getTextContent();
					  }
				  }
		  	}
		  throw new GeneralSAMLException ("No attribute values found in the bad assertion for attribute named"+att.getName());
	}

	/**
	 * Optional lookup: when the assertion has no attribute named XCA_HOME_COMMUNITY_ID,
	 * getAttributeValue receives null and the result is null.
	 */
	public static AttributeValueInfo getXcaHomeCommunityIdAsAttributeValueInfo(Assertion assertion) throws GeneralSAMLException {
		Attribute att = getAttribute(XCA_HOME_COMMUNITY_ID, assertion, false);
		return getAttributeValue(att);
	}
}
