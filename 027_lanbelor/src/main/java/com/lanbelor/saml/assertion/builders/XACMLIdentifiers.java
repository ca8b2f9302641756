package com.lanbelor.saml.assertion.builders;

import java.net.URI;

/**
 * Identifies a XACML policy or policy set by its id.
 */
public interface XACMLIdentifiers {

	URI getId();
}
