package com.lanbelor.saml.assertion.builders.attributes;

/**
 * This encapsulates an attribute, its name-format and value
 * 
 * 
 */
public class FixedAttribute implements Attribute {

	/**
	 * None of these fields is reassigned after construction; no argument is checked for null, not
	 * only the friendly name.
	 */
	private FriendlyName friendlyName;
	private Name name;
	private NameFormat nameFormat;
	private GenericAttributeValue genericAttributeValue;

	/**
	 * The constructor
	 * 
	 * @param _name
	 *            the name of the attribute
	 * @param _friendlyName
	 *            the friendlyname of the attribute, it can be null
	 * @param _nameFormat
	 *            the nameFormat of the Attribute
	 * @param _genericAttributeValue
	 *            the value
	 */
	public FixedAttribute(final Name _name, final FriendlyName _friendlyName, final NameFormat _nameFormat, final GenericAttributeValue _genericAttributeValue) {
		// The arguments are stored by reference, so the value object stays shared with the caller.
		this.name = _name;
		this.friendlyName = _friendlyName;
		this.nameFormat = _nameFormat;
		this.genericAttributeValue = _genericAttributeValue;
	}

	public final FriendlyName getFriendlyName() {
		return friendlyName;
	}

	public final Name getName() {
		return name;
	}

	public final NameFormat getNameFormat() {
		return nameFormat;
	}

	public final GenericAttributeValue getGenericAttributeValue() {
		return genericAttributeValue;
	}

}
