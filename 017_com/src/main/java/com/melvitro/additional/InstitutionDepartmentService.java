/*
 * Lists and adds the organisational units of the logged-in user's organisation for a Flash client.
 * The list is read from the user object held in the login map. Adding searches the directory
 * through the login organisation's connection and creates an organizationalUnit entry only when no
 * unit with the same name, ignoring case, already exists.
 */
package com.melvitro.additional;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.lanbelor.user.dataobject.SpiritUser;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * <code>InstitutionDepartmentService</code> queries and adds the departments of the organization of the logged-in user.
 *
 */
public class InstitutionDepartmentService extends LdapActionHandler {
	private static final long serialVersionUID = -1226871183382872985L;

	/**
	 * Each call fetches the connection of the requesting user's login organisation from the shared
	 * map.
	 */
	private LdapConnection getLdapConnection(ASObject aso) throws Exception {
		return LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
	}

	/**
	 * Takes the first ou value of each unit in the order the organisation returns them; an
	 * organisation without units gives an empty table.
	 */
	public ASObject getInstitutionDepartmentList(ASObject aso) throws Exception {
		SpiritUser user = UserLoginMap.getInstance().getLoginUser(aso);

		OrganizationalUnit[] ou = user.getLoginOrganisation().getOrganisationalUnits();

		String[] units = new String[ou.length];
		for (int i = 0; i < ou.length; i++) units[i] = ou[i].getOU()[0]; 

		return (ASObject) new ASTranslator().toActionScript(new TableData(units));
	}

	public void setInstitutionDepartment(ASObject aso) throws Exception {
		// Only one name per call is taken, from the request's "data" entry, though the loop below
		// works on an array.
		String[] data = new String[] {(String)aso.get("data")};

		LdapContext dctx = null;
		try {
			LdapConnection connection = getLdapConnection(aso);
			dctx = connection.connect(null);

			// The search covers every organizationalUnit entry below the connection's base DN, not
			// only direct children of the organisation root where new units are added.
			Hashtable<String,Attributes> entries = getLdapEntries(dctx, connection.getActualBaseDN(), "(objectclass=organizationalUnit)");   
			for (int i = 0; i < data.length; i++) {
				boolean department_exist = false;

				Enumeration<String> e = entries.keys();
				while (e.hasMoreElements()) {
					String dn = e.nextElement();
					Attributes attrs = entries.get(dn);

					String unit_name = (String)attrs.get("ou").get();
					// Null-safe equality that uses String.equalsIgnoreCase, so names differing only in case
					// count as the same department.
					if (unit_name == null ? data[i] == null : unit_name.equalsIgnoreCase(data[i])) department_exist = true;
				}
				// For example, with "Radiology" stored, "radiology" adds nothing; "A,B" is escaped
				// to "A\,B", giving the DN "ou=A\,B," followed by the organisation root.
				if (!department_exist) {
					BasicAttribute objectclass = new BasicAttribute("objectclass");
					objectclass.add("organizationalUnit");
					objectclass.add("top");

					BasicAttributes attrs = new BasicAttributes();
					attrs.put(objectclass);
					attrs.put("ou", data[i]);

					// escape the value so it cannot alter the structure of the DN
					String rdn_value = data[i] == null ? null : Rdn.escapeValue(data[i]);
					// The new unit is added under the organisation of the login connection.
					addLdapEntry(dctx, "ou=" + rdn_value + "," + new LdapActionHandler(connection).getOrganizationRoot(), attrs);
				}			
			}
		} finally {
			// Closing in finally releases the context even when a search or add throws.
			if (dctx != null) dctx.close();
		}
	}
}
