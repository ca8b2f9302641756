/*
 * Builds, signs, validates and prints one sample SAML 2.0 assertion for an XUA++ profile, as a
 * JUnit test. testAssertion drives the whole flow: it bootstraps OpenSAML, creates the
 * XUASignedTokenIssuer stored in the field i, and then calls the private helpers, which all take
 * their builders from i.bf. That ordering is required, because i stays null until testAssertion
 * assigns it, so buildAuthzStmt, createRequest, createResponse and the policy builders only work
 * after it has run. Optional parts of the assertion are switched on by flags read from the two
 * configuration singletons. The finished assertion is signed, checked against the schema and the
 * SAML spec, then written to standard output.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.PoUObject;
import com.lanbelor.saml.utils.RoleObject;
import com.lanbelor.saml.utils.SNOMED_POU_Parser;
import com.lanbelor.saml.utils.SNOMED_ROLES_Parser;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.Evidence;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.impl.ActionBuilder;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AuthzDecisionStatementBuilder;
import org.opensaml.saml2.core.impl.EvidenceBuilder;
import org.opensaml.xacml.ctx.ActionType;
import org.opensaml.xacml.ctx.AttributeType;
import org.opensaml.xacml.ctx.AttributeValueType;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.EnvironmentType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;
import org.opensaml.xacml.ctx.StatusCodeType;
import org.opensaml.xacml.ctx.StatusType;
import org.opensaml.xacml.ctx.SubjectType;
import org.opensaml.xacml.ctx.impl.ActionTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.AttributeValueTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.DecisionTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.EnvironmentTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.RequestTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.ResourceTypeImpl;
import org.opensaml.xacml.ctx.impl.ResourceTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.ResponseTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.ResultTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.StatusCodeTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.StatusTypeImplBuilder;
import org.opensaml.xacml.ctx.impl.SubjectTypeImplBuilder;
import org.opensaml.xacml.policy.ObligationsType;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.policy.impl.ObligationsTypeImplBuilder;
import org.opensaml.xacml.profile.saml.ReferencedPoliciesType;
import org.opensaml.xacml.profile.saml.XACMLAuthzDecisionStatementType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.ReferencedPoliciesTypeImplBuilder;
import org.opensaml.xacml.profile.saml.impl.XACMLAuthzDecisionStatementTypeImplBuilder;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeImplBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends TestTools, which supplies the getInputStream used to load the XACML policy test data.
 */
public class XUAPPTestForProfile extends TestTools{

    /**
     * Server configuration singleton, fetched once per test instance; it supplies the issuer URI,
     * lifetime, audience, home community id and the signing certificate and key.
     */
    ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
    /**
     * XUA++ configuration singleton; its flags choose which optional attributes and statements go
     * into the assertion, and it holds the role and purpose-of-use mapping elements.
     */
    XUAPLUSPLUSConf conf1 = XUAPLUSPLUSConf.getInstance();
    /**
     * Shared issuer whose builder factory bf every helper method uses; it is null until
     * testAssertion assigns it.
     */
    XUASignedTokenIssuer i = null;
    
    @Test
    public void testAssertion() throws Exception{
        XmlReader xmlReader = new XmlReader();
        // The policy file is parsed into a plain DOM document here; it becomes an OpenSAML object
        // only later, in buildPolicyStmtByRef.
        Document policy = xmlReader.read(getInputStream("testData/polpermit.xml"));
        
        // Registers the OpenSAML builders and marshallers; it must run before the issuer is
        // created and before any getBuilder lookup, otherwise those lookups yield null.
        DefaultBootstrap.bootstrap();
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("Sample"),"Sample","SAMPLE");
        i = new XUASignedTokenIssuer(log);
        
