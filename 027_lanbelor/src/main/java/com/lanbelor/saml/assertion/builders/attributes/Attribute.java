package com.lanbelor.saml.assertion.builders.attributes;

/**
 * Represents one of the basic SAML Attribute types to be used It can be
 * <dl>
 * <dt>FixedAttribute</dt>
 * <dd>An attribute providing public SAML information about a subject
 * (for-example roles, groups etc)</dd>
 * <dt>DataSource Attribute</dt>
 * 
 * <dd>An attribute that contains no data in the message. The IdP retrieves data from DataSource</dd>
 * 
 * <dt>Context Attribute</dt>
 * <dd>An attribute providing information about the actual authentication method</dd>
 * </dl>
 * 
 */
public interface Attribute {

	/**
	 * Value kinds an attribute may carry; an enum nested in an interface is implicitly public and
	 * static.
	 */
	static enum DATA_TYPE {
		STRING, ANY, BASE64BINARY, INTEGER, QNAME, URI, DATETIME
	}

}
