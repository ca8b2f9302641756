package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.DateTimeAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.IntegerAttribute;
import com.lanbelor.saml.assertion.builders.attributes.MultiValuedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.nameid.Subject;

import java.net.URI;
import java.util.LinkedList;

import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.xml.AbstractXMLObjectBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSBase64Binary;
import org.opensaml.xml.schema.XSDateTime;
import org.opensaml.xml.schema.XSInteger;
import org.opensaml.xml.schema.XSQName;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSBase64BinaryBuilder;
import org.opensaml.xml.schema.impl.XSDateTimeBuilder;
import org.opensaml.xml.schema.impl.XSIntegerBuilder;
import org.opensaml.xml.schema.impl.XSQNameBuilder;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.validation.ValidatingXMLObject;

/**
 * The Class AttributeStatement.
 */
public class AttributeStatement implements SAMLStatement {
	/** The Constant ASSERTION_TYPE. */
	public final static String ASSERTION_TYPE = "ATTRIBUTE";

	/**
	 * Get the only one. protected volatile AttributeSTatement instance
	 */
	protected volatile AttributeStatement attrStateFactory;

	/** The builder factory. */
	private XMLObjectBuilderFactory builderFactory;

	/** The saml attribute statement. */
	private org.opensaml.saml2.core.AttributeStatement samlAttrStat;

	/** The attributes list. */
	private LinkedList<Attribute> attributesList;

	/**
	 * Gets the only one maybe.
	 *
	 * @return the instance
	 */
	public AttributeStatement getInstance() {
		// The field is volatile so that a thread seeing it non-null also sees the fully built
		// object. The returned object is a fresh AttributeStatement with no builder factory and no
		// attributes; nothing set on this object is carried over to it.
		if (attrStateFactory == null) {

			synchronized (AttributeStatement.class) {

				// This second check, made while holding the lock, stops two threads that both
				// passed the first check from each creating an instance.
				if (attrStateFactory == null) {

					try {
						attrStateFactory = new AttributeStatement();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException(
								"Unable to instantiate the AttributeStatement: "
										+ e.getMessage(), e);
					} // end try

				}

			}

		}

		return attrStateFactory;
	}

	/**
	 * The attribute statement looks like: <AttributeStatement>
	 * <ResponderName/> <Attribute Name="Common Name" NameFormat="Basic">
	 * <AttributeValue/> <AttributeValue/> </Attribute> <Attribute Name=
	 * "Social Security Number" NameFormat="Basic"> <AttributeValue/>
	 * </Attribute> </AttributeStatement>
	 *
	 * @throws GeneralSAMLException
	 *             the general SAML exception
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#create()
	 */
	@Override
	public void create() throws GeneralSAMLException {
		// setBuilderFactory must be called first, because every builder in this class comes from
		// that factory. Each call replaces any statement built earlier.
		samlAttrStat = createAttributeStatement();
		// A null or empty attribute list yields a statement with no attributes.
		if (attributesList != null) {
			final int size = attributesList.size();
			loopOver(size);
		}
	}

	/**
	 * Loop over.
	 *
	 * @param size
	 *            the size
	 * @throws GeneralSAMLException
	 *             the general saml exception
	 */
	private void loopOver(final int size) throws GeneralSAMLException {
		// Attributes are added in list order. Only FixedAttribute is handled; any other type
		// throws IllegalArgumentException. Attributes already added before that point stay in
		// samlAttrStat.
		for (int index = 0; index < size; index++) {
			Attribute att = attributesList.get(index);
			boolean found = false;
			if (att instanceof FixedAttribute) {
				handleFixedAttribute((FixedAttribute) att);
				found = true;
			}
			if (!found) {
				throw new IllegalArgumentException("The attribute of type "
						+ att.getClass().getName() + " is not yet implemented");
			}
		}
	}