        //build main object
        Assertion assertion = i.createAssertion();
        UUID uuid = UUID.randomUUID();
        // The UUID gets a leading underscore because an XML ID must not start with a digit, and a
        // random UUID string often does.
        assertion.setID("_" + uuid.toString());
        assertion.setIssuer(i.createIssuer(conf.getIssue_uri(),null));
        assertion.setSubject(i.createSubject("doctorx",null));
        DateTime dtNow = new DateTime();
        assertion.setIssueInstant(dtNow);
        // Validity window is counted in minutes from the same instant used for IssueInstant; for
        // example, a lifetime of 5 with dtNow at 10:00 gives NotOnOrAfter 10:05.
        DateTime validityDate = dtNow.plusMinutes(conf.getAssertion_lifetime());
        // The configured default audience becomes the single audience restriction of the
        // assertion.
        assertion.setConditions(i.createCondition(dtNow, validityDate, new String[]{conf.getDef_audience()}));
        assertion.getAuthnStatements().add(i.createAuthnStatement(dtNow));
        
        //building attributes
        AttributeStatement as = i.createXspa("Mr. Doctor X", "medical doctor","The Organization",
                "urn:oid:1.2.3.4","TREATMENT");
        // Builders are fetched once and reused for every attribute built below.
        AttributeBuilder ab = (AttributeBuilder) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        XSURIBuilder xsub = (XSURIBuilder) i.bf.getBuilder(XSURI.TYPE_NAME);
        XSAnyBuilder xsab = (XSAnyBuilder) i.bf.getBuilder(XSAny.TYPE_NAME);
        
