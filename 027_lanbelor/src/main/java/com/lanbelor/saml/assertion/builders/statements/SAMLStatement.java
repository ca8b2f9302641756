package com.lanbelor.saml.assertion.builders.statements;

/**
 * SAML statement which needs to be built and provided to an {@code Assertion} builder
 */
public interface SAMLStatement {

}