	/**
	 * Handle fixed attribute.
	 *
	 * @param att
	 *            the att
	 * @throws GeneralSAMLException
	 *             the general saml exception
	 */
	@SuppressWarnings("unchecked")
	private void handleFixedAttribute(final FixedAttribute att)
			throws GeneralSAMLException {
		/*
		 * The value
		 */
		GenericAttributeValue value = att.getGenericAttributeValue();
		/*
		 * Build the attribute
		 */
		AttributeBuilder attributeBuilder = (AttributeBuilder) builderFactory
				.getBuilder(org.opensaml.saml2.core.Attribute.DEFAULT_ELEMENT_NAME);

		// The value
		ValidatingXMLObject[] valueAsObject = handleValue(value);
		// The friendly name
		FriendlyName friendlyName = att.getFriendlyName();
		// A null FriendlyName leaves the friendly name unset on the built attribute.
		String friendlyNameValue = null;
		if (friendlyName != null) {
			friendlyNameValue = friendlyName.getFriendlyName();
		}
		// The name format
		NameFormat nameFormatObject = att.getNameFormat();
		// The name format stays null when either the NameFormat object or its URI is null.
		// toASCIIString percent-escapes any non-ASCII characters.
		String nameFormat = null;
		if (nameFormatObject != null) {
			URI nfUri = nameFormatObject.getNameFormat();
			if (nfUri != null) {
				nameFormat = nfUri.toASCIIString();
			}
		}

		/**
		 * Create the fixed attribute
		 */
		org.opensaml.saml2.core.Attribute attribute = createAttribute(
				attributeBuilder, friendlyNameValue, nameFormat, att.getName()
						.getName(), valueAsObject);

		// Appending here keeps the statement's attributes in the same order as attributesList.
		samlAttrStat.getAttributes().add(attribute);
	}

