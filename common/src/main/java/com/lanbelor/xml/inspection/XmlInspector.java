/*
 * Every public lookup delegates to find, which walks all descendants of the root element through
 * getElementsByTagName("*") and applies up to four tests in turn: local name, namespace, the
 * parent's local name and an optional attribute predicate. first calls find with firstOnly set, so
 * the scan stops at the first hit, while the list methods collect every match and append it to a
 * caller-supplied list. The mandatory check happens inside find, so single and list lookups fail
 * the same way. No state is kept, so calls are independent.
 */
package com.lanbelor.xml.inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds elements, attributes and text below an element. Elements are matched by local name, and
 * by namespace where one is given; "parent" names the element's parent. The search covers all
 * descendants in document order. Where a flag "mandatory" is given and true, finding nothing
 * throws IllegalArgumentException; otherwise null or an empty result is returned.
 */
public class XmlInspector
{
	public static String getAttributeValue(Node node, String name)
	{
		// Checking hasAttribute first keeps "absent" (null) apart from "present but empty" (""),
		// because getAttribute returns "" for a missing attribute; a null or non-element node also
		// yields null.
		if (!hasSpecificAttribute(node, name)) return null;
		return ((Element) node).getAttribute(name);
	}

	public static boolean hasSpecificAttribute(Node node, String name)
	{
		return node instanceof Element && ((Element) node).hasAttribute(name);
	}

