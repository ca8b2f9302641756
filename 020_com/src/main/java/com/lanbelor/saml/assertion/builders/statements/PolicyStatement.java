package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.util.List;

import org.opensaml.saml2.core.Statement;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xacml.policy.PolicyType;
import org.opensaml.xacml.profile.saml.XACMLPolicyStatementType;
import org.opensaml.xacml.profile.saml.impl.XACMLPolicyStatementTypeImplBuilder;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Document;

/**
 * The Class PolicyStatement.
 */
public class PolicyStatement implements SAMLStatement {
	/** The Constant ASSERTION_TYPE. */
	public final static String ASSERTION_TYPE = "POLICY";

	/**
	 * Get the only one. protected volatile PolicyStatement instance
	 */
	protected static volatile PolicyStatement policyStateFactory;

	/** The builder factory. */
	private XMLObjectBuilderFactory builderFactory;

	/** The XACML policy statement. */
	private XACMLPolicyStatementType policyStmt;

	/** The policies list. */
	private List<Document> policiesList;

	/**
	 * Gets the single instance of PolicyStatement.
	 *
	 * @return single instance of PolicyStatement
	 */
	public PolicyStatement getInstance() {
		// The field is volatile so that a thread seeing it non-null also sees the fully built
		// object. The first call builds it with no factory and no policies; every later call
		// returns that same object.
		if (policyStateFactory == null) {
			synchronized (PolicyStatement.class) {
				if (policyStateFactory == null) {
					try {
						policyStateFactory = new PolicyStatement();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException(
								"Unable to instantiate the PolicyStatement: "
										+ e.getMessage(), e);
					} // end try
				}
			}
		}
		return policyStateFactory;
	}

	/**
	 * Creates the policy statement and adds every policy or policy set of
	 * the policies list to it.
	 *
	 * @throws GeneralSAMLException
	 *             the general SAML exception
	 */
	public void create() throws GeneralSAMLException {
		// The statement is built before the null check, so a null list still replaces policyStmt
		// with an empty statement before throwing.
		policyStmt = createPolicyStatement();
		if (policiesList == null) {
			throw new GeneralSAMLException("No policies passed to the statement");
		}
		// An empty list is accepted and yields an empty statement.
		final int policySize = policiesList.size();
		for (int index = 0; index < policySize; index++) {
			Document doc = policiesList.get(index);
			// Each document's root element is turned into an XMLObject. Policies and policy sets
			// go to separate lists, and any other type throws. Entries added before the throw stay
			// in the statement.
			XMLObject obj = SAML2Utilities.fromElement(doc.getDocumentElement());
			System.out.println("Having policy :" + obj.getClass().getName());
			if (obj instanceof PolicyType) {
				policyStmt.getPolicies().add((PolicyType) obj);
			} else if (obj instanceof PolicySetType) {
				policyStmt.getPolicySets().add((PolicySetType) obj);
			} else {
				throw new GeneralSAMLException("The object "
						+ obj.getClass().getName()
						+ " is of unknown type");
			}
		} // end for
	}

	/**
	 * Gets the sAML policy statement.
	 *
	 * @return the sAML policy statement
	 */
	public XACMLPolicyStatementType getSAMLPolicyStatement() {
		return policyStmt;
	}

	/**
	 * Creates the policy statement.
	 *
	 * @return the XACML policy statement type
	 */
	private XACMLPolicyStatementType createPolicyStatement() {
		// The builder is looked up by the XACML 2.0 statement type name, and the object is
		// built as a SAML Statement element carrying that type.
		XACMLPolicyStatementTypeImplBuilder policyStatementBuilder = (XACMLPolicyStatementTypeImplBuilder) builderFactory
				.getBuilder(XACMLPolicyStatementType.TYPE_NAME_XACML20);
		XACMLPolicyStatementType policyStatement = (XACMLPolicyStatementType) policyStatementBuilder
				.buildObject(Statement.DEFAULT_ELEMENT_NAME, XACMLPolicyStatementType.TYPE_NAME_XACML20);
		return policyStatement;
	}

	/**
	 * Gets the policies.
	 *
	 * @return the policies
	 */
	public List<Document> getPoliciesList() {
		return policiesList;
	}

	/**
	 * Sets the policies.
	 *
	 * @param policiesList
	 *            the new policies
	 */
	public void setPoliciesList(List<Document> policiesList) {
		this.policiesList = policiesList;
	}

	/**
	 * Sets the builder factory.
	 *
	 * @param openSAMLBuilderFactory
	 *            the new builder factory
	 */
	public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

}