	/**
	 * Handle value.
	 *
	 * @param value
	 *            the value
	 * @return the validating XML object[]
	 */
	@SuppressWarnings("unchecked")
	private ValidatingXMLObject[] handleValue(final GenericAttributeValue value) {
		// Returns one value object per attribute value. The type checks run in order, so the first
		// matching branch decides how the value is built.
		ValidatingXMLObject valueAsObject = null;
		if (value instanceof StringAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSStringBuilder) builderFactory
					.getBuilder(XSString.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			((XSString) valueAsObject)
					.setValue(((StringAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} else if (value instanceof AnyAttribute) {
			// Builds an AttributeValue element that wraps one child element. The child is named by
			// the value's namespace and qualified name, and each QNameString becomes an XML
			// attribute on that child.
			AbstractXMLObjectBuilder<?> builder = (XSAnyBuilder) builderFactory
					.getBuilder(XSAny.TYPE_NAME);

			XSAny xsAny = (XSAny) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
			/** The value */
			AnyAttribute anyValue = (AnyAttribute) value;
			// The third argument is the namespace prefix; passing null sets no prefix on the child
			// element.
			XSAny tempValue = (XSAny) builder.buildObject(
					anyValue.getNamespace(), anyValue.getQualifiedName(), null);
			final int size = anyValue.getAttributesList().size();
			for (int index = 0; index < size; index++) {
				QNameString item = (QNameString) anyValue.getAttributesList()
						.get(index);
				// The unknown attributes form a map keyed by QName, so a repeated QName keeps only
				// the last string given for it.
				tempValue.getUnknownAttributes().put(item.getQName(),
						item.getString());
			}
			xsAny.getUnknownXMLObjects().add(tempValue);
			return new ValidatingXMLObject[] { (ValidatingXMLObject) xsAny };
		} else if (value instanceof MultiValuedAttribute) {
			MultiValuedAttribute<?> myValue = (MultiValuedAttribute<?>) value;
			LinkedList<?> listAttributes = myValue.getAttributesList();
			// An empty multi-valued list skips this block and falls through to the single-value
			// checks below.
			if (listAttributes.size() > 0) {
				// Only the first element decides which builder is used. Every later element is
				// then cast to that same type, so a list of mixed types throws ClassCastException.
				Object tmpValue = listAttributes.get(0);
				GenericAttributeValue gav = ((GenericAttributeValue) tmpValue);
				if (gav instanceof StringAttribute) {
					AbstractXMLObjectBuilder<?> builder = (XSStringBuilder) builderFactory
							.getBuilder(XSString.TYPE_NAME);
					return manageStringValues(listAttributes, builder);
				} else if (gav instanceof URIAttribute) {
					AbstractXMLObjectBuilder<?> builder = (XSURIBuilder) builderFactory
							.getBuilder(XSURI.TYPE_NAME);
					return manageURIvalues(listAttributes, builder);
				}
			}
		}
		// A multi-valued attribute that was not handled above falls through to the single-value checks
		if (value instanceof XSBase64BinaryAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSBase64BinaryBuilder) builderFactory
					.getBuilder(XSBase64Binary.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME,
					XSBase64Binary.TYPE_NAME);
			((XSBase64Binary) valueAsObject)
					.setValue(((XSBase64BinaryAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} else if (value instanceof IntegerAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSIntegerBuilder) builderFactory
					.getBuilder(XSInteger.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSInteger.TYPE_NAME);
			((XSInteger) valueAsObject)
					.setValue(((IntegerAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} else if (value instanceof QNameAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSQNameBuilder) builderFactory
					.getBuilder(XSQName.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSQName.TYPE_NAME);
			((XSQName) valueAsObject)
					.setValue(((QNameAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} else if (value instanceof URIAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSURIBuilder) builderFactory
					.getBuilder(XSURI.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
			((XSURI) valueAsObject).setValue(((URIAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} else if (value instanceof DateTimeAttribute) {
			AbstractXMLObjectBuilder<?> builder = (XSDateTimeBuilder) builderFactory
					.getBuilder(XSDateTime.TYPE_NAME);
			valueAsObject = (ValidatingXMLObject) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSDateTime.TYPE_NAME);
			((XSDateTime) valueAsObject)
					.setValue(((DateTimeAttribute) value).getValue());
			return new ValidatingXMLObject[] { valueAsObject };
		} // end if
		// If no type matches, an empty array is returned, and the attribute is built with no
		// values.
		return new ValidatingXMLObject[0];
	}

	/**
	 * Manage uri values.
	 *
	 * @param listAttributes
	 *            the list attributes
	 * @param builder
	 *            the builder
	 * @return the validating XML object[]
	 */
	private ValidatingXMLObject[] manageURIvalues(
			final LinkedList<?> listAttributes,
			final AbstractXMLObjectBuilder<?> builder) {
		final int size = listAttributes.size();
		// The values to be added to the attribute
		ValidatingXMLObject[] values = new ValidatingXMLObject[size];

		// Each element must be a URIAttribute or the cast throws. The output array has the same
		// length and order as the input list.
		for (int index = 0; index < size; index++) {
			XSURI valueAsObject = (XSURI) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
			/** The value */
			URIAttribute value = (URIAttribute) listAttributes.get(index);
			valueAsObject.setValue(value.getValue());
			values[index] = valueAsObject;
		}
		return values;
	}

	/**
	 * Manage string values.
	 *
	 * @param listAttributes
	 *            the list attributes
	 * @param builder
	 *            the builder
	 * @return the validating XML object[]
	 */
	private ValidatingXMLObject[] manageStringValues(
			final LinkedList<?> listAttributes,
			final AbstractXMLObjectBuilder<?> builder) {
		final int size = listAttributes.size();
		// The values to be added to the attribute
		ValidatingXMLObject[] values = new ValidatingXMLObject[size];

		// Each element must be a StringAttribute or the cast throws. The output array has the same
		// length and order as the input list.
		for (int index = 0; index < size; index++) {
			XSString valueAsObject = (XSString) builder.buildObject(
					AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			/** The value */
			StringAttribute value = (StringAttribute) listAttributes
					.get(index);
			valueAsObject.setValue(value.getValue());
			values[index] = valueAsObject;
		}
		return values;
	}

	/**
	 * Creates the attribute.
	 *
	 * @param attributeBuilder
	 *            the attribute builder
	 * @param friendlyName
	 *            the friendly name
	 * @param nameFormat
	 *            the name format
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @return the org.opensaml.saml2.core. attribute
	 * @throws GeneralSAMLException
	 *             the general SAML exception
	 */
	public org.opensaml.saml2.core.Attribute createAttribute(
			final AttributeBuilder attributeBuilder,
			final String friendlyName, final String nameFormat,
			final String name, final Object[] value)
			throws GeneralSAMLException {
		// A null builder or a null value array is rejected. An empty array is accepted and gives
		// an attribute with no values.
		if (attributeBuilder == null) {
			throw new GeneralSAMLException("No attribute builder passed");
		}
		if (value == null) {
			throw new GeneralSAMLException("No value passed");
		}

		org.opensaml.saml2.core.Attribute attribute = (org.opensaml.saml2.core.Attribute) attributeBuilder
				.buildObject();
		// Only the friendly name is guarded against null. The name and name format are set even
		// when they are null.
		if (friendlyName != null) {
			attribute.setFriendlyName(friendlyName);
		}
		attribute.setName(name);
		attribute.setNameFormat(nameFormat);

		// Null elements, and elements of any type not listed here, are skipped without error.
		for (int index = 0; index < value.length; index++) {
			if (value[index] instanceof XSString) {
				attribute.getAttributeValues().add((XSString) value[index]);
			}
			if (value[index] instanceof XSAny) {
				attribute.getAttributeValues().add((XSAny) value[index]);
			}
			if (value[index] instanceof XSBase64Binary) {
				attribute.getAttributeValues().add(
						(XSBase64Binary) value[index]);
			}
			if (value[index] instanceof XSInteger) {
				attribute.getAttributeValues().add((XSInteger) value[index]);
			}
			if (value[index] instanceof XSQName) {
				attribute.getAttributeValues().add((XSQName) value[index]);
			}
			if (value[index] instanceof XSURI) {
				attribute.getAttributeValues().add((XSURI) value[index]);
			}
			if (value[index] instanceof XSDateTime) {
				attribute.getAttributeValues().add((XSDateTime) value[index]);
			}
		} // end for
		return attribute;
	}

	/**
	 * Creates the attribute statement.
	 *
	 * @return the org.opensaml.saml2.core. attribute statement
	 */
	private org.opensaml.saml2.core.AttributeStatement createAttributeStatement() {
		// The builder is looked up by the SAML 2.0 AttributeStatement element name, so the factory
		// must have a builder registered for it.
		AttributeStatementBuilder asb = (AttributeStatementBuilder) builderFactory
				.getBuilder(org.opensaml.saml2.core.AttributeStatement.DEFAULT_ELEMENT_NAME);
		org.opensaml.saml2.core.AttributeStatement attributeStatement = (org.opensaml.saml2.core.AttributeStatement) asb
				.buildObject();
		return attributeStatement;
	}

	/**
	 * Not used.
	 *
	 * @param sourceSite
	 *            the new source site
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setSourceSite(java.lang.String)
	 */
	public void setSourceSite(final String sourceSite) {
		/**
		 * Not used
		 */
	}

	/**
	 * Not used.
	 *
	 * @param destinationSite
	 *            the new destination site
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setDestinationSite(java.lang.String)
	 */
	public void setDestinationSite(final String destinationSite) {
		/**
		 * Not used
		 */
	}

	/**
	 * Not used.
	 *
	 * @param subjectDNS
	 *            the new subject dns
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setSubjectDNS(java.lang.String)
	 */
	public void setSubjectDNS(final String subjectDNS) {
		/**
		 * Not used
		 */
	}

	/**
	 * Not used.
	 *
	 * @param subjectIP
	 *            the new subject ip
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setSubjectIP(java.lang.String)
	 */
	public void setSubjectIP(final String subjectIP) {
		/**
		 * Not used
		 */
	}

	/**
	 * Not used.
	 *
	 * @param subject
	 *            the new subject
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setSubject(com.lanbelor.saml.assertion.builders.nameid.Subject)
	 */
	public void setSubject(final Subject subject) {
		/**
		 * Not used
		 */
	}

	/**
	 * Sets the attributes.
	 *
	 * @param attributesList
	 *            the new attributes
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setAttributes(java.util.LinkedList)
	 */
	public void setAttributes(final LinkedList<Attribute> attributesList) {
		this.attributesList = attributesList;
	}

	/**
	 * Sets the builder factory.
	 *
	 * @param openSAMLBuilderFactory
	 *            the new builder factory
	 * @see com.lanbelor.saml.assertion.builders.statements.SAMLStatement#setBuilderFactory(org.opensaml.xml.XMLObjectBuilderFactory)
	 */
	public void setBuilderFactory(
			final XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

	/**
	 * Gets the SAML attribute statement.
	 *
	 * @return the SAML attribute statement
	 */
	public org.opensaml.saml2.core.AttributeStatement getSAMLAttributeStatement() {
		return samlAttrStat;
	}

}
