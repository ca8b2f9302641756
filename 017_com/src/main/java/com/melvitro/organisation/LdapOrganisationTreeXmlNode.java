/*
 * Builds one "item" element in its own DOM document, carrying label, data and type attributes plus
 * an "icon" attribute chosen from the type. Nodes are nested by deep-importing finished child
 * elements under the root. writeXML emits the owning document as indented UTF-8.
 */
package com.melvitro.organisation;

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

public class LdapOrganisationTreeXmlNode
{
	private DocumentBuilder builder = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder();
	
    protected Document document	= builder.newDocument();
    /**
     * The root is created and attached while the fields initialize, so it already exists when the
     * constructor sets its attributes.
     */
    protected Element  root		= (Element) document.appendChild(document.createElement("item"));

    public LdapOrganisationTreeXmlNode(String name, String dn, String type) throws Exception
    {
    	root.setAttribute("label", name);
    	root.setAttribute("data", dn);
    	root.setAttribute("type", type);
    	
    	// "organisation" and "root" map to icon "o", "organisationalUnit" maps to "ou" and
    	// "device" maps to "device". Any other type, such as "unknown", gets no icon attribute.
    	// type must not be null, because equals is called on it.
    	if(type.equals("organisation") || type.equals("root"))
    	{
    		root.setAttribute("icon", "o");
    	}
    	else if(type.equals("organisationalUnit"))
    	{
    		root.setAttribute("icon", "ou");
    	}
    	else if(type.equals("device"))
    	{
    		root.setAttribute("icon", "device");
    	}
    }

    public Element getElement()
    {
    	return root;
    }
    
    public void addNode(LdapOrganisationTreeXmlNode node)
    {
    	// The deep copy means the child must be complete before it is added, since later edits to
    	// it do not appear here.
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
