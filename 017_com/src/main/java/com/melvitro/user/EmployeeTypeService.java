/*
 * Collects authorization role names from LDAP for the login organisation of the calling Flash
 * session. getEmployeeTypeList walks down a fixed chain of entries: cn=IHE-ITI-PWP, then
 * ou=authorization roles, then ou=SpiritEHR. Finally it reads every tianiAuthorization entry below
 * the last one. Each role's cn becomes both label and value in a ConfigurationDTO converted to an
 * ActionScript object. A missing link at any step gives an empty list.
 */
package com.melvitro.user;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.applicationconfig.ConfigurationDTO;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class EmployeeTypeService					extends PolicyBase {

	private static final long serialVersionUID 		= 7874003159724972440L;
	
	public ASObject getEmployeeTypeList(ASObject aso) throws NamingException {
		List<String[]> labeledValues				= new ArrayList<String[]>();
		Hashtable<String, Attributes> entries		= new Hashtable<String, Attributes>();
		LdapContext dctx							= null;
		
		try {			
			LdapConnection connection				= LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
			dctx									= connection.connect(null);
			// Only this first search passes an explicit one-level scope; the later searches use
			// the inherited three-argument overload.
			Hashtable<String, Attributes> entry 	= getLdapEntries(dctx, connection.getActualBaseDN(), "(cn=IHE-ITI-PWP)", SearchControls.ONELEVEL_SCOPE, null);							
			
			if (entry == null || entry.size() == 0) return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
			
			// Hashtable key order is unspecified, so when several entries match, an arbitrary DN
			// is followed.
			entry									= getLdapEntries(dctx, (String)entry.keys().nextElement(), "(ou=authorization roles)");
			
			if (entry == null || entry.size() == 0) return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
			
			entry									= getLdapEntries(dctx, (String)entry.keys().nextElement(), "(ou=SpiritEHR)");
			
			if (entry == null || entry.size() == 0) return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
			
			String dn								= (String)entry.keys().nextElement();
			
			entries							= getLdapEntries(dctx, dn, "(objectclass=tianiAuthorization)");
			
			if (entries == null || entries.size() == 0) return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
		} catch (Exception e) {
		    e.printStackTrace();
		    // Any failure, naming or otherwise, is rethrown as a NamingException whose root cause
		    // keeps the original exception.
		    NamingException ne					= new NamingException(e.getMessage());
		    ne.setRootCause(e);
		    throw ne;
		} finally {
		    // Runs for the early returns too. The loop below uses only attributes already fetched,
		    // so it does not need the open context.
		    if (dctx != null) dctx.close();
		}
	
		Enumeration<String> e					= entries.keys();
	
		while (e.hasMoreElements()) {
		    String dn 							= (String)e.nextElement();
		    Attributes attrs 					= (Attributes)entries.get(dn);
		    // Reads the first value of cn. An entry without cn makes attrs.get return null, and
		    // the call ends in a NullPointerException.
		    String roleName						= (String)attrs.get("cn").get();
		    
		    labeledValues.add(new String[] {roleName, roleName });
		}
		
		return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
	}
	
}
