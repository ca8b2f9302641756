/*
 * Validates a DOM document against one or more W3C XML schemas given as streams. Each schema is
 * read fully into memory and filed under the first targetNamespace value found in its text. The
 * schema factory's resource resolver answers imports from that map. A schema problem raises
 * XmlSchemaException, and an invalid document raises XmlValidationException.
 */
package com.lanbelor.xml.validation;

import com.lanbelor.xml.exception.XmlSchemaException;
import com.lanbelor.xml.exception.XmlValidationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;

/**
 * Validates documents against W3C XML schemas.
 */
public class XmlValidator
{
	/**
	 * Captures the value between single or double quotes; targetNamespace = 'urn:a' gives group 1
	 * "urn:a".
	 */
	private static final Pattern TARGET_NAMESPACE = Pattern.compile("targetNamespace\\s*=\\s*[\"']([^\"']*)[\"']");

	public XmlValidator()
	{
	}

	/**
	 * Builds the LSInput through the DOM Level 3 Load and Save feature of a new document builder.
	 * Any failure returns null, which the resolver passes on, so the factory loads the import
	 * itself.
	 */
	private static LSInput input(byte[] content, String systemId)
	{
		try {
			LSInput input = ((org.w3c.dom.ls.DOMImplementationLS) javax.xml.parsers.DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0")).createLSInput();
			input.setByteStream(new ByteArrayInputStream(content));
			input.setSystemId(systemId);
			return input;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param schemas the schema documents, imported ones before those that import them; an
	 *        import is resolved to the given document of its namespace, whatever its
	 *        schemaLocation
	 */
	public void validate(Document document, InputStream[] schemas) throws XmlSchemaException, XmlValidationException
	{
		Schema schema;
		try {
			Source[] sources = new Source[schemas.length];
			// A later schema with the same namespace replaces an earlier one here.
			final Map<String, byte[]> byNamespace = new HashMap<String, byte[]>();
			for (int i = 0; i < schemas.length; i++) {
				// The bytes are kept so one schema serves twice: as a source of the schema and as
				// the answer to an import.
				byte[] content = schemas[i].readAllBytes();
				Matcher m = TARGET_NAMESPACE.matcher(new String(content, "UTF-8"));
				if (m.find()) byNamespace.put(m.group(1), content);
				sources[i] = new StreamSource(new ByteArrayInputStream(content));
			}
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.setResourceResolver((type, namespace, publicId, systemId, baseURI) -> {
				// A null namespace, or one with no given schema, resolves to null and falls back
				// to the factory's own loading.
				byte[] content = namespace == null ? null : byNamespace.get(namespace);
				return content == null ? null : input(content, systemId);
			});
			schema = factory.newSchema(sources);
		} catch (Exception e) {
			throw new XmlSchemaException("Cannot read the schemas: " + e.getMessage(), e);
		}
		// A separate try keeps document errors apart from schema errors.
		try {
			schema.newValidator().validate(new DOMSource(document));
		} catch (Exception e) {
			throw new XmlValidationException("The document is not valid: " + e.getMessage(), e);
		}
	}
}
