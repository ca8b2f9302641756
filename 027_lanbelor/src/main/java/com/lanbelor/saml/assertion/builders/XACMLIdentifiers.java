package com.lanbelor.saml.assertion.builders;

/**
 * Empty interface that declares no constants and no methods.
 */
public interface XACMLIdentifiers {
}
