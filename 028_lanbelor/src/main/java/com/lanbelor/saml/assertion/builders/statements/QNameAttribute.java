package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/**
 * Attribute Value of type QName
 * 
 * TODO for the time being is undefined
 *
 */
public class QNameAttribute implements GenericAttributeValue {

}
