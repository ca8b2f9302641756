/*
 * Turns a list of attribute descriptions into an OpenSAML AttributeStatement. Callers set an
 * XMLObjectBuilderFactory and the attribute list, then call create. create builds an empty
 * statement and walks the list in order. For each FixedAttribute, handleValue turns its value into
 * typed XML schema value objects, and createAttribute wraps them in a SAML Attribute that is added
 * to the statement. The finished statement is read back with getSAMLAttributeStatement. Every step
 * looks up its builders through the one shared factory, so create cannot run before
 * setBuilderFactory.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.signer.GeneralSAMLException;

import java.util.LinkedList;

import org.joda.time.DateTime;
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
 * This class represents a group of attributes containing several types of attributes. 
 */
public class AttributeStatement implements SAMLStatement{

	public static final String ASSERTION_TYPE = "ATTRIBUTE";
	/**
	 * Cache for getInstance. Because it is an instance field, each AttributeStatement holds its
	 * own cached object, while the lock in getInstance is taken on the class.
	 */
	protected volatile AttributeStatement attrStateFactory;
	private XMLObjectBuilderFactory builderFactory;
	private Subject subject;
	private String subjectIP;
	private String subjectDNS;
	private String destinationSite;
	private String sourceSite;
	private DateTime authenticationInstant;
	private String sessionIndex;
	private org.opensaml.saml2.core.AttributeStatement samlAttrStat;
	private LinkedList<Attribute> attributesList;


	/**
	 * Double-checked lazy creation: the volatile read skips the lock once the field is set, and
	 * the second null check inside the class lock stops two threads that both saw null from each
	 * creating an object. The returned AttributeStatement is a new, unconfigured object, not this
	 * one.
	 */
	public AttributeStatement getInstance() {
		if(attrStateFactory == null){
			synchronized(AttributeStatement.class){
				if(attrStateFactory == null){
					try{
						attrStateFactory = new AttributeStatement();
					}catch(Exception e){
						e.printStackTrace();
						// A constructor failure is rethrown unchecked with its cause attached, so
						// callers need not declare it.
						throw new IllegalStateException("Unable to instantiate the AttributeStatement: "
								+ e.getMessage(), e);
					}
				}
			}
		}
		return attrStateFactory;
	}

	@Override
	public void create() throws GeneralSAMLException {
		// Each call starts a fresh statement, so attributes from an earlier create are dropped
		// rather than appended.
		samlAttrStat = createAttributeStatement();
		// A null list yields a statement with no attributes, and an empty list does the same
		// because the loop runs zero times.
		if( attributesList != null ){
			int size = attributesList.size();
			loopOver(size);
		}
	}

	/**
	 * Walks the attributes by index in list order, so the SAML attributes appear in that same
	 * order. The first entry that is not a FixedAttribute stops the loop with
	 * IllegalArgumentException, and the attributes added before it stay in samlAttrStat.
	 */
	private void loopOver(final int size) throws GeneralSAMLException {
		for(int i = 0; i < size; i++){
			Attribute att = attributesList.get(i);
			boolean found = false;
			if(att instanceof FixedAttribute){
				handleFixedAttribute((FixedAttribute) att);
				found = true;
			}
			//Only fixed attributes are handled so far
			if (!found) {
				throw new IllegalArgumentException("The attribute of type " + att.getClass().getName() + " is not yet implemented");
			}
		}		
	}

	/**
	 * Builds one SAML Attribute from a FixedAttribute. The friendly name, name format and name
	 * wrappers must be non-null, and the name format URI is written in its ASCII form. If
	 * handleValue returns null, createAttribute throws GeneralSAMLException.
	 */
	private void handleFixedAttribute(FixedAttribute att) throws GeneralSAMLException {
		GenericAttributeValue value = att.getGenericAttributeValue();
		AttributeBuilder ab = (AttributeBuilder) 
				builderFactory.getBuilder(org.opensaml.saml2.core.Attribute.DEFAULT_ELEMENT_NAME);
		ValidatingXMLObject [] valueAsObject = handleValue(value);
		org.opensaml.saml2.core.Attribute attribute = createAttribute(ab, att.getFriendlyName().getFriendlyName(), 
				att.getNameFormat().getNameFormat().toASCIIString(), 
				att.getName().getName(), 
				valueAsObject); 
		samlAttrStat.getAttributes().add(attribute);
	}
	
