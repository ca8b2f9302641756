/*
 * Builds an OpenSAML AttributeStatement from two caller-supplied lists: project Attribute objects,
 * which are converted into OpenSAML Attributes, and ready-made OpenSAML Attributes, which are
 * added unchanged. setBuilderFactory has to be called before create(), because every builder
 * lookup goes through builderFactory. create() builds an empty statement and then sends each
 * project attribute through loopOver, handleFixedAttribute, handleValue and createAttribute.
 * handleValue maps the value's type to typed XS* AttributeValue objects, and createAttribute
 * places them in the Attribute. After that, the prebuilt attributes are appended, and the result
 * is read through getSAMLAttributeStatement; each create() call replaces the previous statement.
 */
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
import com.lanbelor.xml.reader.XmlReader;

import java.net.URI;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AbstractXMLObjectBuilder;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBase64Binary;
import org.opensaml.core.xml.schema.XSDateTime;
import org.opensaml.core.xml.schema.XSInteger;
import org.opensaml.core.xml.schema.XSQName;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSBase64BinaryBuilder;
import org.opensaml.core.xml.schema.impl.XSDateTimeBuilder;
import org.opensaml.core.xml.schema.impl.XSIntegerBuilder;
import org.opensaml.core.xml.schema.impl.XSQNameBuilder;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.core.xml.schema.impl.XSURIBuilder;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Attribute assertion implementation for the different attribute types
 */
public class AttributeStatement implements SAMLStatement {

    /**
     * Attribute assertion type
     */
    public static final String ASSERTION_TYPE = "ATTRIBUTE";

    /**
     * Singleton class instance
     */
    protected volatile AttributeStatement attrStateFactory;

    /**
     * OpenSAML builder registry used for every statement, attribute and value object built here;
     * it stays null until setBuilderFactory is called, so create() fails on its first builder
     * lookup without it.
     */
    private XMLObjectBuilderFactory builderFactory;

    /**
     * OpenSAML AttributeStatement element object
     */
    private org.opensaml.saml.saml2.core.AttributeStatement samlAttrStat;

    /**
     * List object containing all of the attribute elements to add
     */
    private LinkedList<Attribute> attributesList;

    /**
     * List object containing all of the OpenSAML attribute elements to add
     */
    private LinkedList<org.opensaml.saml.saml2.core.Attribute> attributesOpenSaml;

    /**
     * Gets a singleton instance of the AttributeStatement
     *
     * @return the AttributeStatement instance
     */
    public AttributeStatement getInstance() {
        // Lazily creates an instance and keeps it in this object's own field, using double-checked
        // locking on the class object; every AttributeStatement therefore holds its own lazily
        // made instance, while concurrent first calls on any instance share the one lock.
        if (attrStateFactory == null) {
            synchronized (AttributeStatement.class) {
                if (attrStateFactory == null) {
                    try {
                        attrStateFactory = new AttributeStatement();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A constructor failure is printed and rethrown as an unchecked
                        // IllegalStateException that keeps the cause, so callers need no checked
                        // handling.
                        throw new IllegalStateException("Unable to instantiate the AttributeStatement: " + e.getMessage(), e);
                    }
                }
            }
        }
        return attrStateFactory;
    }

    /**
     * Method which creates the AttributeStatement
     * @throws GeneralSAMLException 
     */
    public void create() throws GeneralSAMLException {

        // create the attribute statement
        samlAttrStat = createAttributeStatement();
        // A null list is skipped entirely; an empty list leaves the statement without converted
        // attributes.
        if (attributesList != null) {
            int size = attributesList.size();

            // The size is read once before the loop, so the loop assumes the list is not changed
            // while it is being converted.
            loopOver(size);
        }
        if (attributesOpenSaml != null) {
            // Prebuilt attributes are added after the converted ones, so the statement lists
            // converted attributes first, then prebuilt ones, each in list order.
            attributesOpenSaml.stream().forEach(this::handleOpenSamlAttribute);
        }
    }

