/*
 * Holds one attribute value as a string, with an optional XML type name and an ignore flag, all
 * changeable through setters. The two shorter constructors chain to the full one, which defaults
 * the type name to null and ignore to false.
 */
package com.lanbelor.saml.utils;

import javax.xml.namespace.QName;

public class AttributeValueInfo
{
	protected String value;

	protected QName typeName;

	protected boolean ignore = false;

	public AttributeValueInfo(String value)
	{
		this(value, null, false);
	}

	public AttributeValueInfo(String value, QName typeName){
		this(value, typeName, false);
	}

	public AttributeValueInfo(String value, QName typeName, boolean ignore){
		this.value = value;
		this.typeName = typeName;
		this.ignore = ignore;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public QName getTypeName() {
		return typeName;
	}
	public void setTypeName(QName typeName) {
		this.typeName = typeName;
	}

	public boolean isIgnore() {
		return ignore;
	}
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	@Override
	public String toString()
	{
		// Null fields print as the text null inside the quotes.
		return "VALUE: '" + value + "' || TYPE: '" + typeName + "' || IGNORE: '" + ignore + "'";
	}
}
