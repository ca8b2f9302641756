package com.lanbelor.cda.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The HL7 CDA R2 document.
 */
public class ClinicalDocument {

	public static final String NAMESPACE = "urn:hl7-org:v3";

	/**
	 * @return whether the document is a CDA: root ClinicalDocument in the HL7 v3 namespace
	 */
	public static boolean isCda(Document xmlDocument) {
		Element elemRoot = xmlDocument != null ? xmlDocument.getDocumentElement() : null;
		if( elemRoot == null )
			return false;
		String strName = elemRoot.getLocalName() != null ? elemRoot.getLocalName() : elemRoot.getNodeName();
		return strName.equals("ClinicalDocument") && NAMESPACE.equals(elemRoot.getNamespaceURI());
	}
}
