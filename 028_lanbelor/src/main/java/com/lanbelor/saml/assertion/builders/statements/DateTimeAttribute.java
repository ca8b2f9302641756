package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

/*
 * This class represents a date and timestamp attribute value.
 */
public class DateTimeAttribute implements GenericAttributeValue {

}
