package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * The roots of the DICOM configuration in the directory.
 */
public class DicomBaseManager extends LdapActionHandler {
	private static final long serialVersionUID = 1L;

	public DicomBaseManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @return the DICOM configuration roots below each naming context of the directory
	 */
	public String[] getDicomConfigurationRoots(LdapContext dctx) throws NamingException {
		List<String> roots = new ArrayList<String>();
		for (String base : getBaseDNs(dctx)) {
			roots.addAll(getLdapEntries(dctx, base, "(objectClass=dicomConfigurationRoot)", SearchControls.SUBTREE_SCOPE,
					new String[] {"1.1"}).keySet());
		}
		return roots.toArray(new String[0]);
	}
}