        // The home community id attribute is added only when one is configured; its value is typed
        // as xs:anyURI through the XSURI builder.
        if(conf.getHomeCommunityID()!=null){
            //adding home community id attribute
            XSURI hcidXS = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,XSURI.TYPE_NAME);
            hcidXS.setValue(conf.getHomeCommunityID());
            Attribute hcidAtt = i.createAttribute(ab, "XCA Home Community ID", 
                        "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:ihe:iti:xca:2010:homeCommunityId",
                         new XSURI[]{hcidXS});
            as.getAttributes().add(hcidAtt);
        }
        
        //generating SNOMED roles
        SNOMED_ROLES_Parser p = new SNOMED_ROLES_Parser(conf1.getRoleElement());
        // The role is fixed to the mapping entry named "administrator" in the configured role
        // mapping element.
        RoleObject roleObject = p.getObjectForRole("administrator");
        //hl7 namespace
        XSAny role = xsab.buildObject("urn:hl7-org:v3", "Role", null);
        // The four code fields go in as unqualified XML attributes, because the QNames have no
        // namespace.
        role.getUnknownAttributes().put(new QName("code"), roleObject.code);
        role.getUnknownAttributes().put(new QName("codeSystem"), roleObject.codeSystem);
        role.getUnknownAttributes().put(new QName("codeSystemName"), roleObject.codeSystemName);
        role.getUnknownAttributes().put(new QName("displayName"), roleObject.displayName);
        //creating Attribute Value
        XSAny roleAttributeValue = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
        roleAttributeValue.getUnknownXMLObjects().add(role);
        //creating role attribute
        Attribute subjRole = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).
                            buildObject(Attribute.DEFAULT_ELEMENT_NAME);
        subjRole.setName("urn:oasis:names:tc:xacml:2.0:subject:role");
        subjRole.getAttributeValues().add(roleAttributeValue);
        as.getAttributes().add(subjRole);        
        
        //adding AuthzDecisionStatement
        if(conf1.isAuthzconsent()){
            assertion.getAuthzDecisionStatements().add(
                        createAuthzDecisionStmt(i, "ur:oid:1.2.3.4","uuid:1.2.34.51234"));
        }
        
        //optional patient id attribute
        if(conf1.isPatid()){
            as.getAttributes().add(i.createAttribute(
                    ab, null, "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", 
                    "urn:oasis:names:tc:xacml:1.0:resource:resource-id", 
                        new String[]{"sample^^^"}));
        }
        
        //purpose of use if required
        if(conf1.isXuapou()){
            // The purpose of use is resolved by the name held in the configuration against the
            // configured purpose-of-use mapping element.
            SNOMED_POU_Parser p1 = new SNOMED_POU_Parser(conf1.getPurposeOfUseElement());
            PoUObject pouObject = p1.getObjectForPoU(conf1.getPurposeOfUseString());
            // A name that is missing from the mapping stops assertion building with
            // GeneralSAMLException instead of emitting an empty PurposeOfUse element.
            if (pouObject == null) {
                throw new GeneralSAMLException("XUA++: Unable to find purpose of use named: " + conf1.getPurposeOfUseString() + " in purpose of use mapping file");
            }
            //hl7 namespace
            XSAny role1 = xsab.buildObject("urn:hl7-org:v3", "PurposeOfUse", null);
            role1.getUnknownAttributes().put(new QName("code"), pouObject.code);
            role1.getUnknownAttributes().put(new QName("codeSystem"), pouObject.codeSystem);
            role1.getUnknownAttributes().put(new QName("codeSystemName"), pouObject.codeSystemName);
            role1.getUnknownAttributes().put(new QName("displayName"), pouObject.displayName);
            //creating Attribute Value
            XSAny roleAttributeValue1 = (XSAny) xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            roleAttributeValue1.getUnknownXMLObjects().add(role1);
            //creating role attribute
            Attribute subjRole1 = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).
                                    buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            subjRole1.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");
            subjRole1.getAttributeValues().add(roleAttributeValue1);
            as.getAttributes().add(subjRole1);
        }
        
        // The attribute statement is attached only after every optional attribute has been added
        // to it, and before signing, because anything added after signing would not be covered by
        // the signature.
        assertion.getAttributeStatements().add(as);
        
        //policies
        assertion.getStatements().add(buildAuthzStmt());
        // The root element of the parsed policy file is passed as the only element of the array.
        assertion.getStatements().add(buildPolicyStmtByRef(new Element[]{policy.getDocumentElement()}));

        //this will contain the assertion after signature
        Element assertionElement = null;
        //signing assertion
        DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
        // KeyInfo and Signature both come from the configured issuer certificate; the signature
        // also gets the configured private signing key.
        KeyInfo ki = signer.generateKeyInfo(conf.getIssuer_certificate());
        Signature signature = signer.generateSignature(ki, conf.getIssuer_certificate(), 
                                                conf.getIssuer_signing_key());
        // The signature object has to be attached to the assertion before signAndConvert, which
        // marshals the assertion and computes the signature over it.
        assertion.setSignature(signature);
        
        try {
            // The returned DOM element is the signed form of the assertion and is what gets
            // printed at the end.
            assertionElement = signer.signAndConvert(assertion, signature);
        } catch (SignatureException ex) {
            // Signature failures are rethrown wrapped in the project's GeneralSAMLException.
            throw new GeneralSAMLException(ex);
        }
        
        //validation against schema
        SAML2Utils.validateSchema(assertion);
        //validation against SAML 2.0 spec
        SAML2Utils.validateSpec(assertion);
        
        //printing to standard output
        XmlSerializer serializer = new XmlSerializer();
        // Output goes to standard output; the test makes no assertions on the printed XML.
        serializer.serialize(assertionElement, System.out);
    }
    
    
    /**
     * Wraps each given XACML 2.0 Policy or PolicySet element, converted to its OpenSAML object,
     * inline in one XACML policy statement; an empty array gives a statement with no policies.
     */
    private XACMLPolicyStatementType buildPolicyStmt(Element[] policySet) throws Exception{
        XACMLPolicyStatementTypeImplBuilder policyStmtBuilder = 
                (XACMLPolicyStatementTypeImplBuilder) i.bf.
                                            getBuilder(XACMLPolicyStatementType.TYPE_NAME_XACML20);
        // A null builder means no builder is registered for the XACML 2.0 policy statement type,
        // which is the case when bootstrap has not been run.
        if (policyStmtBuilder == null) {
            throw new Exception("OpenSAML may not be bootstrapped");
        }
        // Built as a generic Statement element whose xsi:type is the XACML 2.0 policy statement
        // type.
        XACMLPolicyStatementType policyStmt = (XACMLPolicyStatementType) 
                                                policyStmtBuilder.buildObject(Statement.DEFAULT_ELEMENT_NAME, 
                                                    XACMLPolicyStatementType.TYPE_NAME_XACML20);

        try {
            // The loop index i hides the issuer field inside this loop; the issuer is used only
            // before the loop.
            for (int i=0; i<policySet.length; i++) {
                Element t = policySet[i];

                boolean found = false;
                // Both local name and the XACML 2.0 policy namespace must match; an element with
                // the right name in another namespace falls through to the invalid-element error.
                if (t.getLocalName().equals("Policy") &&
                        t.getNamespaceURI().equals("urn:oasis:names:tc:xacml:2.0:policy:schema:os")) {
                    // fromElement is cast to the type implied by the element name, and a
                    // ClassCastException here is caught below and reported as an unreadable
                    // policy.
                    PolicyType policy = (PolicyType) SAML2Utils.fromElement(t);
                    policyStmt.getPolicies().add(policy);
                    found = true;
                }

                if (t.getLocalName().equals("PolicySet") &&
                        t.getNamespaceURI().equals("urn:oasis:names:tc:xacml:2.0:policy:schema:os")) {
                    PolicySetType policyset = (PolicySetType) SAML2Utils.fromElement(t);
                    policyStmt.getPolicySets().add(policyset);
                    found = true;
                }

                //todo: add obligations

                if (!found) {
                    throw new Exception("Invalid element was passed");
                }
            } // for
        }catch (ClassCastException e){
            throw new Exception("Unable to understand the policy passed: " + e.getMessage(), e);
        }
        return policyStmt;
    }//buildPolicyStmt()    
    
    
    //building policy stmt by reference
    private XACMLPolicyStatementType buildPolicyStmtByRef(Element[] policySet) throws Exception{
        XACMLPolicyStatementTypeImplBuilder policyStmtBuilder = 
                (XACMLPolicyStatementTypeImplBuilder) i.bf.
                                            getBuilder(XACMLPolicyStatementType.TYPE_NAME_XACML20);
        // A null builder means no builder is registered for this type, which is the case when
        // bootstrap has not been run.
        if (policyStmtBuilder == null) {
            throw new Exception("OpenSAML may not be bootstrapped");
        }
        XACMLPolicyStatementType policyStmt = (XACMLPolicyStatementType) 
                                                policyStmtBuilder.buildObject(Statement.DEFAULT_ELEMENT_NAME, 
                                                    XACMLPolicyStatementType.TYPE_NAME_XACML20);

        try {
            // The loop index i hides the issuer field, so the builder factory is reached through
            // this.i inside the loop.
            for (int i=0; i<policySet.length; i++) {
                Element t = policySet[i];

                boolean found = false;
                if (t.getLocalName().equals("Policy") &&
                        t.getNamespaceURI().equals("urn:oasis:names:tc:xacml:2.0:policy:schema:os")) {
                    PolicyType policy = (PolicyType) SAML2Utils.fromElement(t);
                    policy.getPolicyId();
                    // A fresh ReferencedPolicies container is built for each matching element and
                    // then set on the statement, so with several elements the statement ends up
                    // holding only the container from the last match.
                    ReferencedPoliciesTypeImplBuilder rptib = (ReferencedPoliciesTypeImplBuilder)this.i.bf.getBuilder(ReferencedPoliciesType.TYPE_NAME_XACML20);
                    ReferencedPoliciesType rpt = (ReferencedPoliciesType) rptib.buildObject(ReferencedPoliciesType.DEFAULT_ELEMENT_NAME_XACML20);
                    rpt.getPolicies().add(policy);
                    policyStmt.setReferencedPolicies(rpt);
                    found = true;
                }

                // Same namespace rule as for Policy; a PolicySet goes into the container's
                // policy-set list.
                if (t.getLocalName().equals("PolicySet") &&
                        t.getNamespaceURI().equals("urn:oasis:names:tc:xacml:2.0:policy:schema:os")) {
                    PolicySetType policyset = (PolicySetType) SAML2Utils.fromElement(t);
                    ReferencedPoliciesTypeImplBuilder rptib = (ReferencedPoliciesTypeImplBuilder)this.i.bf.getBuilder(ReferencedPoliciesType.TYPE_NAME_XACML20);
                    ReferencedPoliciesType rpt = (ReferencedPoliciesType) rptib.buildObject(ReferencedPoliciesType.DEFAULT_ELEMENT_NAME_XACML20);
                    rpt.getPolicySets().add(policyset);
                    policyStmt.setReferencedPolicies(rpt);
                    found = true;
                }

                //todo: add obligations

                if (!found) {
                    throw new Exception("Invalid element was passed");
                }
            } // for
        }catch (ClassCastException e){
            throw new Exception("Unable to understand the policy passed: " + e.getMessage(), e);
        }
        return policyStmt;
    }
    
    /**
     * Builds a Permit authorization decision whose Evidence holds a nested unsigned assertion
     * naming the access consent policy and its instance id as URI attributes; the parameter i
     * hides the issuer field, but both come from the same test.
     */
    private AuthzDecisionStatement createAuthzDecisionStmt(XUASignedTokenIssuer i,String policy,String bppcid)
                                            throws GeneralSAMLException{
        AuthzDecisionStatementBuilder adsb = (AuthzDecisionStatementBuilder) i.bf.getBuilder(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);
        AuthzDecisionStatement authzStmt = adsb.buildObject();
            authzStmt.setDecision(DecisionTypeEnumeration.PERMIT);
            // The resource is explicitly null, so the statement names no resource.
            authzStmt.setResource(null);
            //<Action>
            ActionBuilder ab = (ActionBuilder) i.bf.getBuilder(org.opensaml.saml2.core.Action.DEFAULT_ELEMENT_NAME);
            org.opensaml.saml2.core.Action action = ab.buildObject();
            // The single action is the fixed value "Execute".
            action.setAction("Execute");
            authzStmt.getActions().add(action);

            //<Evidence>
            EvidenceBuilder eb = (EvidenceBuilder) i.bf.getBuilder(Evidence.DEFAULT_ELEMENT_NAME);
            Evidence evidence = eb.buildObject();
            //<Assertion>
            AssertionBuilder asb = (AssertionBuilder) i.bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
            Assertion ass = asb.buildObject();
            UUID uuid = UUID.randomUUID();
            // The nested assertion gets its own underscore-prefixed random ID, independent of the
            // outer assertion's ID.
            ass.setID("_" + uuid.toString());
            ass.setIssueInstant(new DateTime());
            ass.setIssuer(i.createIssuer(conf.getIssue_uri(),null));
            DateTime dtNow = new DateTime();
            DateTime validity = dtNow.plusMinutes(conf.getAssertion_lifetime());
            // Passing null for the audiences gives the nested assertion a validity window with no
            // audience restriction, using the same lifetime as the outer assertion.
            ass.setConditions(i.createCondition(dtNow, validity, null));

            //<AttributeStatement>
            AttributeStatementBuilder atsb = (AttributeStatementBuilder) i.bf.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
            AttributeStatement atb = atsb.buildObject();

            //<Attributes>
            AttributeBuilder abb = (AttributeBuilder)i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
            XSURIBuilder xsub = (XSURIBuilder) i.bf.getBuilder(XSURI.TYPE_NAME);
            // Each value is a separate xs:anyURI AttributeValue, one per attribute.
            XSURI policyUri = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
            policyUri.setValue(policy);
            XSURI bppcIdURI = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
            bppcIdURI.setValue(bppcid);


            // The consent policy value is stored under the name "AccessConsentPolicy" with the XUA
            // access consent policy URN as its name format.
            atb.getAttributes().add(i.createAttribute(
                    abb, null, "urn:ihe:iti:xua:acp", "AccessConsentPolicy",
                        new XSURI[]{policyUri}));

            // The instance id is stored under the name "InstanceAccessConsentPolicy" with the BPPC
            // URN as its name format.
            atb.getAttributes().add(i.createAttribute(
                    abb, null, "urn:ihe:iti:bppc:2007", "InstanceAccessConsentPolicy",
                        new XSURI[]{bppcIdURI}));

            //</End AttributeStatement>
            ass.getAttributeStatements().add(atb);
            //</End Assertion>
            evidence.getAssertions().add(ass);
            //</End Evidence>
            authzStmt.setEvidence(evidence);
            //</End AuthZDecisionStatement>
            return authzStmt;
    }
    
    /**
     * Builds a sample XACML 2.0 authorization decision statement holding a Permit response and the
     * matching request built by the two methods below.
     */
    public XACMLAuthzDecisionStatementType buildAuthzStmt(){
        // The statement builder comes from the global OpenSAML configuration, while the request
        // and response builders come from the issuer's factory; both need bootstrap to have run.
        XMLObjectBuilderFactory fac = Configuration.getBuilderFactory();
        //creating response
        ResponseType response = createResponse();
        //creating request
        RequestType request = createRequest();

        // As with the policy statement, a generic Statement element is given the XACML 2.0
        // decision statement type through xsi:type.
        XACMLAuthzDecisionStatementTypeImplBuilder xacmlStmtBuilder = 
                (XACMLAuthzDecisionStatementTypeImplBuilder) fac.
                                            getBuilder(XACMLAuthzDecisionStatementType.TYPE_NAME_XACML20);
        //building xacmlSatementType
        XACMLAuthzDecisionStatementType xacmlStmt = (XACMLAuthzDecisionStatementType) 
                                                xacmlStmtBuilder.buildObject(Statement.DEFAULT_ELEMENT_NAME, 
                                                    XACMLAuthzDecisionStatementType.TYPE_NAME_XACML20);
        //setting response
        xacmlStmt.setResponse(response);
        //setting request
        xacmlStmt.setRequest(request);

        return xacmlStmt;
    }
    
    /**
     * Assembles a fixed XACML request: one subject attribute, one action attribute, an empty
     * environment and one resource attribute, all typed as XML Schema strings.
     */
    public RequestType createRequest(){
        //requestType
        RequestTypeImplBuilder rtib = (RequestTypeImplBuilder) i.bf.
                getBuilder(RequestType.DEFAULT_ELEMENT_NAME);
        RequestType rt = rtib.buildObject();

            //subjectType
            SubjectTypeImplBuilder stib = (SubjectTypeImplBuilder) i.bf.
                    getBuilder(SubjectType.DEFAULT_ELEMENT_NAME);
            SubjectType st = stib.buildObject();
            // The subject value is a sample string stored under the XSPA subject attribute id.
            st.getAttributes().add(createAttribute("SampleSubject", 
                    XSPAConstants.SUBJECT, "http://www.w3.org/2001/XMLSchema#string"));
        rt.getSubjects().add(st);

            //actionType
            ActionTypeImplBuilder atib = (ActionTypeImplBuilder) i.bf.
                    getBuilder(ActionType.DEFAULT_ELEMENT_NAME);
            ActionType at = atib.buildObject();
            // The action attribute id is the bare string "attr-id" rather than an XACML URN.
            at.getAttributes().add(createAttribute("Read", "attr-id", 
                    "http://www.w3.org/2001/XMLSchema#string"));
        rt.setAction(at);


            //environmentType
            EnvironmentTypeImplBuilder etib = (EnvironmentTypeImplBuilder) i.bf.
                    getBuilder(EnvironmentType.DEFAULT_ELEMENT_NAME);
            // The environment is added with no attributes.
            EnvironmentType env = etib.buildObject();
        rt.setEnvironment(env);

            //resourceType
            ResourceTypeImplBuilder retib = (ResourceTypeImplBuilder) i.bf.
                    getBuilder(ResourceTypeImpl.DEFAULT_ELEMENT_NAME);
            ResourceType res =  retib.buildObject();
            // The resource is identified by the XACML resource-id attribute with a sample string
            // value.
            res.getAttributes().add(createAttribute("resourceValue", 
                    "urn:oasis:names:tc:xacml:1.0:resource:resource-id", 
                    "http://www.w3.org/2001/XMLSchema#string"));
        rt.getResources().add(res);
        
        return rt;
    }
    
    
    /**
     * Builds a response with one result: a Permit decision for a fixed resource id, an empty
     * obligations element and status ok.
     */
    public ResponseType createResponse(){
        ResponseTypeImplBuilder rtib = (ResponseTypeImplBuilder) i.bf.getBuilder(ResponseType.DEFAULT_ELEMENT_NAME);
        ResponseType rt = rtib.buildObject();
        ResultTypeImplBuilder rtyib = (ResultTypeImplBuilder) i.bf.getBuilder(ResultType.DEFAULT_ELEMENT_NAME);
        ResultType rty = rtyib.buildObject();
        //decisionType
        DecisionTypeImplBuilder dtib = (DecisionTypeImplBuilder) i.bf.getBuilder(DecisionType.DEFAULT_ELEMENT_NAME);
        DecisionType dt = dtib.buildObject();
        // The decision is set to Permit, matching the Permit used in the SAML authorization
        // decision statement.
        dt.setDecision(DecisionType.DECISION.Permit);
        rty.setDecision(dt);
            
            rty.setResourceId("urn:oid:1.2.3.4.5");
            //obligationsType
            ObligationsTypeImplBuilder otib = (ObligationsTypeImplBuilder) i.bf.getBuilder(ObligationsType.DEFAULT_ELEMENT_QNAME);
            // Obligations are built empty and attached as is.
            ObligationsType ot = otib.buildObject();

            //statusType
            StatusTypeImplBuilder stib = (StatusTypeImplBuilder) i.bf.getBuilder(StatusType.DEFAULT_ELEMENT_NAME);
            StatusType st = stib.buildObject();
            StatusCodeTypeImplBuilder scib = (StatusCodeTypeImplBuilder) i.bf.getBuilder(StatusCodeType.DEFAULT_ELEMENT_NAME);
            StatusCodeType sc = scib.buildObject();
            // The status code is XACML's ok status, so the sample response reports a successful
            // evaluation.
            sc.setValue("urn:oasis:names:tc:xacml:1.0:status:ok");
            st.setStatusCode(sc);
        rty.setObligations(ot);
        rty.setStatus(st);
        
        rt.setResult(rty);
        
        return rt;
    }
    
    /**
     * Builds a XACML context Attribute that carries exactly one value with the given attribute id
     * and data type.
     */
    private AttributeType createAttribute(
                                String value,
                                String attribute_id,
                                String datatype){
        AttributeTypeImplBuilder attributeTypeImplBuilder = 
                (AttributeTypeImplBuilder) i.bf.getBuilder(AttributeType.DEFAULT_ELEMENT_NAME);
        AttributeType att = attributeTypeImplBuilder.buildObject();

        att.setAttributeID(attribute_id);
        att.setDataType(datatype);
        AttributeValueTypeImplBuilder avtib = 
                (AttributeValueTypeImplBuilder) i.bf.getBuilder(AttributeValueType.DEFAULT_ELEMENT_NAME);
        AttributeValueType valueType = avtib.buildObject();
        // The value is set as plain text, whatever the data type string says.
        valueType.setValue(value);
        att.getAttributeValues().add(valueType);

        return att;
    }
}
