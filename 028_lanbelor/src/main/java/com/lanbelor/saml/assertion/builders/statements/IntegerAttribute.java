package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/**
 * This class represents an integer attribute value.
 */
public class IntegerAttribute implements GenericAttributeValue {

}