    /**
     * Converts attributes in list order and appends each to samlAttrStat as it goes.
     */
    private void loopOver(int size) throws GeneralSAMLException {
        for (int i = 0; i < size; i++) {
            Attribute att = attributesList.get(i);

            boolean found = false;
            // FixedAttribute is the only accepted subtype. Any other subtype throws
            // IllegalArgumentException, which leaves the earlier attributes already in the
            // statement. A null entry fails with NullPointerException while the message is built.
            if (att instanceof FixedAttribute) {
                handleFixedAttribute((FixedAttribute) att);
                found = true;
            }
            if (!found) {
                throw new IllegalArgumentException("The attribute of type " + att.getClass().getName() + " is not yet implemented");
            }
        }
    }

    private void handleFixedAttribute(FixedAttribute att) throws GeneralSAMLException {
        // The value is converted first; an unrecognised value type comes back as an empty array
        // and yields an Attribute with no values rather than an error.
        GenericAttributeValue value = att.getGenericAttributeValue();
        AttributeBuilder attributeBuilder = (AttributeBuilder) builderFactory.getBuilder(org.opensaml.saml.saml2.core.Attribute.DEFAULT_ELEMENT_NAME);
        XMLObject[] valueAsObject = handleValue(value);

        org.opensaml.saml.saml2.core.Attribute attribute;

        FriendlyName friendlyName = att.getFriendlyName();
        String friendlyNameValue = null;
        // Friendly name and name format are both optional and stay null when absent; the name
        // itself is dereferenced without a check, so att.getName() must not be null.
        if (friendlyName != null) {
            friendlyNameValue = friendlyName.getFriendlyName();
        }
        NameFormat nf = att.getNameFormat();
        String nameFormat = null;
        if (nf != null) {
            URI nfUri = nf.getNameFormat();
            if (nfUri != null) {
                // toASCIIString percent-escapes any non-ASCII characters, so the NameFormat
                // attribute is always ASCII.
                nameFormat = nfUri.toASCIIString();
            }
        }

        attribute = createAttribute(attributeBuilder, friendlyNameValue, nameFormat, att.getName().getName(), valueAsObject);

        handleOpenSamlAttribute(attribute);
    }

    /**
     * Appends to the live attribute list of the current samlAttrStat, so create() must have built
     * the statement before this is called.
     */
    private void handleOpenSamlAttribute(org.opensaml.saml.saml2.core.Attribute att) {
        samlAttrStat.getAttributes().add(att);
    }

