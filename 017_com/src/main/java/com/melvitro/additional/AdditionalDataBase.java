package com.melvitro.additional;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

/**
 * This class implements methods to locate and create the LDAP containers of Additional Data.
 *
 */
public class AdditionalDataBase extends ConfigurationBase {
	private static final long serialVersionUID = -4727339689325566577L;


	/**
	 * Creates the instance for the given LDAP connection.
	 */
	public AdditionalDataBase(LdapConnection connection) {
		super(connection);
	}
	
	/**
	 * Looks up the root container of Additional Data and creates it if it does not exist yet.
	 * 
	 * @return the DN of the Root Container of Additional Data.
	 * @throws NamingException if there is a problem looking up the entries.
	 * @throws IOException if there is a problem accessing the directory.
	 */
	public String getTianiDefaultAdditionalDataRootDN() throws NamingException, IOException {
		// The context is opened here and always closed in the finally block.
		LdapContext dctx = null;

		try {
			// open connection
			dctx = openConnection();

			// Search for the root
			String old_parent = getTianiDefaultDataRootDN(dctx);
			// Searches below the default data root for the Additional Data root object class.
			Hashtable<String, Attributes> entry = getLdapEntries(dctx, old_parent, "(objectClass=tianiAdditionalDataRoot)");
			// If nothing is found, the root is created under the default data root and its new DN
			// is returned.
			if (entry.size() == 0) {
				return createTianiAdditionalDataRoot(dctx, getTianiDefaultDataRootDN(dctx), "tianiAdditionalDataRoot");
			} else {
				// If there are several matches, Hashtable key order decides which DN is returned.
				return (String)entry.keys().nextElement();
			}
		} finally {
			if (dctx != null) dctx.close();
		}
	}

	/**
	 * This method creates the root container object that holds the Additional Data.
	 * 
	 * @param dctx the connection to the ldap directory
	 * @param parent_dn the DN under which the container is created
	 * @param object_class the object class of the container
	 * @return the DN of the created container.
	 * @throws NamingException if there is a problem creating the entry.
	 * @throws IOException if there is a problem accessing the directory.
	 */
	private String createTianiAdditionalDataRoot(LdapContext dctx, String parent_dn, String object_class) throws NamingException, IOException {
		// build attributes
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		// The requested object class is stored together with "top".
		objectclass.add(object_class);
		objectclass.add("top");

		BasicAttributes attrs = new BasicAttributes();
		attrs.put(objectclass);
		attrs.put(new BasicAttribute("cn", "Additional Data"));

		// The added DN and the returned DN come from the same string. For example, parent "o=x"
		// gives "cn=Additional Data,o=x".
		addLdapEntry(dctx, "cn=Additional Data," + parent_dn, attrs);

		return "cn=Additional Data," + parent_dn;
	}

	/**
	 * This method creates a table entry for Additional Data.
	 * 
	 * @param dctx the connection to the ldap directory
	 * @param parent_dn the DN under which the table is created
	 * @param tablename the name of the table
	 * @return the DN of the created table.
	 * @throws NamingException if there is a problem creating the entry.
	 * @throws IOException if there is a problem accessing the directory.
	 */
	protected String createTianiAdditionalDataTable(LdapContext dctx, String parent_dn, String tablename) throws NamingException, IOException {
		// build attributes
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("tianiAdditionalDataTable");
		objectclass.add("top");

		BasicAttributes attrs = new BasicAttributes();
		attrs.put(objectclass);
		attrs.put(new BasicAttribute("tablename", tablename));

		// For example, table "StationName" under D is added and returned as
		// "tablename=StationName,D".
		addLdapEntry(dctx, "tablename=" + tablename + "," + parent_dn, attrs);

		return "tablename=" + tablename + "," + parent_dn;
	}

}
