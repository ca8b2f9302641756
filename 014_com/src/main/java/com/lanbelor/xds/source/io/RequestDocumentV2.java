/*
 * Rewrites an ebRIM 3.0 SubmitObjectsRequest as a new ebRIM 2.1 document whose
 * rs:SubmitObjectsRequest root holds one LeafRegistryObjectList. Every registry object two levels
 * below the v3 root is copied in order by copy, which rebuilds elements recursively in the RIM 2.1
 * namespace. Classifications whose node passes RequestDocumentV3.isPackageNode are not copied;
 * their node becomes the objectType attribute of the RegistryPackage they classify. The input
 * document is only read, never changed.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.xds.source.metadata.MetadataCreator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns an ebRIM 3.0 lcm:SubmitObjectsRequest (e.g. an XDM METADATA.XML) into the ebRIM 2.1
 * form MetadataCreator writes, the reverse of RequestDocumentV3.
 */
public class RequestDocumentV2
{
	public Document convertToV2(Document v3) throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document v2 = factory.newDocumentBuilder().newDocument();
		Element root = v2.createElementNS(MetadataCreator.RS21, "rs:SubmitObjectsRequest");
		// Declares RIM 2.1 as the default namespace on the root, so the unprefixed RIM elements
		// below serialize without prefixes.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", MetadataCreator.RIM21);
		v2.appendChild(root);
		Element list = v2.createElementNS(MetadataCreator.RIM21, "LeafRegistryObjectList");
		root.appendChild(list);

		List<Element> objects = new ArrayList<Element>();
		// Collects the children of each list under the v3 root, so every registry object ends up
		// in the one v2 list whatever v3 list held it.
		for (Element v3_list : RequestDocumentV3.children(v3.getDocumentElement(), null))
			objects.addAll(RequestDocumentV3.children(v3_list, null));
		for (Element object : objects)
		{
			String node = object.getAttribute("classificationNode");
			// Dropped here because the loop below carries their node onto the package itself.
			if ("Classification".equals(RequestDocumentV3.localName(object)) && RequestDocumentV3.isPackageNode(node))
				continue;
			Element copy = copy(v2, object);
			if ("RegistryPackage".equals(RequestDocumentV3.localName(object)))
			{
				// Every object is scanned for each package; if several package classifications
				// match, the last one's node wins.
				for (Element c : objects)
				{
					if (c.getAttribute("classifiedObject").equals(object.getAttribute("id"))
							&& RequestDocumentV3.isPackageNode(c.getAttribute("classificationNode")))
						copy.setAttribute("objectType", c.getAttribute("classificationNode"));
				}
			}
			list.appendChild(copy);
		}
		return v2;
	}

	private Element copy(Document v2, Element v3)
	{
		String name = RequestDocumentV3.localName(v3);
		Element e = v2.createElementNS(MetadataCreator.RIM21, name);
		NamedNodeMap attributes = v3.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr a = (Attr) attributes.item(i);
			// Namespace declarations and the v3-only registryObject attribute are dropped; all
			// other attributes are copied by qualified name.
			if (!a.getName().startsWith("xmlns") && !a.getName().equals("registryObject"))
				e.setAttribute(a.getName(), a.getValue());
		}
		if ("Association".equals(name))
		{
			String type = v3.getAttribute("associationType");
			// Keeps only the part after the last colon, so
			// "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember" becomes "HasMember"; a
			// value with no colon stays whole.
			e.setAttribute("associationType", type.substring(type.lastIndexOf(':') + 1));
		}
		if ("ExternalIdentifier".equals(name))
			e.setAttribute("id", v3.getAttribute("identificationScheme"));
		List<Element> slots = new ArrayList<Element>();
		// Child elements are converted recursively and slots are held back to be placed later;
		// text is copied only when it is not whitespace.
		for (Node n = v3.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element child = copy(v2, (Element) n);
				if ("Slot".equals(name(child)))
					slots.add(child);
				else
					e.appendChild(child);
			}
			else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() != 0)
				e.appendChild(v2.createTextNode(n.getNodeValue()));
		}
		// ebRIM 2.1 wants the slots after Name and Description
		Node before = null;
		// Finds the first element child that is neither Name nor Description; when there is none,
		// before stays null and insertBefore appends the slots at the end.
		for (Node n = e.getFirstChild(); n != null && before == null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && !"Name".equals(name(n)) && !"Description".equals(name(n)))
				before = n;
		}
		for (Element s : slots)
			e.insertBefore(s, before);
		return e;
	}

	private static String name(Node n)
	{
		return RequestDocumentV3.localName(n);
	}
}
