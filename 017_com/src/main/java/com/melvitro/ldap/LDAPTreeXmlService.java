/*
 * Serves LDAP directory browsing to a Flash client. getLDAPTree walks the directory from the
 * connection's base DN one level at a time, builds a nested XML item tree and returns it
 * serialized inside an LDAPTreeDTO. getAttributes reads one entry's attributes into a key/value
 * table. Each call gets a connection from LDAPConnectionMap for the request object, opens a
 * context and closes the connection in a finally block.
 */
package com.melvitro.ldap;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import flashgateway.io.ASObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.w3c.dom.Element;

public class LDAPTreeXmlService {

	public LDAPTreeXmlService()
	{
		
	}
	
	public LdapConnection getLDAPClient(ASObject aso) throws Exception
	{
		return LDAPConnectionMap.getInstance().getBaseConnection(aso);
	}
	
	public ASObject getLDAPTree(ASObject aso) throws Exception
	{
		LdapConnection connection = getLDAPClient(aso);
		// The root's label and data are both the full base DN, while child nodes are labelled with
		// getNodeName instead.
		LDAPTreeXMLNode root = new LDAPTreeXMLNode(connection.getActualBaseDN(), connection.getActualBaseDN(), "root");
		
		LdapContext dctx = null;
		try
		{
			// If connecting or walking fails, the error is printed and the tree built so far,
			// possibly just the root, is still serialized and returned.
			dctx = connection.connect(null);
			
			// Create XML Tree Structure
			getTree(root, connection.getActualBaseDN(), dctx);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(connection != null)
			{
				connection.close();
			}
		}
		
		// Serialize XML-Tree and send it to the client
		String xml = serializeXML(root.getElement());
		
		return (ASObject)new ASTranslator().toActionScript(new LDAPTreeDTO(xml));
	}
	
	/**
	 * Searches the direct children of dn, sorts them, builds a node for each, recurses into it and
	 * appends the finished node to parent. It returns parent, or null when dn is null or the
	 * search throws.
	 */
	private LDAPTreeXMLNode getTree(LDAPTreeXMLNode parent, String dn, LdapContext dctx) throws Exception
	{
		if(dn == null)
		{
			return null;
		}
		
		NamingEnumeration result = null;
		try
		{
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			result = dctx.search(dn, "(objectclass=*)", ctls);
		}
		catch(Exception e)
		{
			// Returning null makes the caller leave this entry, and everything below it, out of
			// the tree.
			return null;
		}
		
		// HashMap to sort entries
		HashMap<String,SearchResult> map = new HashMap<String,SearchResult>();
		
		while(result.hasMore())
		{		
			SearchResult sr = (SearchResult)result.next();
			
			// Sort on the node name only
			String sort_key = getNodeName(sr.getName());
			// Entries are keyed by their first RDN value only, so "cn=a" and "ou=a" collide and
			// only the last one put survives. For example, "cn=Smith" is keyed as "Smith".
			map.put(sort_key, sr);
		}
		 
		// TreeMap uses natural String order, which is case-sensitive, so "Zeta" sorts before
		// "alpha".
		TreeMap<String,SearchResult> sort = new TreeMap<String,SearchResult>(map);
		
		Iterator<Map.Entry<String,SearchResult>> it = sort.entrySet().iterator();
		while(it.hasNext())
		{
			SearchResult sr = it.next().getValue();
			
			String rdn = null;
			// The search result name is relative to dn, so appending ",dn" gives the full DN. For
			// example, "ou=Staff" under "o=example" becomes "ou=Staff,o=example". An empty name
			// refers to dn itself.
			if(sr.getName() != null && sr.getName().length() != 0)
			{
				 rdn = sr.getName()+","+dn;
			}
			else
			{
				rdn = dn;
			}
					
			// Create XML Node Structure and dig deeper
			LDAPTreeXMLNode node = new LDAPTreeXMLNode(getNodeName(rdn), rdn, "node");
			LDAPTreeXMLNode child = getTree(node, rdn, dctx);
			if(child != null)
			{
				parent.addNode(child);
			}
		}
		return parent;
	}
	
	/**
	 * Reads the entry named by the request's "dn" key and flattens every attribute into [id,
	 * value] rows, so a multi-valued attribute produces one row per value.
	 */
	public ASObject getAttributes(ASObject aso) throws Exception
	{
		String dn = (String)aso.get("dn");
		LdapConnection connection = getLDAPClient(aso);
		LdapContext dctx = null;
		Attributes attrs = null;
		
		try
		{
			dctx = connection.connect(null);
			
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			attrs = dctx.getAttributes(dn);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			// Unlike getLDAPTree, failures here are rethrown after being printed, so no partial
			// table is returned.
			throw e;
		} 
		finally
		{
			if(connection != null)
			{
				connection.close();
			}
		}
		
		Vector<String> keys = new Vector<String>();
		Vector values       = new Vector();
		
		Enumeration<?> e = attrs.getAll();
		while(e.hasMoreElements())
		{
			Attribute attribute = (Attribute)e.nextElement();
			if(attribute.size() == 0)
			{
				// Add Attribute key
				keys.add(attribute.getID());
				// Add Attribute value
				values.add(attribute.get());
			}
			else
			{
				for(int i=0;i < attribute.size();i++)
				{
					// Add Attribute key 
					keys.add(attribute.getID());
					// Add Attribute value
					values.add(attribute.get(i));
				}
			}
		}
		
		// String array to hold result (key, value)
		String[][] obj = new String[keys.size()][2];
		// Values stay index-aligned with keys. byte[] values are replaced by the text "Binary
		// Value", and all other values use toString.
		for(int i=0;i < keys.size();i++)
		{
			obj[i][0] = keys.get(i);
			Object o = values.get(i);
			if(o instanceof byte[])
			{
				obj[i][1] = "Binary Value";
			}
			else
			{
				obj[i][1] = o.toString();
			}
		}
		
		return (ASObject)new ASTranslator().toActionScript(new LDAPTreeDTO(obj));
	}
	
	/**
	 * Returns the text between the first "=" and the first ",". For example, "ou=Staff,o=example"
	 * gives "Staff" and "o=example" gives "example". If there is no "=", indexOf returns -1 and
	 * the substring starts at 0.
	 */
	private String getNodeName(String dn)
	{
		// Only for base-node
		if(dn.indexOf(",") == -1)
		{
			return dn.substring(dn.indexOf("=")+1, dn.length());
		}
		return dn.substring(dn.indexOf("=")+1, dn.indexOf(","));
	}
	
	/**
	 * Serializes only the given element and its subtree, with no output format. On an IOException
	 * the error is printed and whatever was already written is returned.
	 */
	private String serializeXML(Element node)
	{
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(writer, null);
		try
		{
			serializer.serialize(node);
		} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return writer.toString();
	}
}
