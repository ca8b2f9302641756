/*
 * JUnit suite that runs the six listed issuer test classes together as one run.
 */
package com.lanbelor.saml.issuer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses( { TestIdentityAssertion.class, TestRoleMapping.class, TestTRCAssertion.class, TestXSPASignedTokenIssuer.class, TestXUASignedTokenIssuer.class, TestDelegateTokenIssuer.class })
public class AllTest {
}
