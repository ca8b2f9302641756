/*
 * Empty Attribute implementation that adds no fields or methods.
 */
package com.lanbelor.saml.assertion.builders.attributes;

public class ContextAttribute implements Attribute {

}