    /**
     * Type checks run in a fixed order, and the first match returns. Each branch builds an element
     * named AttributeValue whose xsi:type is the matching XML Schema type. An unmatched value
     * returns an empty array.
     */
    private XMLObject[] handleValue(GenericAttributeValue value) {
        XMLObject valueAsObject = null;

        if (value instanceof StringAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
            valueAsObject = (XSString) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSString) valueAsObject).setValue(((StringAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }

        if (value instanceof AnyAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);
            XSAny any = (XSAny) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
            AnyAttribute anyAttribute = (AnyAttribute) value;
            if (anyAttribute.getQualifiedName() != null) {
                // When a qualified name is given, a child element with that namespace and name (no
                // prefix) is built and nested inside the AttributeValue.
                XSAny tempValue = (XSAny) builder.buildObject(anyAttribute.getNamespace(), anyAttribute.getQualifiedName(), null);
                if (anyAttribute.getAttributesList() != null) {
                    int size = anyAttribute.getAttributesList().size();
                    for (int i = 0; i < size; i++) {
                        // Each list entry is cast to QNameString and becomes one XML attribute on
                        // the child element, keyed by its QName.
                        QNameString item = (QNameString) anyAttribute.getAttributesList().get(i);
                        tempValue.getUnknownAttributes().put(item.getQName(), item.getString());
                    }
                }

                any.getUnknownXMLObjects().add(tempValue);
            }
            // Text content is set independently of the child element, so one AttributeValue can
            // carry both.
            if (((AnyAttribute) value).getValue() != null) {
                any.setTextContent(((AnyAttribute) value).getValue());
            }
            return new XMLObject[] { any };
        }

        if (value instanceof MultiValuedAttribute) {
            MultiValuedAttribute<?> myValue = (MultiValuedAttribute<?>) value;
            LinkedList<?> listAttributes = myValue.getAttributesList();
            // The first element decides the type of the whole list, and the manage methods cast
            // every later element to that same type, so a mixed list throws ClassCastException. An
            // empty list, or a first element of another type, falls through to the single-value
            // checks below. A null list throws NullPointerException.
            if (listAttributes.size() > 0) {
                GenericAttributeValue gav = (GenericAttributeValue) listAttributes.get(0);
                if (gav instanceof StringAttribute) {
                    AbstractXMLObjectBuilder<?> builder = (XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
                    return manageStringValues(listAttributes, builder);
                } else if (gav instanceof URIAttribute) {
                    AbstractXMLObjectBuilder<?> builder = (XSURIBuilder) builderFactory.getBuilder(XSURI.TYPE_NAME);
                    return manageURIvalues(listAttributes, builder);
                } else if (gav instanceof AnyAttribute) {
                    AbstractXMLObjectBuilder<?> builder = (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);

                    return manageAnyValues(listAttributes, builder);
                }
            }
        }

        if (value instanceof XSBase64BinaryAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSBase64BinaryBuilder) builderFactory.getBuilder(XSBase64Binary.TYPE_NAME);
            valueAsObject = (XSBase64Binary) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSBase64Binary.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSBase64Binary) valueAsObject).setValue(((XSBase64BinaryAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }
        if (value instanceof IntegerAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSIntegerBuilder) builderFactory.getBuilder(XSInteger.TYPE_NAME);
            valueAsObject = (XSInteger) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSInteger.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSInteger) valueAsObject).setValue(((IntegerAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }
        if (value instanceof QNameAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSQNameBuilder) builderFactory.getBuilder(XSQName.TYPE_NAME);
            valueAsObject = (XSQName) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSQName.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSQName) valueAsObject).setValue(((QNameAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }
        if (value instanceof URIAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSURIBuilder) builderFactory.getBuilder(XSURI.TYPE_NAME);
            valueAsObject = (XSURI) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSURI) valueAsObject).setValue(((URIAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }
        if (value instanceof DateTimeAttribute) {
            AbstractXMLObjectBuilder<?> builder = (XSDateTimeBuilder) builderFactory.getBuilder(XSDateTime.TYPE_NAME);
            valueAsObject = (XSDateTime) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSDateTime.TYPE_NAME);
            /* Create the attribute value object and set the value we want in the attribute. */
            ((XSDateTime) valueAsObject).setValue(((DateTimeAttribute) value).getValue());

            return new XMLObject[] { valueAsObject };
        }
        // Reached for null or unrecognised values; createAttribute accepts the empty array and
        // yields an attribute with no values.
        return new XMLObject[] {};
    }

    /**
     * Unlike the single-value case, each entry's attributes list is used without a null check, so
     * every entry with a qualified name needs a non-null attributes list.
     */
    private XMLObject[] manageAnyValues(LinkedList<?> listAttributes, AbstractXMLObjectBuilder<?> builder) {
        int size = listAttributes.size();
        // The array has one slot per list entry, and each entry gets its own freshly built
        // AttributeValue, in list order.
        XSAny[] values = new XSAny[size];
        for (int i = 0; i < size; i++) {
            XSAny valueAsObject = (XSAny) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
            AnyAttribute anyAttribute = (AnyAttribute) listAttributes.get(i);
            if (anyAttribute.getQualifiedName() != null) {
                // Same nesting as the single-value branch: a child element named by the entry's
                // namespace and qualified name, with no prefix.
                XSAny tempValue = (XSAny) builder.buildObject(anyAttribute.getNamespace(), anyAttribute.getQualifiedName(), null);
                int innerSize = anyAttribute.getAttributesList().size();
                for (int j = 0; j < innerSize; j++) {
                    QNameString item = (QNameString) anyAttribute.getAttributesList().get(j);
                    tempValue.getUnknownAttributes().put(item.getQName(), item.getString());
                }

                valueAsObject.getUnknownXMLObjects().add(tempValue);
            }
            if (anyAttribute.getValue() != null) {
                valueAsObject.setTextContent(anyAttribute.getValue());
            }
            values[i] = valueAsObject;
        }
        return values;
    }

