package com.lanbelor.xml.validation;

import com.lanbelor.xml.exception.XmlSchemaException;
import com.lanbelor.xml.exception.XmlValidationException;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

/**
 * Validates documents against W3C XML schemas.
 */
public class XmlValidator
{
	public XmlValidator()
	{
	}

	/**
	 * @param schemas the schema documents, imported ones before those that import them
	 */
	public void validate(Document document, InputStream[] schemas) throws XmlSchemaException, XmlValidationException
	{
		Schema schema;
		try {
			Source[] sources = new Source[schemas.length];
			for (int i = 0; i < schemas.length; i++) sources[i] = new StreamSource(schemas[i]);
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
		} catch (Exception e) {
			throw new XmlSchemaException("Cannot read the schemas: " + e.getMessage(), e);
		}
		try {
			schema.newValidator().validate(new DOMSource(document));
		} catch (Exception e) {
			throw new XmlValidationException("The document is not valid: " + e.getMessage(), e);
		}
	}
}
