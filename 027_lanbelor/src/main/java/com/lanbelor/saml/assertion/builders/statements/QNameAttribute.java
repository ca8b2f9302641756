/*
 * Wraps one QName as an attribute value. It is fixed at construction and read back unchanged, and
 * a null QName is stored as given.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

import javax.xml.namespace.QName;

public class QNameAttribute implements GenericAttributeValue {
    private final QName value;

    public QNameAttribute(final QName value) {
        this.value = value;
    }

    public QName getValue() {
        return this.value;
    }

}
