/*
 * Builds a Sun XACML PDP for one issuer. create reads every tianiAuthorization entry below the
 * connection's base DN that carries a policy, keeps those whose DN lies under the issuer's
 * authorization roles unit, and parses each into a Policy. It wraps them in one permit-overrides
 * policy set, which a finder module returns for every request; the only attribute module supplies
 * the current environment. create has to run before evaluate, and calling it again replaces the
 * PDP.
 */
package com.lanbelor.authorization.xacml;

import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.Target;
import com.sun.xacml.combine.PermitOverridesPolicyAlg;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;
import com.sun.xacml.finder.impl.CurrentEnvModule;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Sun XACML decision point over the policies of the roles of one module (the issuer) that the
 * directory holds below the base DN of the connection. A request is permitted if one of these
 * policies permits it (permit-overrides); otherwise it is denied.
 */
public class PolicyDecisionPoint {

	private final LdapConnection connection;
	/**
	 * Stays null until create gets to its end; a create that throws leaves any earlier PDP in
	 * place.
	 */
	private PDP pdp = null;

	public PolicyDecisionPoint() {
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public PolicyDecisionPoint(LdapConnection connection) {
		this.connection = connection;
	}

	/**
	 * Loads the policies of the module.
	 */
	public void create(String issuer) throws NamingException, IOException, ParsingException {
		List<Policy> policies = new ArrayList<Policy>();
		LdapActionHandler handler = new LdapActionHandler(connection);
		// One LDAP context per create, closed in the finally block even when a policy fails to
		// parse.
		LdapContext dctx = handler.openConnection();
		try {
			Hashtable<String, Attributes> entries = handler.getLdapEntries(dctx, connection.getActualBaseDN(),
					"(&(objectClass=tianiAuthorization)(" + PolicyManager.POLICY_ATTRIBUTE + "=*))",
					SearchControls.SUBTREE_SCOPE, new String[] {PolicyManager.POLICY_ATTRIBUTE});
			for (String dn : entries.keySet()) {
				// Filters on the DN text, ignoring case. Issuer "PWP" keeps e.g.
				// "cn=nurse,ou=pwp,ou=Authorization Roles,o=x" but not a role under "ou=pwp2".
				if (!dn.toLowerCase().contains(",ou=" + issuer.toLowerCase() + ",ou=authorization roles,")) {
					continue;
				}
				Attribute policy = entries.get(dn).get(PolicyManager.POLICY_ATTRIBUTE);
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					policies.add(Policy.getInstance(factory.newDocumentBuilder()
							.parse(new InputSource(new StringReader((String) policy.get()))).getDocumentElement()));
				} catch (ParsingException e) {
					// Rethrown as is, so the catch below does not wrap it a second time.
					throw e;
				} catch (Exception e) {
					// Parser, XML and cast errors become a ParsingException naming the entry; one
					// unreadable policy aborts the whole load.
					throw new ParsingException("Policy of " + dn + " not readable: " + e);
				}
			}
		} finally {
			dctx.close();
		}

		// The issuer has to be a valid URI string, or URI.create throws IllegalArgumentException.
		// The empty target lets the set apply to any request.
		final PolicySet set = new PolicySet(URI.create(issuer), new PermitOverridesPolicyAlg(),
				new Target(null, null, null), policies);
		PolicyFinder policyFinder = new PolicyFinder();
		policyFinder.setModules(Collections.singleton(new PolicyFinderModule() {
			public void init(PolicyFinder finder) {
			}

			public boolean isRequestSupported() {
				return true;
			}

			public PolicyFinderResult findPolicy(EvaluationCtx context) {
				// Always the same set, so each request is judged against all the issuer's loaded
				// policies.
				return new PolicyFinderResult(set);
			}
		}));
		AttributeFinder attributeFinder = new AttributeFinder();
		attributeFinder.setModules(Collections.singletonList(new CurrentEnvModule()));
		pdp = new PDP(new PDPConfig(attributeFinder, policyFinder, null));
	}

	/**
	 * @return whether the policies permit the request
	 */
	public boolean evaluate(RequestCtx request) {
		// Only the first result is read. Deny, NotApplicable and Indeterminate all give false.
		Result result = (Result) pdp.evaluate(request).getResults().iterator().next();
		return result.getDecision() == Result.DECISION_PERMIT;
	}
}
