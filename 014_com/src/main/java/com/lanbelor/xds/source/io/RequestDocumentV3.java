/*
 * Rebuilds a parsed ebRIM 2.1 submit request as a new namespace-aware DOM. copy() deep-copies
 * every object under each list below the 2.1 root into one rim:RegistryObjectList, and renames
 * each element to rim: plus its local name. It recurses through child elements and passes each
 * parent's id down, so nested ExternalIdentifiers can point back to their object. localName() and
 * children() match elements whether or not the source DOM was parsed with namespaces.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.xds.metadata.Identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns an ebRIM 2.1 SubmitObjectsRequest (as MetadataCreator writes it) into the ebRIM 3.0
 * lcm:SubmitObjectsRequest of XDS.b: rim 3.0 elements in a RegistryObjectList, slots before
 * names, association types with their 3.0 prefixes, ExternalIdentifiers with their own IDs and
 * registryObject, and submission sets and folders marked by Classifications.
 */
public class RequestDocumentV3
{
	public static final String LCM30 = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String RIM30 = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	public Document createDocument(Document v2) throws ParserConfigurationException
	{
		return convertToV3(v2);
	}

	public Document convertToV3(Document v2) throws ParserConfigurationException
	{
		Element v2_root = v2.getDocumentElement();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document v3 = factory.newDocumentBuilder().newDocument();
		Element root = v3.createElementNS(LCM30, "lcm:SubmitObjectsRequest");
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rim", RIM30);
		v3.appendChild(root);
		Element list = v3.createElementNS(RIM30, "rim:RegistryObjectList");
		root.appendChild(list);
		// Only two levels are walked here: the root's child elements are the 2.1 object lists, and
		// their children are the top-level objects; anything deeper is reached through copy().
		for (Element v2_list : children(v2_root, null))
		{
			for (Element object : children(v2_list, null))
			{
				Element copy = copy(v3, object, null);
				list.appendChild(copy);
				String node = object.getAttribute("objectType");
				// A package with an objectType, such as the submission set or folder
				// MetadataCreator writes, loses that attribute. It gains a sibling Classification
				// whose classificationNode holds the old value and whose classifiedObject is the
				// package id.
				if ("RegistryPackage".equals(localName(object)) && node.length() != 0)
				{
					copy.removeAttributeNS(null, "objectType");
					Element c = v3.createElementNS(RIM30, "rim:Classification");
					c.setAttributeNS(null, "id", "urn:uuid:" + UUID.randomUUID());
					c.setAttributeNS(null, "classifiedObject", object.getAttribute("id"));
					c.setAttributeNS(null, "classificationNode", node);
					list.appendChild(c);
				}
			}
		}
		return v3;
	}

	private Element copy(Document v3, Element v2, String parent_id)
	{
		String name = localName(v2);
		Element e = v3.createElementNS(RIM30, "rim:" + name);
		NamedNodeMap attributes = v2.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr a = (Attr) attributes.item(i);
			// Namespace declarations, including the 2.1 default xmlns, are not copied, so no 2.1
			// namespace is carried into the 3.0 tree.
			if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !a.getName().startsWith("xmlns"))
				e.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
		}
		if ("Association".equals(name))
			e.setAttributeNS(null, "associationType", associationTypeV3(v2.getAttribute("associationType")));
		if ("ExternalIdentifier".equals(name))
		{
			// MetadataCreator writes each ExternalIdentifier with its scheme as id, so that id
			// repeats on every object; an id equal to the scheme is replaced by a fresh urn:uuid.
			if (e.getAttribute("id").equals(e.getAttribute("identificationScheme")))
				e.setAttributeNS(null, "id", "urn:uuid:" + UUID.randomUUID());
			e.setAttributeNS(null, "registryObject", parent_id);
		}
		List<Element> slots = new ArrayList<Element>();
		List<Element> others = new ArrayList<Element>();
		for (Node n = v2.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Child elements receive this element's id as parent_id, which becomes registryObject
			// when the child is an ExternalIdentifier; whitespace-only text is dropped.
			if (n.getNodeType() == Node.ELEMENT_NODE)
				(localName(n).equals("Slot") ? slots : others).add(copy(v3, (Element) n, v2.getAttribute("id")));
			else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() != 0)
				e.appendChild(v3.createTextNode(n.getNodeValue()));
		}
		// ebRIM 3.0 wants the slots first
		for (Element s : slots)
			e.appendChild(s);
		for (Element o : others)
			e.appendChild(o);
		return e;
	}

	/**
	 * "HasMember" gives the OASIS URN, "RPLC" gives "urn:ihe:iti:2007:AssociationType:RPLC", and a
	 * value already starting with "urn:" is kept.
	 */
	static String associationTypeV3(String type)
	{
		if (type.startsWith("urn:"))
			return type;
		if ("HasMember".equals(type))
			return "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
		return "urn:ihe:iti:2007:AssociationType:" + type;
	}

	static String localName(Node n)
	{
		// Without namespace info the prefix is cut off: "rim:Slot" gives "Slot"; with no colon,
		// indexOf returns -1 and substring(0) keeps the whole name.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n))))
				list.add((Element) n);
		}
		return list;
	}

	static boolean isPackageNode(String node)
	{
		return Identifier.SubmissionSet.equals(node) || Identifier.Folder.equals(node);
	}

}
