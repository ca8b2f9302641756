/*
 * Holds a string as an attribute value, set once at construction; the constructor stores it as
 * passed, without checking or decoding it.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

public class XSBase64BinaryAttribute implements GenericAttributeValue {
    private final String value;

    public XSBase64BinaryAttribute(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