	/**
	 * Maps an attribute value to an array of XML schema objects, each built with the
	 * AttributeValue element name so it is written as an AttributeValue element. A single string
	 * or URI value gives a one-element array, an AnyAttribute gives one XSAny, and a
	 * MultiValuedAttribute gives one element per entry. Value types not matched below end with
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private ValidatingXMLObject [] handleValue(GenericAttributeValue value ){
		ValidatingXMLObject valueAsObject = null; 
		if(value instanceof StringAttribute ){
			AbstractXMLObjectBuilder<?> builder = 
					(XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
			// The XSString.TYPE_NAME schema type marks the value's type on the AttributeValue
			// element.
			valueAsObject = (XSString) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			((XSString)valueAsObject).setValue(((StringAttribute)value).getValue());
			return new ValidatingXMLObject[]{valueAsObject};	
		}else if (value instanceof AnyAttribute ){
			AbstractXMLObjectBuilder<?> builder = 
					(XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);
			// The outer XSAny is the AttributeValue element. The inner one is named by the value's
			// namespace and qualified name with no prefix; it becomes the outer element's only
			// child and carries the attributes.
			XSAny any = (XSAny) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
			AnyAttribute value1 = (AnyAttribute) value;
			XSAny tempValue = (XSAny) builder.buildObject(value1.getNamespace(), value1.getQualifiedName(), null);
			int size = value1.getAttributesList().size();
			for(int i= 0; i < size; i++){
				// Each entry is cast to QNameString, and its QName and string become an attribute
				// name and value. Because the attributes are kept in a map, a repeated QName keeps
				// the last value.
				QNameString item = (QNameString) value1.getAttributesList().get(i);
				tempValue.getUnknownAttributes().put(item.getQName(), item.getString());
			}
			any.getUnknownXMLObjects().add(tempValue);
			return new ValidatingXMLObject[]{(ValidatingXMLObject) any};
		}else if( value instanceof MultiValuedAttribute ){
			MultiValuedAttribute<?> myValue = (MultiValuedAttribute<?>) value;
			LinkedList<?> listAttributes = myValue.getAttributesList();
			// The first entry decides the type for the whole list, and the helper casts every
			// entry to that type, so a list mixing strings and URIs fails with ClassCastException.
			// For example, two StringAttribute entries "a" and "b" give two XSString values in
			// that order.
			if(listAttributes.size() > 0){
				GenericAttributeValue gav = (GenericAttributeValue) listAttributes.get(0);
				//String values
				if( gav instanceof StringAttribute ){
					AbstractXMLObjectBuilder<?> builder = 
							(XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
					return manageStringValues(listAttributes, builder);
					//URI values
				}else if( gav instanceof URIAttribute  ){
					AbstractXMLObjectBuilder<?> builder = 
							(XSURIBuilder) builderFactory.getBuilder(XSURI.TYPE_NAME);
					return manageURIvalues(listAttributes, builder);
				}
				
			}
		}
		if ( value instanceof XSBase64BinaryAttribute ){
			XSBase64BinaryBuilder builder = (XSBase64BinaryBuilder) builderFactory.getBuilder(XSBase64Binary.TYPE_NAME);
		}
		if ( value instanceof IntegerAttribute ){
			XSIntegerBuilder builder = (XSIntegerBuilder) builderFactory.getBuilder(XSInteger.TYPE_NAME);
		}
		if( value instanceof QNameAttribute ){
			XSQNameBuilder builder = (XSQNameBuilder) builderFactory.getBuilder(XSQName.TYPE_NAME);
		}
		// A single URIAttribute gives one XSURI value holding the same string.
		if ( value instanceof URIAttribute ){
			AbstractXMLObjectBuilder<?> builder = 
					(XSURIBuilder) builderFactory.getBuilder(XSURI.TYPE_NAME);
			valueAsObject = (XSURI) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
			((XSURI)valueAsObject).setValue(((URIAttribute)value).getValue());
			return new ValidatingXMLObject[]{valueAsObject};	
		}
		if ( value instanceof DateTimeAttribute ){
			XSDateTimeBuilder builder = (XSDateTimeBuilder) builderFactory.getBuilder(XSDateTime.TYPE_NAME);
		}
		// Reached for value types not matched above; createAttribute turns this null into a
		// GeneralSAMLException.
		return null;
	}

	/**
	 * Builds one XSURI per entry in list order, reusing the same builder, so the array length
	 * equals the list size. An entry that is not a URIAttribute throws ClassCastException.
	 */
	private ValidatingXMLObject[] manageURIvalues(LinkedList<?> listAttributes,
			AbstractXMLObjectBuilder<?> builder) {
		int size = listAttributes.size();
		XSURI [] values = new XSURI[size];
		for(int i =0; i < size; i++){
			XSURI valueAsObject =  (XSURI) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
			URIAttribute value = (URIAttribute) listAttributes.get(i);
			valueAsObject.setValue(value.getValue());
			values[i] = valueAsObject; 
		}
		return values;
	}

