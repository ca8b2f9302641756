/*
 * Produces a label/value table of organisations for a multi-value configuration field. It searches
 * the whole subtree under the configured root DN for organization entries and wraps each one in an
 * ExtendedOrganisation. It keeps one [o, OID] pair for each distinct organisation name that has a
 * non-empty OID, and returns null if the search or any processing throws. main runs the lookup and
 * prints the pairs.
 */
package com.melvitro.organisation;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

public class LdapOrganisationList extends MultiValueClass
{

	@Override
	public String[][] getLabeledMultiValues()
	{
		return getLabeledMultiValues("");
	}

	@Override
	public String[][] getLabeledMultiValues(String parameter)
	{
		// Each element is a 1x2 array holding one [name, OID] pair, and the list keeps the order
		// in which entries were first found.
		List<String[][]> list = new ArrayList<String[][]>();
		
		LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
		NamingEnumeration result = null;
		LdapContext dctx = null;	
		
		try
		{
			dctx = connection.connect(null);
			
			// User ObjectClass-filtering
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			result = dctx.search(connection.getLdapConfiguration().getRootDN(), "objectclass=organization", ctls);
			
			while(result.hasMore())
			{
				 SearchResult si = (SearchResult)result.next();	
				 
				 // Entries whose relative name contains "IHE-ITI-PWP", in any letter case, are
				 // skipped.
				 if(si.getName().toUpperCase().contains("IHE-ITI-PWP"))
				 {
					 continue;
				 }
				 
				 // Part of standard ldapdefinition
				 if(si.getAttributes().get("objectclass").contains(new String("dcObject")))
				 {
					 ExtendedOrganisation ext = new ExtendedOrganisation(connection.getLdapConfiguration().getRootDN(), si.getAttributes());
					 
					 // Make sure we don't add duplicates
					 boolean org_allready_added = false;
					 for(int i=0;i < list.size();i++)
					 {
						// Only the first o value is compared, so a later entry with the same name
						// but a different OID is dropped.
						if(Objects.equals(list.get(i)[0][0], ext.getO()[0]))
						{
							org_allready_added = true;
						}
					 }
					 if(org_allready_added == false && ext.getOID() != null && ext.getOID().length() != 0)
					 {
						 list.add(new String[][] { { ext.getO()[0], ext.getOID() } });
					 }
				 }
				
				 
				 // The root entry comes back with an empty relative name and is only picked up by
				 // the dcObject block above.
				 if(si.getName() == null || si.getName().length() == 0)
				 {
					// For ROOT node
					continue;
				 }
				 
				 // Part of standard ldapdefinition
				 ExtendedOrganisation ext = new ExtendedOrganisation(si.getName(), si.getAttributes());
				
				 // Make sure we don't add duplicates
				 boolean org_allready_added = false;
				 for(int i=0;i < list.size();i++)
				 {
					 if(Objects.equals(list.get(i)[0][0], ext.getO()[0]))
					 {
						org_allready_added = true;
					 }
				 }
				 if(org_allready_added == false && ext.getOID() != null && ext.getOID().length() != 0)
				 {
					 list.add(new String[][] { { ext.getO()[0], ext.getOID() } });
				 }
			}
			
		} catch ( Exception e )
		{
			e.printStackTrace();
			// Any failure discards the partial list and returns null, which main checks for.
			return (String[][])null;
		}
		finally
		{
			if(connection != null)
			{
				try
				{
					// Close errors are swallowed so they cannot replace the computed result or the
					// null return.
					connection.close();
				}
				catch (Exception e)
				{
					// IGNORE
				}
			}
		}
		
		// Flattens the 1x2 wrappers into a plain n x 2 table, with the label in column 0 and the
		// OID in column 1.
		String[][] labeled_values = new String[list.size()][2];
		for(int i=0;i < labeled_values.length;i++)
		{
			labeled_values[i][0] = list.get(i)[0][0];
			labeled_values[i][1] = list.get(i)[0][1];
		}
		
		return labeled_values;
	}
	
	public static void main(String[] args)
	{
		LdapOrganisationList list = new LdapOrganisationList();
		String[][] o = list.getLabeledMultiValues("");
		if(o == null)
		{
			System.out.println("Search failed");
			return;
		}
		System.out.println(o.length);
		for(int i=0;i < o.length;i++)
		{
			System.out.println(o[i]);
			System.out.println(o[i][0]);
			System.out.println(o[i][1]);
		}
	}
}
