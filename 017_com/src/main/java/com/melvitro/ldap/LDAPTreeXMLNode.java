/*
 * Builds one "item" element that carries label, data and type attributes, and keeps it in a DOM
 * document of its own. A tree is grown by importing other nodes' elements as deep copies under
 * this root, and writeXML writes the owning document as indented UTF-8.
 */
package com.melvitro.ldap;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LDAPTreeXMLNode
{
	private DocumentBuilder builder = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder();
	
    protected Document document	= builder.newDocument();
    /**
     * The root element is created and attached while the fields initialize, before the constructor
     * body runs, so the constructor only has to set its attributes.
     */
    protected Element  root		= (Element) document.appendChild(document.createElement("item"));

    public LDAPTreeXMLNode(String name, String dn, String type) throws Exception
    {
    	root.setAttribute("label", name);
    	root.setAttribute("data", dn);
    	root.setAttribute("type", type);
    }

    public Element getElement()
    {
    	return root;
    }
    
    public void addNode(LDAPTreeXMLNode node)
    {
    	// importNode copies the whole subtree into this document. A child must therefore be fully
    	// built before it is added, because later changes to it do not show up here.
    	Node n = document.importNode(node.getElement(), true);
    	root.appendChild(n);
    }

    public void writeXML(OutputStream stream) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(new OutputStreamWriter(stream,"utf-8")));
    }

}
