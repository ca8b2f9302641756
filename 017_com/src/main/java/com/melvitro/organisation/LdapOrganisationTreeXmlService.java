/*
 * Builds an organisation hierarchy for a Flash client, starting at the connection's base DN. It
 * recursively searches one level at a time for organizations that are not pwdPolicy entries,
 * organizational units and devices. It makes a node for each entry, labelled from its o, ou or cn
 * attribute, and returns the serialized XML inside an LDAPTreeDTO. The connection comes from
 * LDAPConnectionMap and is closed in a finally block, and on failure the partially built tree is
 * still returned.
 */
package com.melvitro.organisation;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Device;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.ldap.LDAPTreeDTO;

import flashgateway.io.ASObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.w3c.dom.Element;

public class LdapOrganisationTreeXmlService {

	public LdapOrganisationTreeXmlService()
	{
		
	}
	
	public LdapConnection getLdapClient(ASObject aso) throws Exception
	{
		return LDAPConnectionMap.getInstance().getBaseConnection(aso);
	}
	
	public ASObject getOrganisationTree(ASObject aso) throws Exception
	{
		LdapConnection connection = getLdapClient(aso);
		// The root's label is the first RDN value of the base DN, while its data is the full base
		// DN.
		LdapOrganisationTreeXmlNode root = new LdapOrganisationTreeXmlNode(getNodeName(connection.getActualBaseDN()), connection.getActualBaseDN(), "root");
		
		LdapContext dctx = null;
		try
		{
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
	 * Returns parent filled with its sorted children, or null when dn is null or the search
	 * throws. In the null case the caller leaves the entry out.
	 */
	private LdapOrganisationTreeXmlNode getTree(LdapOrganisationTreeXmlNode parent, String dn, LdapContext dctx) throws Exception
	{
		if(dn == null)
		{
			return null;
		}
		
		NamingEnumeration<SearchResult> result = null;
		try
		{
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			result = dctx.search
			(
				dn, "(|(&(objectClass=organization)(!(objectClass=pwdPolicy)))(objectclass=organizationalUnit)(objectclass=device))", ctls
			);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		// HashMap to sort entries
		HashMap<String,SearchResult> map = new HashMap<String,SearchResult>();
		
		while(result.hasMore())
		{		
			SearchResult si = result.next();
			// Entries are keyed by their whole relative name, so sorting compares the attribute
			// type first. For example, "cn=x" sorts before "o=a".
			map.put(si.getName(), si);
		}
		 
		TreeMap<String,SearchResult> sort = new TreeMap<String,SearchResult>(map);
		
		Iterator<Map.Entry<String,SearchResult>> it = sort.entrySet().iterator();
		while(it.hasNext())
		{
			SearchResult si = it.next().getValue();
			
			String rdn = null;
			if(si.getName() != null && si.getName().length() != 0)
			{
				 // getNameInNamespace gives the full DN directly, instead of joining the relative
				 // name with dn.
				 rdn = si.getNameInNamespace();
			}
			else
			{
				rdn = dn;
			}
					
			// Create XML Node Structure and dig deeper
			String name = null;
			String type = null;
	
			// The type is chosen by which naming attribute is present, checked in the order o, ou,
			// cn, so an entry with both o and ou counts as an organisation. The label is the first
			// value of that attribute.
			if(si.getAttributes().get("o") != null)
			{
				name = new Organization(rdn, si.getAttributes()).getO()[0];
				type = "organisation";
			}
			else if(si.getAttributes().get("ou") != null)
			{
				name = new OrganizationalUnit(rdn, si.getAttributes()).getOU()[0];
				type = "organisationalUnit";
			}
			else if(si.getAttributes().get("cn") != null)
	 		{
				name = new Device(rdn, si.getAttributes()).getCN()[0];
				type = "device";
			}
			else
			{
				// Unknown, should not occur
				name = getNodeName(rdn);
				// Falls back to the first RDN value, and the resulting node gets no icon.
				type = "unknown";
			}
			
			LdapOrganisationTreeXmlNode node = new LdapOrganisationTreeXmlNode(name, rdn, type);
			LdapOrganisationTreeXmlNode child = getTree(node, rdn, dctx);

			if(child != null)
			{
				parent.addNode(child);
			}
		}
		return parent;
	}
	
	/**
	 * Returns the text between the first "=" and the first ",". For example, "o=example,dc=org"
	 * gives "example", and a DN with no comma yields everything after "=".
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
	 * Serializes the element subtree with no output format. An IOException is printed and the text
	 * written so far is returned.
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
