package com.melvitro.additional;

import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * Reads and writes the values of named tables below the Additional Data root.
 */
public class LDAPAdditionalDataClient extends AdditionalDataBase {
	private static final long serialVersionUID = -8368932926565546037L;

	public LDAPAdditionalDataClient(LdapConnection connection) {
		super(connection);
	}

	public String[] getAdditionalData(String tablename) throws NamingException, IOException {
		Hashtable<String, Attributes> entry = null;
		LdapContext dctx = null;

		try {
			dctx = openConnection();
			// path to table
			// The root lookup opens its own connection and creates the root if it is missing,
			// so even a read can create it. Any failure in this lookup is passed to the caller.
			entry = getLdapEntries(dctx, getTianiDefaultAdditionalDataRootDN(), "(tablename=" + escapeFilterValue(tablename) + ")");
			// An unknown table gives an empty array, not an exception.
			if (entry == null || entry.size() == 0) return new String[0];

			// Values are the tianiTableData entries below the first matching table.
			entry = getLdapEntries(dctx, (String)entry.keys().nextElement(), "(objectclass=" + "tianiTableData" + ")");

			// returns all entries found
			String[] data = new String[entry.size()];
			// The array is sized to the result count and filled in Hashtable order, so the order
			// of values is not stable.
			int counter = 0; 
			Enumeration<String> e = entry.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				Attributes attrs = entry.get(dn);
				data[counter++] = (String)attrs.get("data").get();
			}

			return data;
		} finally {
			if (dctx != null) dctx.close();
		}
	}

	public void writeAdditionalData(String tablename, String[] data) throws NamingException, IOException {
		LdapContext dctx = null;

		try {
			dctx = openConnection();
			// Search for the root
			String dn = getTianiDefaultAdditionalDataRootDN();

			// The table is created on the first write.
			if (!isAttributeEntryExisting(dctx, dn, "(tablename=" + escapeFilterValue(tablename) + ")")) {
				createTianiAdditionalDataTable(dctx, dn, tablename);
			}

			Hashtable<String, Attributes> entry = getLdapEntries(dctx, dn, "(tablename=" + escapeFilterValue(tablename) + ")");
			for (int i = 0; i < data.length; i++) {
				// If the data does not exist, add them
				if (!isAttributeEntryExisting(dctx, (String)entry.keys().nextElement(), "data=" + escapeFilterValue(data[i]))) {
					// build attributes
					BasicAttribute objectclass = new BasicAttribute("objectclass");
					objectclass.add("tianiTableData");
					objectclass.add("top");

					BasicAttributes attrs = new BasicAttributes();
					attrs.put(objectclass);
					attrs.put("data", data[i]);

					// escape the value so it cannot alter the structure of the DN
					String rdn_value = data[i] == null ? null : Rdn.escapeValue(data[i]);
					addLdapEntry(dctx, "data=" + rdn_value + "," + (String)entry.keys().nextElement(), attrs);
				}
			}
		} finally {
			if (dctx != null) dctx.close();
		}
	}

	/**
	 * Escapes the characters with special meaning in an LDAP search filter value.
	 */
	private static String escapeFilterValue(String value) {
		// A null value is returned unchanged.
		if (value == null) return null;

		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Each special character becomes a backslash and two hex digits. For example, "a*b"
			// becomes "a\2ab".
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
