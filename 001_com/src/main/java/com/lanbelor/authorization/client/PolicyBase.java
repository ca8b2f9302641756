package com.lanbelor.authorization.client;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class PolicyBase extends LdapActionHandler {
	private static final long serialVersionUID = -5115896463975649666L;

	public PolicyBase() {
		super();
	}

	/**
	 * 
	 * @param connection
	 */
	public PolicyBase(LdapConnection connection) {
		super(connection);
	}




	/**
	 * Removes the IHE ITI PWP Root node.
	 * @throws IOException 
	 */
	public void removePWPRoot() throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();

			// This deletes the PWP root together with everything beneath it: roles, modules, and
			// user groups. The finally block always closes the context.
			removeLdapEntryAndSubtree(dctx, "cn=IHE-ITI-PWP," + getBaseDN() );

		}finally{
			if (dctx != null){
				dctx.close();
			}
		}
	}

	
	protected String getPWPRootDN(LdapContext dctx) throws NamingException{
	    return getPWPRootDN(dctx, false);
	}
	
	/**
	 * Returns the dn of the standard IHE-ITI-PWP root node. If this root node
	 * doesn't exist it will be created.
	 * @param dctx
	 * @param isAddOnlyUserData if true, the policy nodes are not created
	 * @return
	 * @throws NamingException
	 */
	protected String getPWPRootDN(LdapContext dctx, boolean isAddOnlyUserData) throws NamingException{
		/*
		 * Check if the IHE-ITI-PWP root exists and create it if necessary.
		 */
		String pwpRootDN = null;
		Hashtable<String,Attributes> entry = getLdapEntries(dctx, getOrganizationRoot(), "(cn=IHE-ITI-PWP)", SearchControls.ONELEVEL_SCOPE, null);
		if (entry == null || entry.size() == 0) {
			pwpRootDN = createPWPRoot(dctx, getOrganizationRoot());
		} else {
			// If several entries match, the first key in the hashtable is used; hashtable order is
			// unspecified.
			pwpRootDN = entry.keys().nextElement();
		}
		
		// Policy nodes are created only when the context is authenticated, the TianiAuthorization
		// object class is available, and add-only-user-data mode is off.
		if (isAuthenticated(dctx) && fetchObjectClass(dctx, "TianiAuthorization") && !isAddOnlyUserData){
			createPolicyNodes(dctx, pwpRootDN);
		}
	

		return pwpRootDN;
	}



	/**
	 * Checks whether the context uses an authentication mechanism other than 'none'.
	 * 
	 * @param dctx
	 */
	private boolean isAuthenticated(LdapContext dctx) throws NamingException {
		String authentication = (String) dctx.getEnvironment().get(Context.SECURITY_AUTHENTICATION);
		// A null, empty or "none" authentication mechanism counts as not authenticated.
		if (authentication != null && authentication.length() != 0 && !authentication.equals("none")) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * Creates the authorization roles root and a node for every available module.
	 * 
	 * @param dctx
	 * @param pwp_root_dn
	 */
	private void createPolicyNodes(LdapContext dctx, String pwp_root_dn) throws NamingException{
		String authorization_root_dn = null;
		
		Hashtable<String,Attributes> entry = getLdapEntries(dctx, pwp_root_dn, "(ou=authorization roles)");
		if (entry == null || entry.size() == 0) {
			authorization_root_dn = createAuthorizationRolesRoot(dctx, pwp_root_dn);
		} else {
			authorization_root_dn = entry.keys().nextElement();
		}
		
		/*
		 * Create all modules which are currently available
		 */
		String[] policies = getAvailablePolicies();

		// Existing module nodes are left untouched; only modules with a resolvable template and no
		// node yet are added.
		for (int i = 0; i < policies.length; i++) {
			String module = policies[i];
			// Module names are escaped so that characters such as '*' or '(' in a name match
			// literally instead of acting as filter syntax.
			entry = getLdapEntries(dctx, authorization_root_dn, "(ou=" + escapeFilterValue(module) + ")");

			if (entry == null || entry.size() == 0) {
				createAuthorizationModule(dctx, authorization_root_dn, module);
			}
		}
	}

	/**
	 * Returns the common node for all agents and authenticators. If it doesn't
	 * exist it will be created.
	 * 
	 * @param dctx
	 * @throws NamingException
	 */
	protected String getActiveUsersRootDN(LdapContext dctx) throws NamingException {
		// getPWPRootDN may also create the authorization roles root and the module nodes as a side
		// effect.
		String pwp_root = getPWPRootDN(dctx);

		// Check if active_users root exists
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(cn=active users)");

		if (entry == null || entry.size() == 0) {
			return createActiveUsersRoot(dctx, pwp_root);
		} else {
			return entry.keys().nextElement();
		}
	}

	/**
	 * Returns the legal_authenticator root node. If this node doesn't exist, it
	 * will be created.
	 * 
	 * @param dctx
	 * @return
	 * @throws NamingException
	 */
	protected String getLegalAuthenticatorsRootDN(LdapContext dctx) throws NamingException {
		String pwp_root = getPWPRootDN(dctx);

		// Check if authentication root exists
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(cn=legal authenticators)");

		if (entry == null || entry.size() == 0) {
			return createLegalAuthenticatorsRoot(dctx, pwp_root);
		} else {
			return entry.keys().nextElement();
		}
	}

	/**
	 ** Returns the authorization_root node. If this node doesn't exist, it will
	 * be created. Returns null if the context is not authenticated or the
	 * TianiAuthorization object class is not available.
	 * 
	 * @param dctx
	 * @return
	 * @throws NamingException
	 */
	protected String getAuthorizationRolesRootDN(LdapContext dctx) throws NamingException {
	    // This returns null for unauthenticated contexts or when the TianiAuthorization object
	    // class is missing, and creates nothing in that case.
	    if (isAuthenticated(dctx) && fetchObjectClass(dctx, "TianiAuthorization")) {
    	    String pwp_root = getPWPRootDN(dctx);
    
    		// Check if authorization root exists
    		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(ou=authorization roles)");
    
    		if (entry == null || entry.size() == 0) {
    			return createAuthorizationRolesRoot(dctx, pwp_root);
    		} else {
    			return entry.keys().nextElement();
    		}
        } else {
            return null;
        }
	}

	/**
	 * Returns the module_root node of the given module. If this node doesn't
	 * exist, it will be created.
	 * 
	 * @param dctx
	 * @param module
	 * @return
	 * @throws NamingException
	 */
	protected String getAuthorizationModuleRootDN(LdapContext dctx, String module) throws NamingException {
		String roles_root = getAuthorizationRolesRootDN(dctx);
		if (roles_root == null) {
			throw new NamingException("Authorization roles root is not available for this context");
		}

		// Check if the requested module_root exists
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, roles_root, "(ou=" + escapeFilterValue(module) + ")");

		if (entry == null || entry.size() == 0) {
			return createAuthorizationModule(dctx, roles_root, module);
		} else {
			return entry.keys().nextElement();
		}
	}

	/**
	 * Returns the role node of the given module and rolename. If this node
	 * doesn't exist, it will be created.
	 * 
	 * @param dctx
	 * @param module
	 * @param role
	 * @return
	 * @throws NamingException
	 */
	protected Hashtable<String, Attributes> getAuthorizationRole(LdapContext dctx, String module, String role) throws NamingException {
		String module_root = getAuthorizationModuleRootDN(dctx, module);

		// Check if the given authorizationRole exists
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, module_root, "(cn=" + escapeFilterValue(role) + ")");

		if (entry == null || entry.size() == 0) {
			return createAuthorizationRole(dctx, module_root, role);
		} else {
			// An existing role is returned as the search result, while a new one is returned as a
			// one-entry table built locally. Both are keyed by DN.
			return entry;
		}
	}

	/**
	 * Returns the distinguished name of the role node of the given module and
	 * rolename. If this node doesn't exist, it will be created.
	 * 
	 * @param dctx
	 * @param module
	 * @param role
	 * @return
	 * @throws NamingException
	 */
	protected String getAuthorizationRoleDN(LdapContext dctx, String module, String role) throws NamingException{
		Hashtable<String, Attributes> entry = getAuthorizationRole(dctx, module, role);
		// The first key is taken as the role's DN, which relies on the table never being empty.
		return entry.keys().nextElement();
	}

	
	/**
	 * Creates the role node of the given application and rolename below the
	 * given organisation, if it doesn't exist yet.
	 * 
	 * @param organisationDN
	 * @param application
	 * @param role
	 * @throws NamingException
	 */
	public void createAuthorizationRole(String organisationDN, String application, String role) throws NamingException, IOException, TemplateException,
	ConcurrentModificationException, TemplateAvailabilityException, ConfigurationException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			// The role is created below the given organisation rather than the connection's base
			// DN. The context is closed even if creation fails.
			getAuthorizationRoleDN(dctx, organisationDN, application, role);
		}finally{
			if (dctx != null){
				dctx.close();
			}
		}
	}
	
	
	/**
	 * Returns the role node of the given module and rolename. If this node
	 * doesn't exist, it will be created.
	 * 
	 * @param dctx
	 * @param organisation_dn
	 * @param module
	 * @param role
	 * @return
	 * @throws NamingException
	 */
	protected String getAuthorizationRoleDN(LdapContext dctx, String organisation_dn, String module, String role) throws NamingException, IOException,
	TemplateException, ConcurrentModificationException, TemplateAvailabilityException, ConfigurationException {
		
		/*
		 * Check if the IHE-ITI-PWP root exists and create it if necessary.
		 */
		String pwp_root = null;
		// Only direct children of the organisation are searched (one level), and the PWP root is
		// created there if absent. This path never calls createPolicyNodes.
		Hashtable<String,Attributes> entry = getLdapEntries(dctx, organisation_dn, "(cn=IHE-ITI-PWP)", SearchControls.ONELEVEL_SCOPE, null);
		if (entry == null || entry.size() == 0) {
			pwp_root = createPWPRoot(dctx, organisation_dn);
		} else {
			pwp_root = entry.keys().nextElement();
		}
		
		//Get authorization roles
		String authorization_root_dn = null;

		entry = getLdapEntries(dctx, pwp_root, "(ou=authorization roles)");
		if (entry == null || entry.size() == 0) {
			authorization_root_dn = createAuthorizationRolesRoot(dctx, pwp_root);
		} else {
			authorization_root_dn = entry.keys().nextElement();
		}
		
		//Get module
		String modules_root_dn = null;
		entry = getLdapEntries(dctx, authorization_root_dn, "(ou=" + escapeFilterValue(module) + ")");
		if (entry == null || entry.size() == 0) {
			modules_root_dn = createAuthorizationModule(dctx, authorization_root_dn, module);
		} else {
			modules_root_dn =  entry.keys().nextElement();
		}

		//Get role
		entry = getLdapEntries(dctx, modules_root_dn, "(cn=" + escapeFilterValue(role) + ")");
		if (entry == null || entry.size() == 0) {
			LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
			PolicyManager manager = new PolicyManager(connection);
			// The role-specific template is looked up before the connection's base DN is switched
			// to the organisation. The generic fallback lookup and the later write use a manager
			// built after the switch.
			PolicyTemplate template = manager.getPolicyTemplateFor(module, role);
			connection.setActualBaseDN(organisation_dn);
			// The manager is rebuilt so that it uses the connection after setActualBaseDN has been
			// applied; the earlier instance was created with the previous base DN.
			manager = new PolicyManager(connection);
			
			if (template == null){
				template = manager.getPolicyTemplateFor(module, null);
			}
			// This throws before any role node is created, so a missing template leaves no role
			// entry without a policy.
			if (template == null){
				throw new TemplateAvailabilityException("No policy template found for module: " + module + " role: " + role + " organization: " + organisation_dn);
			}
			
			// createAuthorizationRole returns a table with exactly one key, the new role's DN, so
			// nextElement() yields that DN.
			String authorizationRoleDN = createAuthorizationRole(dctx, modules_root_dn, role).keys().nextElement();
			template.setDN(authorizationRoleDN);
			template.setInstanceName(module);
			template.setRole(role);
			// The template carries the new role's DN, module and role, so the policy is written at
			// the node just created.
			manager.writePolicy(template, false);
			return authorizationRoleDN;
		} else {
			return entry.keys().nextElement();
		}
	}
	
	
	

	/**
	 * Creates the needed PWP root node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private String createPWPRoot(LdapContext dctx, String parent_dn) throws NamingException {
		// The person object class requires sn, so sn is set alongside cn.
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("person");
		objectclass.add("top");

		BasicAttributes pwp_root = new BasicAttributes();
		pwp_root.put(objectclass);
		pwp_root.put(new BasicAttribute("cn", "IHE-ITI-PWP"));
		pwp_root.put(new BasicAttribute("sn", "IHE-ITI-PWP"));

		// Add entry
		addLdapEntry(dctx, "cn=IHE-ITI-PWP," + parent_dn, pwp_root);
		return "cn=IHE-ITI-PWP," + parent_dn;
	}

	/**
	 * Creates the needed active users root node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private String createActiveUsersRoot(LdapContext dctx, String parent_dn) throws NamingException {
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("groupOfNames");
		objectclass.add("top");

		BasicAttributes user_account = new BasicAttributes();
		user_account.put(objectclass);
		user_account.put(new BasicAttribute("cn", "active users"));

		// A node of the active_users group must have set attribute mustAttribute to add an group entry
		user_account.put(new BasicAttribute("member", "cn=mustAttribute"));

		// Add entry
		addLdapEntry(dctx, "cn=active users," + parent_dn, user_account);
		return "cn=active users," + parent_dn;
	}

	/**
	 * Creates the needed active legal authenticators root node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private String createLegalAuthenticatorsRoot(LdapContext dctx, String parent_dn) throws NamingException {
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("groupOfNames");
		objectclass.add("top");

		BasicAttributes user_account = new BasicAttributes();
		user_account.put(objectclass);
		user_account.put(new BasicAttribute("cn", "legal authenticators"));

		// A node of the legal_authenticators group must have set attribute
		// mustAttribute to add an group entry
		user_account.put(new BasicAttribute("member", "cn=mustAttribute"));

		// Add entry
		addLdapEntry(dctx, "cn=legal authenticators," + parent_dn, user_account);
		return "cn=legal authenticators," + parent_dn;
	}

	/**
	 * Creates the needed authorization root node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private String createAuthorizationRolesRoot(LdapContext dctx, String parent_dn) throws NamingException {
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("organizationalUnit");
		objectclass.add("top");

		BasicAttributes authorization_root = new BasicAttributes();
		authorization_root.put(objectclass);
		authorization_root.put(new BasicAttribute("ou", "authorization roles"));

		// Add entry
		addLdapEntry(dctx, "ou=authorization roles," + parent_dn, authorization_root);
		return "ou=authorization roles," + parent_dn;
	}

	/**
	 * Creates the needed module root node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @param module
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private String createAuthorizationModule(LdapContext dctx, String parent_dn, String module) throws NamingException {
		// Null and blank module names are rejected. The name is trimmed before being used in both
		// the ou attribute and the DN, so " lab " becomes "ou=lab,<parent>".
		if (module == null) {
			throw new NamingException("Creating authorizationModule without module (null) is not possible!");
		}
		
		module = module.trim();
		
		if(module.length() == 0) {
			throw new NamingException("Creating authorizationModule with an empty module ('') is not possible!");
		}
		
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("organizationalUnit");
		objectclass.add("top");

		BasicAttributes authorization_module = new BasicAttributes();
		authorization_module.put(objectclass);
		authorization_module.put(new BasicAttribute("ou", module));
		
		addLdapEntry(dctx, "ou=" + module +"," + parent_dn, authorization_module);
		return "ou=" + module +"," + parent_dn;
	}

	/**
	 * Creates the needed role node
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @param role
	 * @throws NamingException
	 *             Gets thrown if the creation fails
	 */
	private Hashtable<String, Attributes> createAuthorizationRole(LdapContext dctx, String parent_dn, String role) throws NamingException {
		// Null and blank role names are rejected. The trimmed name is used in the cn attribute,
		// the DN, and the returned table key.
		if (role == null) {
			throw new NamingException("Creating authorizationRole without role (null) is not possible!");
		}
		
		role = role.trim();
		
		if(role.length() == 0) {
			throw new NamingException("Creating authorizationRole with an empty role ('') is not possible!");
		}
		
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		// The tianiAuthorization object class is added so the role node can hold policy
		// attributes.
		objectclass.add("tianiAuthorization");
		objectclass.add("organizationalRole");
		objectclass.add("top");

		BasicAttributes authorization_role = new BasicAttributes();
		authorization_role.put(objectclass);
		authorization_role.put(new BasicAttribute("cn", role));
		addLdapEntry(dctx, "cn=" + role + "," + parent_dn, authorization_role);
		
		Hashtable<String, Attributes> entry = new Hashtable<String, Attributes>();
		entry.put("cn=" + role + "," + parent_dn, authorization_role);
		return entry;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter (RFC 4515).
	 * 
	 * @param value The raw value, may be null
	 * @return The escaped value, or null if value is null
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslash, '*', '(', ')' and NUL are each replaced by a backslash and two hex digits.
		// For example, "a*(b)" becomes "a\2a\28b\29". A null value is returned unchanged.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns the names of all modules from the policies list whose policy
	 * template can be found either as a resource or in the thirdparty
	 * configuration directory.
	 * 
	 * @return An array containing all available modules.
	 */
	public String[] getAvailablePolicies() {
		List<String> list = new ArrayList<String>();

		Properties properties = getPoliciesList();
		Enumeration<?> e = properties.keys();

		while (e.hasMoreElements()) {
			String module = (String) e.nextElement();
			String policy_resource = properties.getProperty(module);
			// A module counts as available if its template resource is found on the classpath, or
			// failing that, under the thirdparty configuration directory.
			if (closeIfPresent(getResource(policy_resource))) {
				list.add(module);
			} else {
				if (closeIfPresent(readPolicyTemplateFromDisc(policy_resource))) {
					list.add(module);
				}
			}
		}

		return list.toArray(new String[0]);
	}

	private static boolean closeIfPresent(InputStream in) {
		if (in == null) {
			return false;
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Merges all 'policyTemplate/policies.properties' files found on the
	 * classpath and in the thirdparty configuration directory.
	 * 
	 * @return The module to policy template mapping
	 */
	public Properties getPoliciesList() {
		Properties properties = new Properties();

		// Each policies.properties on the classpath is merged in enumeration order, so a later
		// file overrides an earlier one for the same key.
		Enumeration<URL> xmlUrls = getMultiResource("policyTemplate/policies.properties");
		if (xmlUrls != null && xmlUrls.hasMoreElements()) {
			while (xmlUrls.hasMoreElements()) {
				URL xmlUrl = xmlUrls.nextElement();
				try {
					Properties tmpProperties = new Properties();
					InputStream urlIn = xmlUrl.openStream();
					try {
						tmpProperties.load(urlIn);
					} finally {
						urlIn.close();
					}
					Enumeration<Object> keys = tmpProperties.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						properties.put(key, tmpProperties.getProperty(key));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The single-resource lookup is used only when the multi-resource lookup returned null
			// or no URLs.
			InputStream in = getResource("policyTemplate/policies.properties");
			if (in != null) {
				try {
					Properties tmpProperties = new Properties();
					try {
						tmpProperties.load(in);
					} finally {
						in.close();
					}
					Enumeration<Object> keys = tmpProperties.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						properties.put(key, tmpProperties.getProperty(key));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		File configDir = GlobalCodeMapper.instance().getCfgDir();
		File policyTemplateDir = new File(configDir.getAbsolutePath() + File.separator + "thirdparty" + File.separator + "policyTemplate");
		// The thirdparty policies.properties is merged last, so its entries override every
		// classpath entry with the same key. If the directory exists but the file is missing, the
		// error is printed and the classpath mapping is kept.
		if (policyTemplateDir.exists()) {
			try {
				Properties thirpartyPolicyProperties = new Properties();
				InputStream thirdpartyIn = new FileInputStream(new File(policyTemplateDir.getAbsolutePath() + File.separator + "policies.properties"));
				try {
					thirpartyPolicyProperties.load(thirdpartyIn);
				} finally {
					thirdpartyIn.close();
				}
				Enumeration<Object> keys = thirpartyPolicyProperties.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					properties.put(key, thirpartyPolicyProperties.getProperty(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	private Enumeration<URL> getMultiResource(String resource) {
		try {
			Enumeration<URL> xmlUrls = null;
			// A null class loader means the bootstrap loader, so system resources are searched
			// instead. The method returns null on IOException.
			if (PolicyClient.class.getClassLoader() == null) {
				xmlUrls = ClassLoader.getSystemResources(resource);
			} else {
				xmlUrls = PolicyClient.class.getClassLoader().getResources(resource);
			}
			return xmlUrls;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns an inputstream to the resource.
	 * 
	 * @param resource The location of the resource
	 * @return The resource as inputstream
	 */
	protected InputStream getResource(String resource) {
		InputStream in = null;
		if (PolicyClient.class.getClassLoader() == null) {
			in = PolicyClient.class.getResourceAsStream(resource);
		} else {
			in = PolicyClient.class.getClassLoader().getResourceAsStream(resource);
			// If the class loader does not find the resource, the system class loader is tried
			// next.
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(resource);
			}
		}
		return in;
	}
	
	protected InputStream readPolicyTemplateFromDisc(String config_file) {
		File configDir = GlobalCodeMapper.instance().getCfgDir();
		File thirdpartyDir = new File(configDir.getAbsolutePath() + File.separator + "thirdparty");
		if (thirdpartyDir.exists()) {
			try {
				// The '/'-separated resource path is rebuilt with the platform separator. For
				// example, "policyTemplate/a.xml" becomes "policyTemplate\a.xml" on Windows,
				// resolved under <cfgDir>/thirdparty.
				String[] pathParts = config_file.split("/");
				String filePath = "";
				for (int i = 0; i < pathParts.length;){
					filePath += pathParts[i];
					i++;
					if (i < pathParts.length){
						filePath += File.separator;
					}
				}
				
				File template = new File(thirdpartyDir.getAbsolutePath() + File.separator + filePath);
			
				return new FileInputStream(template);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
}