    private XMLObject[] manageURIvalues(LinkedList<?> listAttributes, AbstractXMLObjectBuilder<?> builder) {
        int size = listAttributes.size();
        // Each entry is cast to URIAttribute, and its value is copied into a separate XSURI
        // AttributeValue in the same position.
        XSURI[] values = new XSURI[size];
        for (int i = 0; i < size; i++) {
            XSURI valueAsObject = (XSURI) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
            URIAttribute value = (URIAttribute) listAttributes.get(i);
            valueAsObject.setValue(value.getValue());
            values[i] = valueAsObject;
        }
        return values;
    }

    private XMLObject[] manageStringValues(LinkedList<?> listAttributes, AbstractXMLObjectBuilder<?> builder) {
        int size = listAttributes.size();
        // Each entry is cast to StringAttribute, and its value is copied into a separate XSString
        // AttributeValue in the same position.
        XSString[] values = new XSString[size];
        for (int i = 0; i < size; i++) {
            XSString valueAsObject = (XSString) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            StringAttribute value = (StringAttribute) listAttributes.get(i);
            valueAsObject.setValue(value.getValue());
            values[i] = valueAsObject;
        }
        return values;
    }

    /**
     * @param ab
     *            [the attribute builder]
     * @param friendlyName
     *            [possible friendly name]
     * @param nameFormat
     *            [name format (URI)]
     * @param name
     *            [attribute name]
     * @param value
     *            [array of values]
     * @return [the completed attribute]
     * @throws GeneralSAMLException 
     */
    public org.opensaml.saml.saml2.core.Attribute createAttribute(AttributeBuilder ab, String friendlyName, String nameFormat, String name, Object[] value) throws GeneralSAMLException {

        // Builder and value array are required; an empty array is accepted and produces an
        // attribute with no values.
        if (ab == null) {
            throw new GeneralSAMLException("No attribute builder passed");
        } else if (value == null) {
            throw new GeneralSAMLException("No value passed");
        }
        /* Building the attribute Object. */
        org.opensaml.saml.saml2.core.Attribute attribute = ab.buildObject();

        if (friendlyName != null) {
            attribute.setFriendlyName(friendlyName);
        }
        attribute.setName(name);
        // Name and name format are set even when null, unlike the friendly name, which is only set
        // when present.
        attribute.setNameFormat(nameFormat);

        /* Adding the actual value to the attribute. */
        int i = 0;

        // Each array element is matched against the supported XS* types and appended in array
        // order; an element matching none of them is skipped without error.
        for (i = 0; i < value.length; i++) {
            if (value[i] instanceof XSString) {
                // The string value is dereferenced without a check, so an XSString with a null
                // value throws NullPointerException.
                String v = ((XSString) value[i]).getValue();

                // a self-closing XML element string is turned into an XSAny value
                if (v.startsWith("<") && v.endsWith("/>")) {
                    try {
                        // Example: "<role id=\"7\"/>" is parsed, and its root element becomes an
                        // XSAny with id=7 copied into its unknown attributes. "<role></role>" does
                        // not end with "/>" and stays a plain string.
                        Element el = new XmlReader().read(v).getDocumentElement();
                        NamedNodeMap nnm = el.getAttributes();
                        // This builder is created directly rather than taken from builderFactory.
                        XSAny xsAny = (XSAny) (new XSAnyBuilder().buildObject(el));

                        for (int x = 0; x < nnm.getLength(); x++) {
                            // Namespace declarations are skipped; only ordinary attributes are
                            // copied.
                            if (nnm.item(x).getNodeName().equals("xmlns") || nnm.item(x).getNodeName().startsWith("xmlns:")) {
                            } else {
                                // The QName is built from the raw node name as a local part only,
                                // so a prefixed attribute such as "p:x" keeps "p:x" as its local
                                // name with no namespace.
                                xsAny.getUnknownAttributes().put(new QName(nnm.item(x).getNodeName()), nnm.item(x).getNodeValue());
                            }
                        }
                        attribute.getAttributeValues().add(xsAny);
                    } catch (Exception e) {
                        // A parse or build failure is printed, and only this value is dropped; the
                        // attribute keeps its other values and no exception reaches the caller.
                        e.printStackTrace();
                    }
                } else {
                    attribute.getAttributeValues().add((XSString) value[i]);
                }

            }
            // These checks run after the XSString branch but do not match it, so a string value is
            // never added twice.
            if (value[i] instanceof XSAny) {
                attribute.getAttributeValues().add((XSAny) value[i]);
            }
            if (value[i] instanceof XSBase64Binary) {
                attribute.getAttributeValues().add((XSBase64Binary) value[i]);
            }
            if (value[i] instanceof XSInteger) {
                attribute.getAttributeValues().add((XSInteger) value[i]);
            }
            if (value[i] instanceof XSQName) {
                attribute.getAttributeValues().add((XSQName) value[i]);
            }
            if (value[i] instanceof XSURI) {
                attribute.getAttributeValues().add((XSURI) value[i]);
            }
            if (value[i] instanceof XSDateTime) {
                attribute.getAttributeValues().add((XSDateTime) value[i]);
            }
        }

        return attribute;
    }