	public static boolean getAttributeBooleanValue(Element element, String name, boolean defaultValue)
	{
		String value = getAttributeValue(element, name);
		// Absent or blank values fall back to the default; any other trimmed text counts as true
		// only when it equals "true" ignoring case, so "yes" or "1" give false.
		return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the attribute of the first descendant of that name, or null
	 */
	public static String getAttributeValueFromChildByNameAndAttribute(Element root, String childName, String attribute)
	{
		// When no descendant matches, the null element fails the instanceof test inside
		// getAttributeValue, so null comes back without a separate check.
		return getAttributeValue(getSpecificElementByName(root, childName), attribute);
	}

	/**
	 * @return the text of the first descendant of that name, or null
	 */
	public static String getContentByElementName(Element root, String name)
	{
		Element element = getSpecificElementByName(root, name);
		// getTextContent joins the text of all descendants, so for an element with child elements
		// this returns their text run together.
		return element == null ? null : element.getTextContent();
	}

	public static Element getSpecificElementByName(Element root, String name)
	{
		return first(root, null, name, null, null, false);
	}

	public static Element getSpecificElementByName(Element root, String name, boolean mandatory)
	{
		return first(root, null, name, null, null, mandatory);
	}

	public static Element getSpecificElementByName(Element root, String name, String namespace)
	{
		return first(root, null, name, namespace, null, false);
	}

	public static Element getSpecificElementByName(Element root, String name, String namespace, boolean mandatory)
	{
		return first(root, null, name, namespace, null, mandatory);
	}

	public static Element getSpecificElementByNameAndParent(Element root, String parent, String name)
	{
		return first(root, parent, name, null, null, false);
	}

	public static Element getSpecificElementByNameAndParent(Element root, String parent, String name, boolean mandatory)
	{
		return first(root, parent, name, null, null, mandatory);
	}

	public static Element getSpecificElementByNameAndParent(Element root, String parent, String name, String namespace)
	{
		return first(root, parent, name, namespace, null, false);
	}

	public static Element getSpecificElementByNameAndParent(Element root, String parent, String name, String namespace, boolean mandatory)
	{
		return first(root, parent, name, namespace, null, mandatory);
	}

	public static Element getSpecificElementByNameAndParentAndAttribute(Element root, String parent, String name, String attribute, String value)
	{
		return first(root, parent, name, null, attributeIs(attribute, value), false);
	}

	public static Element getSpecificElementByNameAndParentAndAttribute(Element root, String parent, String name, String namespace, String attribute, String value, boolean mandatory)
	{
		return first(root, parent, name, namespace, attributeIs(attribute, value), mandatory);
	}

	public static void getSpecificElementsByName(List<? super Element> result, Element root, String name)
	{
		// Matches are appended without clearing the list, so repeated calls accumulate results in
		// the same list.
		result.addAll(find(root, null, name, null, null, false, false));
	}

	public static void getSpecificElementsByName(List<? super Element> result, Element root, String name, String namespace)
	{
		result.addAll(find(root, null, name, namespace, null, false, false));
	}

	public static void getSpecificElementsByName(List<? super Element> result, Element root, String name, String namespace, boolean mandatory)
	{
		result.addAll(find(root, null, name, namespace, null, false, mandatory));
	}

	/**
	 * Elements of that name with the attribute set to the value, or with a child element of the
	 * attribute's name carrying an attribute of that value (as CDA's templateId root).
	 */
	public static void getSpecificElementsByNameAndAttribute(List<? super Element> result, Element root, String name, String attribute, String value, boolean mandatory)
	{
		Predicate<Element> own = attributeIs(attribute, value);
		// A section element, for example, matches with attribute "templateId" and value "X" either
		// when it has templateId="X" itself or when it has a direct templateId child with any
		// attribute equal to "X".
		result.addAll(find(root, null, name, null, e -> own.test(e) || childCarries(e, attribute, value), false, mandatory));
	}

	/** Elements of that name that have the attribute. */
	public static void getSpecificElementsByNameAndAttributeName(List<? super Element> result, Element root, String name, String namespace, String attribute, boolean mandatory)
	{
		// With a null namespace the namespace test is skipped, so elements of that name in any
		// namespace qualify.
		result.addAll(find(root, null, name, namespace, e -> e.hasAttribute(attribute), false, mandatory));
	}

	public static void getSpecificElementsByNameAndParent(List<? super Element> result, Element root, String parent, String name, boolean mandatory)
	{
		result.addAll(find(root, parent, name, null, null, false, mandatory));
	}

	public static void getSpecificElementsByNameAndParent(List<? super Element> result, Element root, String parent, String name, String namespace, boolean mandatory)
	{
		result.addAll(find(root, parent, name, namespace, null, false, mandatory));
	}

	private static Predicate<Element> attributeIs(String attribute, String value)
	{
		// The hasAttribute test stops a search for the value "" from matching elements that lack
		// the attribute, since getAttribute returns "" for them.
		return e -> e.hasAttribute(attribute) && e.getAttribute(attribute).equals(value);
	}

	private static boolean childCarries(Element element, String childName, String value)
	{
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are checked, compared by local name, so a matching element
			// nested deeper does not count.
			if (n.getNodeType() == Node.ELEMENT_NODE && childName.equals(localName(n))) {
				NamedNodeMap attributes = n.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					// Every attribute of the child is tested, so a match on root, extension or any
					// other attribute is accepted.
					if (value.equals(attributes.item(i).getNodeValue())) return true;
				}
			}
		}
		return false;
	}

	private static Element first(Element root, String parent, String name, String namespace, Predicate<Element> filter, boolean mandatory)
	{
		List<Element> found = find(root, parent, name, namespace, filter, true, mandatory);
		// The mandatory exception is raised inside find, so an empty list here only happens when
		// mandatory is false.
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> find(Element root, String parent, String name, String namespace, Predicate<Element> filter, boolean firstOnly, boolean mandatory)
	{
		List<Element> found = new ArrayList<Element>();
		if (root != null) {
			// The returned list holds the root's descendants in document order and excludes the
			// root itself, so the root can never be returned as a match.
			NodeList all = root.getElementsByTagName("*");
			// With firstOnly set, the loop condition ends the scan as soon as one element has been
			// added.
			for (int i = 0; i < all.getLength() && !(firstOnly && !found.isEmpty()); i++) {
				Element e = (Element) all.item(i);
				if (!name.equals(localName(e))) continue;
				if (namespace != null && !namespace.equals(e.getNamespaceURI())) continue;
				// Only the immediate parent is compared, so the root can act as that parent, and
				// an element directly under the document node never matches because its parent is
				// not an Element.
				if (parent != null && !(e.getParentNode() instanceof Element && parent.equals(localName(e.getParentNode())))) continue;
				if (filter != null && !filter.test(e)) continue;
				found.add(e);
			}
		}
		if (mandatory && found.isEmpty()) {
			// For example, name "id" with parent "patient" gives "No element id in patient found".
			throw new IllegalArgumentException("No element " + name + (parent == null ? "" : " in " + parent) + " found");
		}
		return found;
	}

	private static String localName(Node node)
	{
		// Nodes built without namespace support have a null local name, so the node name is used
		// instead; it can include a prefix, so "ns:foo" then does not match "foo".
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
