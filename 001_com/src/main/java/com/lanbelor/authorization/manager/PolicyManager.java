package com.lanbelor.authorization.manager;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads and writes the XACML policies of the roles (attribute tianiPolicy of the role entries
 * below the IHE-ITI-PWP root of the organisation the connection works in), and reads the policy
 * templates of the modules (policyTemplate/policies.properties).
 */
public class PolicyManager extends PolicyBase {
	private static final long serialVersionUID = 1L;

	public static final String POLICY_ATTRIBUTE = "tianiPolicy";

	public PolicyManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @param module the module (instance)
	 * @param role the role whose stored policy is read, null for the module's template
	 * @return the policy, null if there is none
	 */
	public PolicyTemplate getPolicyTemplateFor(String module, String role) throws NamingException, IOException, TemplateException {
		if (role == null) {
			String resource = getPoliciesList().getProperty(module);
			if (resource == null) {
				return null;
			}
			InputStream in = getResource(resource);
			if (in == null) {
				in = readPolicyTemplateFromDisc(resource);
			}
			if (in == null) {
				return null;
			}
			try {
				return new PolicyTemplate(null, module, null, null, parse(new InputSource(in)));
			} finally {
				in.close();
			}
		}
		LdapContext dctx = openConnection();
		try {
			String dn = findRoleDN(dctx, module, role);
			Attributes entry = dn == null ? null : dctx.getAttributes(dn, new String[] {POLICY_ATTRIBUTE, "modifyTimestamp", "modifiersName", "entryCSN"});
			if (entry == null || entry.get(POLICY_ATTRIBUTE) == null) {
				return null;
			}
			PolicyTemplate template = new PolicyTemplate(role, module, dn, null,
					parse(new InputSource(new StringReader((String) entry.get(POLICY_ATTRIBUTE).get()))));
			setState(template, entry);
			return template;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the stored policy of the role as it is now, null if there is none
	 */
	public PolicyTemplate reloadPolicyTemplateFor(String module, String role) throws NamingException, IOException, TemplateException {
		return getPolicyTemplateFor(module, role);
	}

	/**
	 * Makes the template the policy of the role: names the module and role in it and points it at
	 * the role's entry; the entry of a renamed role (the template's DN names another role) is
	 * renamed, the entry of a new role is created.
	 */
	public void setPolicyTemplateFor(String module, String role, PolicyTemplate template) throws NamingException, IOException {
		template.setInstanceName(module);
		template.setRole(role);
		LdapContext dctx = openConnection();
		try {
			String dn = template.getDN();
			if (dn != null && dn.length() != 0 && !getNameFromNode(getNodeFromRDN(dn)).equals(role)) {
				String renamed = "cn=" + Rdn.escapeValue(role) + dn.substring(getNodeFromRDN(dn).length());
				dctx.rename(dn, renamed);
				template.setDN(renamed);
			} else if (dn == null || dn.length() == 0) {
				template.setDN(getAuthorizationRoleDN(dctx, module, role));
			}
		} finally {
			dctx.close();
		}
	}

	/**
	 * Removes the role's entry (with its policy and occupants).
	 */
	public void removePolicyTemplateRole(String module, String role) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findRoleDN(dctx, module, role);
			if (dn != null) {
				removeLdapEntryAndSubtree(dctx, dn);
			}
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the DNs of the users that hold the role
	 */
	public String[] getRoleOccupants(String module, String role) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findRoleDN(dctx, module, role);
			Attribute occupants = dn == null ? null : dctx.getAttributes(dn, new String[] {"roleOccupant"}).get("roleOccupant");
			String[] list = new String[occupants == null ? 0 : occupants.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = (String) occupants.get(i);
			}
			return list;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the DN of the module's role entry in the organisation, null if there is none
	 */
	private String findRoleDN(LdapContext dctx, String module, String role) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(), "(&(objectClass=tianiAuthorization)(cn={0}))",
				new Object[] {role}, SearchControls.SUBTREE_SCOPE, new String[] {"1.1"});
		for (String dn : entries.keySet()) {
			if (dn.toLowerCase().contains(",ou=" + module.toLowerCase() + ",ou=authorization roles,")) {
				return dn;
			}
		}
		return null;
	}

	/**
	 * Stores the policy in the role entry the template names.
	 * @param force false: if the template carries the modification time it was read with and the
	 *            entry has been changed since, nothing is written
	 * @return the template, with the entry's state after writing
	 */
	public PolicyTemplate writePolicy(PolicyTemplate template, boolean force) throws NamingException, IOException,
			TemplateException, ConcurrentModificationException {
		LdapContext dctx = openConnection();
		try {
			if (template.getDN() == null) {
				template.setDN(getAuthorizationRoleDN(dctx, template.getInstanceName(), template.getRole()));
			}
			String[] state = {"modifyTimestamp", "modifiersName", "entryCSN"};
			Attribute stored = dctx.getAttributes(template.getDN(), state).get("modifyTimestamp");
			if (!force && template.getModifyTimestamp() != null && stored != null
					&& !template.getModifyTimestamp().equals(stored.get())) {
				throw new ConcurrentModificationException("The policy of " + template.getDN() + " has been changed at "
						+ stored.get());
			}
			dctx.modifyAttributes(template.getDN(), new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(POLICY_ATTRIBUTE, serialize(template.getDocument())))});
			setState(template, dctx.getAttributes(template.getDN(), state));
			return template;
		} finally {
			dctx.close();
		}
	}

	private static void setState(PolicyTemplate template, Attributes entry) throws NamingException {
		template.setModifyTimestamp(value(entry, "modifyTimestamp"));
		template.setModifiersName(value(entry, "modifiersName"));
		template.setEntryCSN(value(entry, "entryCSN"));
	}

	private static String value(Attributes entry, String id) throws NamingException {
		Attribute a = entry.get(id);
		return a == null ? null : (String) a.get();
	}

	private static Document parse(InputSource in) throws TemplateException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new TemplateException("Policy not readable: " + e);
		}
	}

	private static String serialize(Document policy) throws TemplateException {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(policy), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new TemplateException("Policy not writable: " + e);
		}
	}
}