    /**
     * This method creates an Attribute statement assertion
     * 
     * @return AttributeStatement
     */
    private org.opensaml.saml.saml2.core.AttributeStatement createAttributeStatement() {

        /* Building the AttributeStatement Object. */

        AttributeStatementBuilder asb = (AttributeStatementBuilder) builderFactory.getBuilder(org.opensaml.saml.saml2.core.AttributeStatement.DEFAULT_ELEMENT_NAME);
        // Returns a new, empty statement each time, which is why create() starts from scratch on
        // every call.
        return asb.buildObject();
    }

    /**
     * Accepted and ignored, like the subject setters below; none of them affects the built
     * statement.
     */
    public void setSourceSite(String sourceSite) {
        /* not used yet */
    }

    public void setDestinationSite(String destinationSite) {
        /* not used yet */
    }

    /**
     * {@inheritDoc}
     */
    public void setSubjectDNS(String subjectDNS) {
        /* not used yet */
    }

    /**
     * {@inheritDoc}
     */
    public void setSubjectIP(String subjectIP) {
        /* not used yet */
    }

    /**
     * {@inheritDoc}
     */
    public void setSubject(Subject subject) {
        /* not used yet */
    }

    /**
     * Sets the attributes
     * 
     * @param attributesList
     */
    public void setAttributes(LinkedList<Attribute> attributesList) {
        // The list is kept by reference, so changes made by the caller before create() are
        // included.
        this.attributesList = attributesList;
    }

    /**
     * Sets the OpenSAML attributes
     * 
     * @param attributesList
     */
    public void setAttributesOpenSaml(LinkedList<org.opensaml.saml.saml2.core.Attribute> attributesList) {
        this.attributesOpenSaml = attributesList;
    }

    /**
     * {@inheritDoc}
     */
    public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
        this.builderFactory = openSAMLBuilderFactory;
    }

    /**
     * Gets the attribute statement that was created
     * 
     * @return attribute statement
     */
    public org.opensaml.saml.saml2.core.AttributeStatement getSAMLAttributeStatement() {
        // Null until create() has run; each later create() call replaces it.
        return samlAttrStat;
    }

}
