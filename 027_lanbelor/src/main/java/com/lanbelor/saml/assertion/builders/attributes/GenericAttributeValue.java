package com.lanbelor.saml.assertion.builders.attributes;

/**
 * Marker for attribute values of any type
 * 
 * 
 */
public interface GenericAttributeValue {

}
