package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/**
 * Attribute Value of type Base64-binary
 * 
 * TODO for the time being is undefined
 *
 */
public class XSBase64BinaryAttribute implements GenericAttributeValue {

}
