/*
 * Builds and signs a SAML 2.0 assertion that carries XSPA attributes plus optional extras, each
 * switched on or off by the XUA++ configuration singleton. The issue method gets a blank assertion
 * and helper methods from a wrapped XUASignedTokenIssuer. It fills in the ID, issuer, subject,
 * validity window and authentication statement from the server configuration, then appends the
 * enabled attributes to one attribute statement. When consent is enabled, createAuthzDecisionStmt
 * adds a PERMIT decision whose evidence is a nested assertion holding the two consent policy URIs.
 * Signing happens last, once every statement is attached, and the result is returned as a DOM
 * element.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.PoUObject;
import com.lanbelor.saml.utils.RoleObject;
import com.lanbelor.saml.utils.SNOMED_POU_Parser;
import com.lanbelor.saml.utils.SNOMED_ROLES_Parser;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.Evidence;
import org.opensaml.saml2.core.impl.ActionBuilder;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AuthzDecisionStatementBuilder;
import org.opensaml.saml2.core.impl.EvidenceBuilder;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

public class XUA_PLUSPLUS_TokenIssuer {
	/**
	 * Also handed to DefaultSAMLSigner, so signing messages go to this class's log category.
	 */
	private Logger logger=Logger.getLogger(XUA_PLUSPLUS_TokenIssuer.class);
	//XUA-Configuration
    protected ServerXUAConfiguration conf=ServerXUAConfiguration.getInstance();
    //XUA++ configuration
    private XUAPLUSPLUSConf conf1=XUAPLUSPLUSConf.getInstance();

    /**
     * Supplies the assertion, issuer, subject, condition, authentication and attribute helpers,
     * plus the builder factory bf that both methods use for every other SAML object.
     */
    protected XUASignedTokenIssuer tokenIssuer;
    
	  /**
     * Constructor. Creates the underlying signed token issuer.
     * @throws GeneralSAMLException If the token issuer cannot be created
     */
    public XUA_PLUSPLUS_TokenIssuer(Object obj) throws GeneralSAMLException{
       // obj is passed through as is; a failure while creating the wrapped issuer reaches the
       // caller as GeneralSAMLException.
       tokenIssuer=new XUASignedTokenIssuer(obj);
    }
    
	  /**
     * Issue a SAML 2.0 signed assertion with XUA++ attributes
     * @param subject The Subject name.
     * @param xspaSubject the XSPA subject
     * @param xspaRole the XSPA role
     * @param xspaOrganization the XSPA organization
     * @param xspaOrganizationID the XSPA organization ID
     * @param purpose_of_use the purpose of use
     * @param policy the access consent policy
     * @param bppcid the BPPC instance access consent policy
     * @param patid the patient (resource) ID
     * @return The DOM representation (org.w3c.dom.Element) of the issued assertion.
     * @throws GeneralSAMLException If there is any problem creating the assertion
     */
    public Element issue(String subject,
                         String xspaSubject,
                         String xspaRole,
                         String xspaOrganization,
                         String xspaOrganizationID,
                         String purpose_of_use,
                         String policy,
                         String bppcid,
                         String patid) throws GeneralSAMLException{
        //Create Assertion
        Assertion assertion=tokenIssuer.createAssertion();
        
        //Create random ID
        UUID uuid=UUID.randomUUID();
        // The underscore prefix keeps the ID a valid XML NCName, because a UUID string may begin
        // with a digit and an xs:ID value must not.
        assertion.setID("_"+uuid.toString());
        
        //Set Issuer
        assertion.setIssuer(tokenIssuer.createIssuer(conf.getIssue_uri(), null));
        
        //Set Subject
        assertion.setSubject(tokenIssuer.createSubject(subject, null));
        
        //Set Date range
        DateTime dtNow=new DateTime();
        assertion.setIssueInstant(dtNow);
        // For example, an assertion issued at 10:00 with a configured lifetime of 30 minutes gets
        // an end time of 10:30.
        DateTime validityDate=dtNow.plusMinutes(conf.getAssertion_lifetime());
        // The audience restriction lists only the single configured default audience.
        assertion.setConditions(tokenIssuer.createCondition(dtNow, validityDate, new String[]{conf.getDef_audience()}));
        
        //Create Authentication statement
        assertion.getAuthnStatements().add(tokenIssuer.createAuthnStatement(dtNow));
                        
        /**
         * Create the attributes
         */
        AttributeStatement as=tokenIssuer.createXspa(conf1.isXspaSubject()?xspaSubject:null, conf1.isXsparole()?xspaRole:null, conf1.isXspaorganization()?xspaOrganization:null, 
        							conf1.isXspaorgid()?xspaOrganizationID:null, 
        							conf1.isXspapou()?purpose_of_use:null);
        
        // The statement as already holds the XSPA attributes; each XSPA value was passed only when
        // its configuration flag is set, and disabled ones were passed as null.
        AttributeBuilder ab=(AttributeBuilder)tokenIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        
        // Builds URI-typed attribute values; for the home community ID and the consent policies,
        // the value element gets the xs:anyURI type.
        XSURIBuilder xsub=(XSURIBuilder)tokenIssuer.bf.getBuilder(XSURI.TYPE_NAME);
        
        // Builds untyped AttributeValue elements and HL7 child elements whose XML attributes are
        // set freely through getUnknownAttributes.
        XSAnyBuilder xsab=(XSAnyBuilder)tokenIssuer.bf.getBuilder(XSAny.TYPE_NAME); 
        
        //If Home Community ID is set, add the XCA Home Community Id
        if (conf.getHomeCommunityID()!=null){
        	XSURI hcidXS=(XSURI)xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
        	hcidXS.setValue(conf.getHomeCommunityID());
        	
	        // The arguments are builder, friendly name, name format, name and values; the same
	        // order holds for every createAttribute call here.
	        Attribute hcidAtt=tokenIssuer.createAttribute(ab, "XCA Home Community ID", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:ihe:iti:xca:2010:homeCommunityId", new XSURI[]{hcidXS});
	        as.getAttributes().add(hcidAtt);
        }
        
        // Maps the caller's xspaRole through the configured role mapping into a coded HL7 role,
        // and adds it alongside the plain XSPA role attribute.
        if(conf1.isSubjectrole())
        {
        	SNOMED_ROLES_Parser p=new SNOMED_ROLES_Parser(conf1.getRoleElement());
        	RoleObject roleObject=p.getObjectForRole(xspaRole);
        	if(roleObject==null)
        	{
        		// A role with no mapping aborts the whole issuance instead of leaving the
        		// attribute out, so every role sent here must appear in the mapping file.
        		throw new GeneralSAMLException("XUA++: Unable to find role named: "+xspaRole+ " in role mapping file");
        	}

            // The element is hl7:Role in the urn:hl7-org:v3 namespace, carrying code, codeSystem,
            // codeSystemName and displayName from the mapping entry.
            XSAny role = (XSAny)xsab.buildObject("urn:hl7-org:v3","Role", null);       
            role.getUnknownAttributes().put(new QName("code"),roleObject.code);
            role.getUnknownAttributes().put(new QName("codeSystem"),roleObject.codeSystem);
            role.getUnknownAttributes().put(new QName("codeSystemName"),roleObject.codeSystemName);
            role.getUnknownAttributes().put(new QName("displayName"),roleObject.displayName);

            XSAny roleAttributeValue = (XSAny)xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            roleAttributeValue.getUnknownXMLObjects().add(role);
            // Built directly instead of through createAttribute, so this code sets only the
            // attribute's Name, with no NameFormat or FriendlyName.
            Attribute subjRole=(Attribute)this.tokenIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            subjRole.setName("urn:oasis:names:tc:xacml:2.0:subject:role");
            subjRole.getAttributeValues().add(roleAttributeValue);
            as.getAttributes().add(subjRole);
        }
        
        if(conf1.isAuthzconsent())
        {
        	// The policy and bppcid values go only into the decision's evidence, not into the
        	// attribute statement.
        	assertion.getAuthzDecisionStatements().add(this.createAuthzDecisionStmt(tokenIssuer, policy,bppcid));
        }
        if(conf1.isPatid())
        {
        	// The patient ID is passed as a plain string value, unlike the URI-typed values used
        	// for the home community ID.
        	as.getAttributes().add(tokenIssuer.createAttribute(ab, null, "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:1.0:resource:resource-id", new String[]{patid}));
        }
        
        if(conf1.isXuapou())
        {
        	// The coded purpose of use comes from the configured purpose-of-use string, not from
        	// the purpose_of_use parameter, which feeds only the XSPA attribute.
        	SNOMED_POU_Parser p=new SNOMED_POU_Parser(conf1.getPurposeOfUseElement());
        	PoUObject pouObject=p.getObjectForPoU(conf1.getPurposeOfUseString());
        	if(pouObject==null)
        	{
        		// As with roles, a purpose of use with no mapping stops issuance with an
        		// exception.
        		throw new GeneralSAMLException("XUA++: Unable to find purpose of use named: "+conf1.getPurposeOfUseString()+ " in purpose of use mapping file");
        	}
        	XSAny role=null;
        	// The flag picks the element's local name: PurposeForUse when it is set, PurposeOfUse
        	// when it is not; the coded attributes are the same either way.
        	if(conf1.getOldPurposeOfUseNHIN2011()){
        		role = (XSAny)xsab.buildObject("urn:hl7-org:v3", "PurposeForUse", null);        	
        	}
        	else
        		role = (XSAny)xsab.buildObject("urn:hl7-org:v3", "PurposeOfUse", null);      
            role.getUnknownAttributes().put(new QName("code"),pouObject.code);
            role.getUnknownAttributes().put(new QName("codeSystem"),pouObject.codeSystem);
            role.getUnknownAttributes().put(new QName("codeSystemName"),pouObject.codeSystemName);
            role.getUnknownAttributes().put(new QName("displayName"),pouObject.displayName);

            XSAny roleAttributeValue = (XSAny)xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            roleAttributeValue.getUnknownXMLObjects().add(role);
            Attribute subjRole=(Attribute)this.tokenIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            subjRole.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");
            subjRole.getAttributeValues().add(roleAttributeValue);
            as.getAttributes().add(subjRole);
        }
        // All optional attributes are already in as at this point, so the statement is attached in
        // its final form.
        assertion.getAttributeStatements().add(as);
        
        Element assertionElement=null;
        //Create Signature
        DefaultSAMLSigner signer=new DefaultSAMLSigner(logger);
        KeyInfo ki=signer.generateKeyInfo(conf.getIssuer_certificate());
        // The KeyInfo carries the issuer certificate, and the signature pairs that certificate
        // with the issuer's private signing key, all taken from the server configuration.
        Signature signature=signer.generateSignature(ki, conf.getIssuer_certificate(), conf.getIssuer_signing_key());
        
        // The signature is attached before signAndConvert, which receives both the assertion and
        // the signature; any change to the assertion after this step is not covered by the
        // signature.
        assertion.setSignature(signature);
        try
        {
       	  assertionElement=signer.signAndConvert(assertion, signature);
        }
        catch(SignatureException se){
        	// The checked signing exception is wrapped, so callers handle a single exception type.
        	throw new GeneralSAMLException(se);
        }
        return assertionElement;
    }

    /**
     * Creates the AuthzDecision statement
     * @param tokenIssuer The token issuer providing the builders
     * @param policy The access consent policy
     * @param bppcid The BPPC instance access consent policy
     * @return The AuthzDecision statement with the consent evidence
     * @throws GeneralSAMLException
     */
	private AuthzDecisionStatement createAuthzDecisionStmt(XUASignedTokenIssuer tokenIssuer,String policy, String bppcid) throws GeneralSAMLException {
		
		// Each SAML object is created through a builder taken from the wrapped issuer's factory
		// bf.
		AuthzDecisionStatementBuilder adsb=(AuthzDecisionStatementBuilder)tokenIssuer.bf.getBuilder(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);
		AuthzDecisionStatement statement=adsb.buildObject();
		statement.setDecision(DecisionTypeEnumeration.PERMIT);
		// The decision names no resource; it only states PERMIT for the Execute action, backed by
		// the consent evidence.
		statement.setResource(null);
		
		ActionBuilder ab=(ActionBuilder)tokenIssuer.bf.getBuilder(Action.DEFAULT_ELEMENT_NAME);
		Action action=ab.buildObject();
		action.setAction("Execute");
		statement.getActions().add(action);
		
		EvidenceBuilder eb=(EvidenceBuilder)tokenIssuer.bf.getBuilder(Evidence.DEFAULT_ELEMENT_NAME);
		Evidence evidence=eb.buildObject();
		
		AssertionBuilder asb=(AssertionBuilder)tokenIssuer.bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		// The evidence assertion gets its own ID, issuer and validity window, but no subject,
		// authentication statement or signature of its own.
		Assertion ass=asb.buildObject();
		/**
		 * Create random ID
		 */
		UUID uuid=UUID.randomUUID();
		ass.setID("_"+uuid.toString());
		// The issue instant and the window start come from two separate DateTime calls, so they
		// can differ by a few milliseconds.
		ass.setIssueInstant(new DateTime());
		ass.setIssuer(tokenIssuer.createIssuer(conf.getIssue_uri(), null));
		
		//Set Date range
        DateTime dtNow=new DateTime();
        DateTime validity=dtNow.plusMinutes(conf.getAssertion_lifetime());
        
        // Passing null audiences leaves the nested assertion's validity window without the default
        // audience that the outer assertion carries.
        ass.setConditions(tokenIssuer.createCondition(dtNow, validity, null));
		
        AttributeStatementBuilder atsb=(AttributeStatementBuilder)tokenIssuer.bf.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
        AttributeStatement atb=atsb.buildObject();
        
        AttributeBuilder abb=(AttributeBuilder)tokenIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        
        XSURIBuilder xsub=(XSURIBuilder)tokenIssuer.bf.getBuilder(XSURI.TYPE_NAME);
        XSURI policyUri=(XSURI)xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
        policyUri.setValue(policy);
        
        XSURI bppcIdURI=(XSURI)xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
        bppcIdURI.setValue(bppcid);
        
        // The name format is urn:ihe:iti:xua:acp with the name AccessConsentPolicy; the BPPC
        // attribute below follows the same pattern with its own namespace.
        atb.getAttributes().add(tokenIssuer.createAttribute(abb, null, "urn:ihe:iti:xua:acp", "AccessConsentPolicy", new XSURI[]{policyUri}));
        atb.getAttributes().add(tokenIssuer.createAttribute(abb, null, "urn:ihe:iti:bppc:2007", "InstanceAccessConsentPolicy", new XSURI[]{bppcIdURI}));
        ass.getAttributeStatements().add(atb);
        // The finished nested assertion becomes the decision's only evidence.
        evidence.getAssertions().add(ass);
        statement.setEvidence(evidence);
		return statement;
	}


}
