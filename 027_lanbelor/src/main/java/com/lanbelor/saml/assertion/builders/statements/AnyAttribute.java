package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

import java.util.LinkedList;

/**
 * Defines the SAML Attribute with any type children. It is a wrapper for the *Attributes seeking attribute values of type AnyType.
 * 
 * 
 */
public class AnyAttribute implements GenericAttributeValue {
	/**
	 * These fields are set only in the constructor; the list is kept by reference, so the getter
	 * returns the caller's own list, and no argument is checked for null.
	 */
	private LinkedList<QNameString> attributes;
	private String value;
	private String namespace;
	private String qualifiedName;

	public AnyAttribute(final LinkedList<QNameString> _attributes, final String _value, final String _namespace, final String _qualifiedName) {
		this.attributes = _attributes;
		this.value = _value;
		this.namespace = _namespace;
		this.qualifiedName = _qualifiedName;
	}

	public final LinkedList<QNameString> getAttributesList() {
		return this.attributes;
	}

	public final String getValue() {
		return this.value;
	}

	public final String getNamespace() {
		return this.namespace;
	}

	public final String getQualifiedName() {
		return this.qualifiedName;
	}

}
