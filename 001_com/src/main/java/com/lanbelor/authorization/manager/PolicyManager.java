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
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(), "(&(objectClass=tianiAuthorization)(cn={0}))",
					new Object[] {role}, SearchControls.SUBTREE_SCOPE, new String[] {POLICY_ATTRIBUTE, "modifyTimestamp", "modifiersName", "entryCSN"});
			for (String dn : entries.keySet()) {
				Attribute policy = entries.get(dn).get(POLICY_ATTRIBUTE);
				if (policy == null || !dn.toLowerCase().contains(",ou=" + module.toLowerCase() + ",ou=authorization roles,")) {
					continue;
				}
				PolicyTemplate template = new PolicyTemplate(role, module, dn, null,
						parse(new InputSource(new StringReader((String) policy.get()))));
				setState(template, entries.get(dn));
				return template;
			}
			return null;
		} finally {
			dctx.close();
		}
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
