package com.lanbelor.saml.assertion.builders.statements;

/**
 * Policy statement; not implemented yet.
 */
public class PolicyStatement implements SAMLStatement {

}