	/**
	 * Same as manageURIvalues, but every entry must be a StringAttribute and becomes an XSString.
	 */
	private ValidatingXMLObject[] manageStringValues(
			LinkedList<?> listAttributes, AbstractXMLObjectBuilder<?> builder) {
		int size = listAttributes.size();
		XSString [] values = new XSString[size];
		for(int i =0; i < size; i++){
			XSString valueAsObject =  (XSString) builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			StringAttribute value = (StringAttribute) listAttributes.get(i);
			valueAsObject.setValue(value.getValue());
			values[i] = valueAsObject; 
		}
		return values;
	}

	/**
	 * Create an SAML Attribute as specified in the specification
	 * @param ab
	 * @param friendlyName
	 * @param nameFormat
	 * @param name
	 * @param value
	 * @return
	 * @throws GeneralSAMLException
	 */
	public org.opensaml.saml2.core.Attribute createAttribute(AttributeBuilder ab,
			String friendlyName,
			String nameFormat,
			String name,
			Object [] value) throws GeneralSAMLException{

		// Both checks run before anything is built, so a null builder or a null value array throws
		// GeneralSAMLException and no Attribute is made. An empty array is accepted and gives an
		// Attribute with no values.
		if (ab == null) { 
			throw new GeneralSAMLException("No attribute builder passed");
		} 
		if (value == null) {
			throw new GeneralSAMLException("No value passed");
		} 
		org.opensaml.saml2.core.Attribute  samlAttribute = ab.buildObject();
		samlAttribute.setFriendlyName(friendlyName);  
		samlAttribute.setName(name);
		samlAttribute.setNameFormat(nameFormat); 

		// An element is added only when it is one of the XML schema types checked below. Other
		// objects and null entries are skipped without error, so the attribute can end up with
		// fewer values than value.length.
		for(int i =0; i < value.length; i++){
			if( value[i] instanceof XSString ){
				samlAttribute.getAttributeValues().add((XSString)(value[i]));
			}
			if( value[i] instanceof XSAny  ){
				samlAttribute.getAttributeValues().add((XSAny)(value[i]));
			}
			if( value[i] instanceof XSBase64Binary ){
				final XSBase64Binary val = (XSBase64Binary)(value[i]);
				samlAttribute.getAttributeValues().add(val);
			}
			if( value[i] instanceof XSInteger ){
				final XSInteger val =  (XSInteger) value[i];
				samlAttribute.getAttributeValues().add(val);
			}
			if( value[i] instanceof XSQName ){
				final XSQName val =  (XSQName) value[i]; 
				samlAttribute.getAttributeValues().add(val);
			}
			if( value[i] instanceof XSURI ){
				final XSURI val =  (XSURI) value[i];
				samlAttribute.getAttributeValues().add(val);
			}
			if( value[i] instanceof XSDateTime ){
				samlAttribute.getAttributeValues().add( (XSDateTime)( value[i]) );
			}
		}
		return samlAttribute;
	}

	/**
	 * Creates an empty statement; builderFactory must already be set, or this throws
	 * NullPointerException.
	 */
	private org.opensaml.saml2.core.AttributeStatement createAttributeStatement() {
		AttributeStatementBuilder asb = (AttributeStatementBuilder) 
				builderFactory.getBuilder(org.opensaml.saml2.core.AttributeStatement.DEFAULT_ELEMENT_NAME);
		return asb.buildObject();
	}

	@Override
	public void setSourceSite(String sourceSite) {
	}

	public void setDestinationSite(String destinationSite) {
	}

	@Override
	public void setSubjectDNS(String subjectDNS) {
	}

	@Override
	public void setSubjectIP(String subjectIP) {
	}

	public void setSubject(Subject subject) {
	}

	/**
	 * The list is stored by reference and read only when create runs, so changes made to it before
	 * create are seen.
	 */
	public void setAttributes(LinkedList<Attribute> attributesList) {
		this.attributesList = attributesList;
	}

	/**
	 * Must be called before create, because every builder in this class is looked up through this
	 * factory.
	 */
	@Override
	public void setBuilderFactory(XMLObjectBuilderFactory openSAMLBuilderFactory) {
		this.builderFactory = openSAMLBuilderFactory;
	}

	/**
	 * Null until create runs; each create replaces it with a new object.
	 */
	public org.opensaml.saml2.core.AttributeStatement getSAMLAttributeStatement(){
		return samlAttrStat;
	}

}
