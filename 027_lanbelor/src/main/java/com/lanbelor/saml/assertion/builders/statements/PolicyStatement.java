/*
 * Builds an OpenSAML XACML 2.0 policy statement from DOM policy documents. A caller sets the
 * builder factory and the policy list, then calls create() and reads the result through
 * getSAMLPolicyStatement(). Each document's root element is turned into an XML object and filed as
 * a policy or a policy set.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.saml.saml2.core.Statement;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeImplBuilder;
import org.w3c.dom.Document;

public class PolicyStatement implements SAMLStatement{

	public static final String ASSERTION_TYPE = "POLICY";
	
	protected volatile PolicyStatement policyStateFactory;
	
	private XMLObjectBuilderFactory builderFactory;
	
	private XACMLPolicyStatementType policyStmt;

	private List<Document> policiesList;
	
	public PolicyStatement(){
		
	}
	
	/**
	 * Lazily creates one extra PolicyStatement per instance, with the double check under a class
	 * lock. The returned object has no builder factory or policies set.
	 */
	public PolicyStatement getInstance(){
		if (policyStateFactory == null){
			synchronized (PolicyStatement.class) {
		        if (policyStateFactory == null){
		        	try{
		        		policyStateFactory = new PolicyStatement();
		        	}catch(Exception e){
		        		e.printStackTrace();
		        		throw new IllegalStateException("Unable to instantiate the PolicyStatement: "+e.getMessage(),e);
		        	}
		        }
			}
		}
		return policyStateFactory;
	}
	

	
	@Override
	public void create() throws GeneralSAMLException{
		// This runs before the null check, so setBuilderFactory must already have been called. The
		// statement is replaced on every call, so nothing carries over from an earlier create().
		this.policyStmt = this.createPolicyStatement();
		
		if(this.policiesList == null){
			throw new GeneralSAMLException("No policies passed to the statement");
		}
		
		int policySize = this.policiesList.size();
		
		for (int i = 0; i < policySize; i++){
			Document doc = this.policiesList.get(i);
			// Only the root element of each document is converted, so one document yields exactly
			// one policy or policy set.
			XMLObject obj = SAML2Utilities.fromElement(doc.getDocumentElement());
			System.out.println("Having policy :"+obj.getClass().getName());
			if (obj instanceof PolicyType){
				this.policyStmt.getPolicies().add((PolicyType)obj);
			}else if (obj instanceof PolicySetType){
				this.policyStmt.getPolicySets().add((PolicySetType)obj);
			}else{
				// Any root that is neither Policy nor PolicySet stops the loop. Entries added
				// before it remain in the statement.
				throw new GeneralSAMLException("The object "+obj.getClass().getName()+" is of unknown type");
			}
		}
	}

	public XACMLPolicyStatementType getSAMLPolicyStatement() {
		return this.policyStmt;
	}
	
	private XACMLPolicyStatementType createPolicyStatement(){
		// The builder registered for the XACML 2.0 statement type must be this implementation
		// class, or the cast fails.
		XACMLPolicyStatementTypeImplBuilder xpsb = (XACMLPolicyStatementTypeImplBuilder) this.builderFactory.getBuilder(XACMLPolicyStatementType.TYPE_NAME_XACML20);
		
		return (XACMLPolicyStatementType)xpsb.buildObject(Statement.DEFAULT_ELEMENT_NAME, XACMLPolicyStatementType.TYPE_NAME_XACML20);
	}

	public List<Document> getPoliciesList() {
		return policiesList;
	}

	public void setPoliciesList(List<Document> policiesList) {
		this.policiesList = policiesList;
	}

	public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

	

}
