package com.lanbelor.xml.transformation;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Applies an XSLT stylesheet to a document, with the platform's XSLT processor or with Saxon
 * (which must then be on the class path).
 */
public class XmlTransformer
{
	public static final String SAXON_FACTORY = "net.sf.saxon.TransformerFactoryImpl";

	private final boolean useSaxon;

	private boolean secureProcessing;

	public XmlTransformer()
	{
		this(false);
	}

	public XmlTransformer(boolean useSaxon)
	{
		this.useSaxon = useSaxon;
	}

	/**
	 * @param secureProcessing true for a stylesheet that is not trusted: it may then call no
	 *            extension functions and load nothing from outside
	 */
	public void setSecureProcessing(boolean secureProcessing)
	{
		this.secureProcessing = secureProcessing;
	}

	public void transform(Document document, InputStream stylesheet, OutputStream out) throws TransformerException
	{
		transform(document, stylesheet, out, null);
	}

	/**
	 * @param parameters stylesheet parameters by name; may be null
	 */
	public void transform(Document document, InputStream stylesheet, OutputStream out, Map<String, ? extends Object> parameters) throws TransformerException
	{
		TransformerFactory factory = useSaxon ? TransformerFactory.newInstance(SAXON_FACTORY, null) : TransformerFactory.newInstance();
		if (secureProcessing) factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Transformer transformer = factory.newTransformer(new StreamSource(stylesheet));
		if (parameters != null) {
			for (Map.Entry<String, ? extends Object> p : parameters.entrySet()) {
				if (p.getValue() != null) transformer.setParameter(p.getKey(), p.getValue());
			}
		}
		transformer.transform(new DOMSource(document), new StreamResult(out));
	}
}
