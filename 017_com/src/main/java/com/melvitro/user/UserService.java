package com.melvitro.user;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.ActionScriptServletParameter;
import com.lanbelor.audit.Audit;
import com.lanbelor.audit.AuditParameter;
import com.lanbelor.authentication.SpiritLoginClient;
import com.lanbelor.cluster.FlashApplication;
import com.lanbelor.cluster.FlashGroupHandler_Session;
import com.lanbelor.cluster.FlashSessionData;
import com.lanbelor.configuration.client.LdapConfigurationClient;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationProperties;
import com.lanbelor.ldap.connection.module.DigestMD5LdapConnection;
import com.lanbelor.ldap.connection.module.KerberosLdapConnection;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.connection.module.SimpleLdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserBase;
import com.lanbelor.user.manager.UserManager;
import com.lanbelor.xacml.TransactionBrokerPolicyRequest;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.permission.PolicyDecisionPointMap;

import flashgateway.io.ASObject;
import flashgateway.util.CaseInsensitiveMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.servlet.ServletContext;

/**
 * UserService.java<br>
 *<br>
 * Service of the Spirit-User-Administration-Interface, which is
 * mapped onto the UserService-Class of the Spirit-Java-Services.
 */
public class UserService {
	
	private String home_url = null;
	
	/**
	 * Getter-Method to get the ready-to-use
	 * UserManager instance.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the UserManager instance.
	 * @throws Exception - all kind of exceptions are possible.
	 */
	private UserManager getUserManager(ASObject aso) throws Exception{
		ServletContext context = (ServletContext)aso.get("servletContext");
		this.home_url = context.getRealPath(".");
		return new UserManager(
				LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}
	
	/**
	 * Method for performing a login. The method is performed, as in the
	 * Spirit-Login-Client implementation, checks, if the user belongs to an
	 * organization and will store the relevant connection objects.<br>
	 * <br>
	 * When the user does not belong to an organization, only the
	 * base-root-organisation is set as organisational role of the user.<br>
	 *<br>
	 * Last not least the user is returned to the caller of the method.<br>
	 * <br>
	 * In Addition a corresponding AuditLogEntry is written during the login-process.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the login SpiritUser.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject login(ASObject aso) throws Exception{
		// Get the content for performing the login of the SpiritUser.
		String name = (String)aso.get("name");
		String password = (String)aso.get("password");
		// Login the user with the Spirit-Login-Service.
		SpiritLoginClient client = SpiritLoginClient.getInstance();
		SpiritUser user = 
				client.login(
						name, 
						password, 
						new AuditParameter().setDevice(aso));
		// Set the remote-ip-address of the user.
		user.setLoginIPAddress((String)aso.get("remoteAddress"));
		
		Subject subject = user.getSubject();
		LdapConnection base_connection = LDAPConnectionMap.getInstance().getBaseConnection(aso);
		if(base_connection==null){
			base_connection = new LdapConfigurationClient().getLdapConnection();
		}
		base_connection.getLdapConfiguration().setSubject(subject);
		
		Object home_connection = null;
		LdapConfigurationProperties home_parameter = new LdapConfigurationProperties(
                base_connection.getLdapConfiguration().getHost(),
                base_connection.getLdapConfiguration().getPort(),
				user.getOrganisationDN(),
				base_connection.getLdapConfiguration().getPrincipal(),
				base_connection.getLdapConfiguration().getCredentials(),
				null,
				base_connection.getLdapConfiguration().isSSL(),
				null);
		if(base_connection instanceof DigestMD5LdapConnection){
			home_parameter.setPrincipal(getDigestMD5AuthorizationID(subject));
			home_parameter.setCredentials(password);
			home_connection = new DigestMD5LdapConnection(home_parameter);
		}else if(base_connection instanceof KerberosLdapConnection){
			home_parameter.setPrincipal(getKerberosAuthorizationID(subject));
			home_connection = new KerberosLdapConnection(home_parameter);
		}else if(base_connection instanceof SimpleLdapConnection){
			home_connection = new SimpleLdapConnection(home_parameter);
		}

		LDAPConnectionMap.getInstance().putBaseConnection(aso, base_connection);
		
		UserBase ub = new UserBase(base_connection);
		// Check, if the user belongs to an organization to be able to set all depending data.
		if(base_connection.isAuthorized() && 
				ub.fetchObjectClass("tianiAuthorization") == true){
			LDAPConnectionMap.getInstance().putHomeOrganisationConnection(
					aso, 
					(LdapConnection)home_connection);
			
			UserLoginMap.getInstance().putLoginUser(aso, user);
			
			boolean init_pdp = false;
			
			for (int i = 0; i < user.getOrganisationalRoles().length; i++){
				if(init_pdp == false){
					
					String[] roles = user.getOrganisationalRoles()[i].getAuthorizationRolesForModule("TransactionBroker");
					if(roles!=null && roles.length!=0 ){
						user.setRoleForModule("TransactionBroker", roles[0]);
						
						// Initiate the Policy-Decision-Point for the first organisation with roles.
						LdapConnection connection = 
								LDAPConnectionMap.getInstance().getHomeOrganisationConnection(aso);
						connection.setActualBaseDN( user.getOrganisationalRoles()[i].getOrganisationDN() );
						PolicyDecisionPointMap.getInstance().putPDP(
								aso, new TransactionBrokerPolicyRequest(connection, user, null) );
						init_pdp = true;
						
						
						// Create a FlashSessionData object, set the relevant data and publish this
						// as broadcast message to the cluster.
						String id = ActionScriptServletParameter.getSessionID(aso);
						FlashSessionData fsd = new FlashSessionData();
						fsd.sessionId = id;
						fsd.user = user;
						fsd.baseConnection = LDAPConnectionMap.getInstance().getBaseConnection(aso).getActualBaseDN();
						fsd.homeConnection = LDAPConnectionMap.getInstance().getHomeOrganisationConnection(aso).getActualBaseDN();
						fsd.loginConnection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso).getActualBaseDN();
						FlashApplication.getInstance().createSession(fsd);
						((FlashGroupHandler_Session)FlashApplication.getInstance().getGroupMember().getHandler("FlashGroupHandler_Session")).broadcastSession(fsd);
						
					}
					
				}
			}
			
			
			// Set the Subject to null to avoid ASTranslator problems and remove links to organization,
			// organisational units and devices. If not doing so, many deep-nested levels are being
			// generated inside the scope chain and so the ASTranslator will result in a
			// StackOverflow error!
			user.setSubject(null);
			user.setOrganisation(removeOrganisationLink(user.getOrganisation()));
			// Clear all binary-data-members to avoid ASTranslator-Problems.
			user.clearJpegPhoto();
			user.clearAudio();
			user.clearUserCertificate();
			user.clearUserPKCS12Certificate();
			user.clearUserSMIMECertificate();
			
			return (ASObject)new ASTranslator().toActionScript(user);
		}
		
		// User does not belongs to an organization and there is no further detail
		// to get via login.
		List<OrganisationalRoles> roles_list = new ArrayList<OrganisationalRoles>();
		roles_list.add(
				new OrganisationalRoles(
						ub.getOrganisationNameFromRDN(ub.getOrganizationRoot()), 
						ub.getOrganisationDNFromRDN(ub.getOrganizationRoot()),
						new PolicyModuleRoles("IHE", "IHE")));
		// Set the OrganisationRoles with only the base-root-organisation to the SpiritUser.
		user.setOrganisationalRoles(roles_list);
		// Set the logged in user to the login-user-map.
		UserLoginMap.getInstance().putLoginUser(aso, user);
		// Set the Subject to null to avoid ASTranslator problems and remove links to organization,
		// organisational units and devices. If not doing so, many deep-nested levels are being
		// generated inside the scope chain and so the ASTranslator will result in a
		// StackOverflow error!
		user.setSubject(null);
		user.setOrganisation(removeOrganisationLink(user.getOrganisation()));
		// Clear all binary-data-members to avoid ASTranslator-Problems.
		user.clearJpegPhoto();
		user.clearAudio();
		user.clearUserCertificate();
		user.clearUserPKCS12Certificate();
		user.clearUserSMIMECertificate();

		return (ASObject)new ASTranslator().toActionScript(user);
	}
	
	/**
	 * Method for performing the logout-process.
	 * The flash session is also destroyed
	 * in the cluster.
	 * 
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @throws Exception - all kind of exceptions.
	 */
	public void logout(ASObject aso) throws Exception{
		SpiritUser user = 
				UserLoginMap.getInstance().getLoginUser(aso);
		SpiritLoginClient client = SpiritLoginClient.getInstance();
		client.logout(user, new AuditParameter().setDevice(aso));
		
		String id = ActionScriptServletParameter.getSessionID(aso);
		FlashApplication.getInstance().destroyFlashSession(id);
	}
	
	/**
	 * Helper-method for removing all circular info, which will result in
	 * Stackoverflow errors, when converted by instance of ASTranslator.
	 * 
	 * @param o - the Organisation object.
	 * @return - the cleaned Organisation object.
	 */
	private Organization removeOrganisationLink(Organization o){
		if(o.getOrganisationalUnits()==null ){
			return removeDevices(o);
		}
		
		for(int i = 0; i< o.getOrganisationalUnits().length;i++){
			OrganizationalUnit unit = o.getOrganisationalUnits()[i];
			unit.setParentOrganisation(null);
			
			for(int x=0;unit.getDevices()!=null && x<unit.getDevices().length; x++){
				unit.getDevices()[x].setParentOrganisation(null);
				unit.getDevices()[x].setParentOrganisationalUnit(null);
			}
			
		}

		return removeDevices(o);
	}
	
	/**
	 * Helper-method for removing all circular info of devices.
	 * 
	 * @param o - the Organisation object.
	 * @return - the cleaned Organisation object.
	 */
	private Organization removeDevices(Organization o){
		
		if(o.getDevices() == null ){
			return o;
		}
		
		for(int i = 0; i<o.getDevices().length;i++){
			o.getDevices()[i].setParentOrganisation(null);
			o.getDevices()[i].setParentOrganisationalUnit(null);
		}
		
		return o;
	}
	
	/**
	 * Method to get the Auhtorization-ID for
	 * DigestMD5.
	 * 
	 * @param subject - the used Subject of the Login-Session.
	 * @return - the correct String for Authorization of the user.
	 */
	private String getDigestMD5AuthorizationID(Subject subject){
		 Set<Principal> principals = subject.getPrincipals();
		 Iterator<Principal> principals_iterator = principals.iterator();
		 
		 String principals_name = "";
		 while(principals_iterator.hasNext()){
			 principals_name = (principals_iterator.next()).toString().trim();
			 int index = principals_name.indexOf("@");
			 if(index>0){
				 principals_name = principals_name.substring(0, index);  
			 }
		 }
		 return "uid="+principals_name;
	}
	
	/**
	 * Method to get the Auhtorization-ID for
	 * KerberosLdapConnection.
	 * 
	 * @param subject - the used Subject of the Login-Session.
	 * @return - the correct String for Authorization of the user.
	 */
	private String getKerberosAuthorizationID(Subject subject){
		 Set<Principal> principals = subject.getPrincipals();
		 Iterator<Principal> principals_iterator = principals.iterator();
		 
		 String principals_name = "";
		 if(principals_iterator.hasNext()){
			 principals_name = (principals_iterator.next()).toString().trim();
			 int index = principals_name.indexOf("@");
			 if(index>0){
				 principals_name = principals_name.substring(0, index);  
			 }
		 }
		 return "u:"+principals_name;
	}
	
	/**
	 * Method for setting a new organisation.
	 * 
	 * <br>
	 * The login-connection is built for the given organisation
	 * (or the base-DN, if the organisation is not found), the
	 * given role is set for the logged-in user and the
	 * home-connection is set to the role-organisation-dn.
	 * If the login-connection has principal and credentials,
	 * a new PDP is set and the session is published to the cluster.
	 * 
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @throws Exception - all kind of exceptions.
	 */
	public void setOrganisation(ASObject aso) throws Exception{
		// Get the base-connection from the LdapConnectionMap.
		LdapConnection connection = LDAPConnectionMap.getInstance().getBaseConnection(aso);
		OrganisationManager manager = new OrganisationManager(connection);
		String organisation = (String)aso.get("organisation");
		String role = (String)aso.get("role");
		String role_organisation_dn = (String)aso.get("role_organisation_dn");
		
		try{
			Organization o = manager.getOrganisationForName(organisation);
			String rdn = null;
			if(o==null){
				rdn = connection.getLdapConfiguration().getBaseDN();
				o = manager.getOrganisationForDN(rdn);
			}else{
				rdn = o.getDN();
			}
			
			Object login_connection = null;
			LdapConfigurationProperties login_parameter = new LdapConfigurationProperties(
		                connection.getLdapConfiguration().getHost(),
		                connection.getLdapConfiguration().getPort(),
						rdn,
						connection.getLdapConfiguration().getPrincipal(),
						connection.getLdapConfiguration().getCredentials(),
						null,
						connection.getLdapConfiguration().isSSL(),
						null);
			if(connection instanceof DigestMD5LdapConnection){
				login_connection = new DigestMD5LdapConnection(login_parameter);
			}else if(connection instanceof KerberosLdapConnection){
				login_connection = new KerberosLdapConnection(login_parameter);
			}else if(connection instanceof SimpleLdapConnection){
				login_connection = new SimpleLdapConnection(login_parameter);
			}
			// Set the Login-Connection to the LDAPConnectionMap.
			LDAPConnectionMap.getInstance().putLoginOrganisationConnection(
					aso,
					(LdapConnection)login_connection);
			
			// Set the login-organisation and the role for the currently
			// logged-in user.
			SpiritUser user = UserLoginMap.getInstance().getLoginUser(aso);
			user.setLoginOrganisation(removeOrganisationLink(o));
			user.setRoleForModule("TransactionBroker", role);
			UserLoginMap.getInstance().putLoginUser(aso, user);
			LdapConnection lc = LDAPConnectionMap.getInstance().getHomeOrganisationConnection(aso);
			lc.setActualBaseDN( role_organisation_dn );
			
			if(	((LdapConnection)login_connection).getLdapConfiguration().getPrincipal()==null || (((LdapConnection)login_connection).getLdapConfiguration().getPrincipal()).length()==0 ||
				((LdapConnection)login_connection).getLdapConfiguration().getCredentials()==null || (((LdapConnection)login_connection).getLdapConfiguration().getCredentials()).length()==0){
				// No principal or credentials for the login-connection, so no PDP is set.
			} else {
				// Principal and Credentials are set, so the PDP is set.
				PolicyDecisionPointMap.getInstance().putPDP(
					aso, new TransactionBrokerPolicyRequest(lc, user, null));
				
				// Create a FlashSessionData object, set the relevant data and publish this
				// as broadcast message to the cluster.
				String id = ActionScriptServletParameter.getSessionID(aso);
				FlashSessionData fsd = new FlashSessionData();
				fsd.sessionId = id;
				fsd.user = user;
				fsd.baseConnection = LDAPConnectionMap.getInstance().getBaseConnection(aso).getActualBaseDN();
				fsd.homeConnection = LDAPConnectionMap.getInstance().getHomeOrganisationConnection(aso).getActualBaseDN();
				fsd.loginConnection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso).getActualBaseDN();
				FlashApplication.getInstance().createSession(fsd);
				((FlashGroupHandler_Session)FlashApplication.getInstance().getGroupMember().getHandler("FlashGroupHandler_Session")).broadcastSession(fsd);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(connection!=null){
				try{
					connection.close();
				}catch(Exception e){}
			}
		}
		
	}
	
	/**
	 * Method for changing the password of the given user,
	 * all needed data is delivered within the configured 
	 * ASObject instance.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the successfully modified SpiritUser object.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject changePassword(ASObject aso) throws Exception{
		UserManager manager = new UserManager(LdapConnectionClient.getInstance().getLdapConnection());
		String name = (String)aso.get("name");
		String password = (String)aso.get("password");
		String new_password = (String)aso.get("new_password");
		SpiritUser user = manager.changePassword(name, password, new_password);
		
		user.clearJpegPhoto();
		user.clearAudio();
		user.clearUserCertificate();
		user.clearUserPKCS12Certificate();
		user.clearUserSMIMECertificate();
		
		return (ASObject)new ASTranslator().toActionScript(user);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search 
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForName(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		String fname = (String)aso.get("fname");
		String lname = (String)aso.get("lname");
		SpiritUser[] users = null;
		try{
			if( lname != null && !lname.equals("undefined") && lname.length() != 0 ){
				users = manager.searchForName(fname, lname);
			} else{
				users = manager.searchForName(fname);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForLoginName(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
	
		String loginname = (String)aso.get("loginname");
		
		SpiritUser[] users = null;
		try{
			if( loginname != null ){
				users = manager.searchForLoginName(loginname);
		
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForCN(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
	
		String cn = (String)aso.get("cn");
		
		SpiritUser[] users = null;
		try{
			if( cn != null ){
				users = manager.searchForCN(cn);
		
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForInitials(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
	
		String initials = (String)aso.get("initials");
		
		SpiritUser[] users = null;
		try{
			if( initials != null ){
				users = manager.searchForInitials(initials);
		
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search 
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForOrganisation(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		
		String organisation = (String)aso.get("organisation");
			
		SpiritUser[] users = null;
		try{
			if( organisation != null ){
				users = manager.searchForOrganisation(organisation);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search 
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForEmployeeNumber(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		
		String employee_number = (String)aso.get("employee_number");
		
		SpiritUser[] users = null;
		try{
			if( employee_number != null ){
				users = manager.searchForEmployeeNumber(employee_number);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			

		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given argument,
	 * arbitrary case, to fetch all matches within the search
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchForMail(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
	
		String mail = (String)aso.get("mail");
		
		SpiritUser[] users = null;
		try{
			if( mail != null ){
				users = manager.searchForMail(mail);
		
			} 
		}catch(Exception e){
			e.printStackTrace();
		}


		return getUsers(users);
	}
	
	/**
	 * Searches for matching SpiritUsers for the given search-filter-
	 * argument, arbitrary case, to fetch all matches within the search
	 * parameters.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the matching SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] searchUser(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
	
		String search_filter = (String)aso.get("search_filter");
		
		SpiritUser[] users = null;
		try{
			if( search_filter != null ){
				users = manager.searchUser(search_filter);
		
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		

		return getUsers(users);
	}
	
	/**
	 * Helper-method for cleaning the SpiritUsers of
	 * all unneeded data, this means all binary-data-objects.
	 * 
	 * @param users - the SpiritUser objects to be cleaned.
	 * @return - the cleaned SpiritUser objects as ASObjects.
	 */
	private ASObject[] getUsers(SpiritUser[] users){
		if(users == null ){
			return null;
		}
		
		ASObject[] as = new ASObject[users.length];
		
		SpiritUser user;
		for(int i=0;i<users.length;i++){
			user = users[i];
			user.clearJpegPhoto();
			user.clearAudio();
			user.clearUserCertificate();
			user.clearUserPKCS12Certificate();
			user.clearUserSMIMECertificate();
			as[i] = (ASObject)new ASTranslator().toActionScript(user);
		}
		
		return as;
	}
	
	/**
	 * Saves the given information inside the 
	 * ASObject as new person or renews the existing
	 * person, if a DN is delivered.
	 * 
	 * 
	 * @param aso - the filled ASObject.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject saveTUser(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		
		Set s = aso.keySet();
		s.iterator();
		String dn = (String)aso.get("dn");
		String common_name = (String)aso.get("cn");
		String sure_name = (String)aso.get("nachname");
		String uid = (String)aso.get("login_name");
		String password = (String)aso.get("password");
		String encoding = (String)aso.get("encoding");
		String given_name = (String)aso.get("vorname");
		
		// Start with the organisation, modules and roles for filling the OrganisationalRoles.
		ArrayList authorization = (ArrayList)aso.get("authorization");
		List<OrganisationalRoles> organisational_roles = new ArrayList<OrganisationalRoles>();
		for(int x=0;x<authorization.size();x++){
			
			HashMap map_organisations = (CaseInsensitiveMap)authorization.get(x);
			String organisation_name = (String)map_organisations.get("organisation");
			String organisation_dn = (String)map_organisations.get("organisation_dn");
			
			ArrayList modules = (ArrayList)map_organisations.get("modules");
			for(int y=0;y<modules.size();y++){
				
				HashMap map_modules = (CaseInsensitiveMap)modules.get(y);
				String module = (String)map_modules.get("module");
			
				ArrayList roles = (ArrayList)map_modules.get("roles");
					
				organisational_roles.add(new OrganisationalRoles(organisation_name, organisation_dn, new PolicyModuleRoles(module, roles)));
			}
		}
		
		// Start forming the whole information to fulfill the new or changed
		// user.
		AuditParameter audit_parameter = getAuditParameter(aso);
		boolean is_new_user = false;
		SpiritUser user = null;
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			try{
				// Adjust existing user, so get the old entry from
				// ldap-server.
				user = manager.getUserForDN(dn);
				// Audit-log settings before change.
				audit_parameter.setUserID(user.getDN());
				audit_parameter.setUserName(user.getUserFullName());
				audit_parameter.setChangesBefore("User before save", user.toString().getBytes());
				
				// Take over the "modifytimestamp", if it is set.
				if((String)aso.get("modifytimestamp")!=null){
					user.setModifyTimestamp((String)aso.get("modifytimestamp"));
				}
				
				// Set user-details, needed for representation of the user.
				user.setSN(new String[]{sure_name});
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			// Make new user with SpiritUser-Constructor.
			user = new SpiritUser(common_name,
								new String[]{sure_name},
								uid,
								password,
								encoding);
			is_new_user = true;
		}
		if(user==null){
			// The user could not be fetched, so return null.
			return null;
		}
		
		// Check password, if it is the same. In case it is not the same password,
		// the user has to change the password.
		if(is_new_user==true){
			// Give hint to the user, that he has to change the password,
			// after being saved.
			user.setPwdMustChange(true);
		}else{
			String old_password = user.getUserPassword()[0];
			String old_encoding = user.getPasswordEncoding();
			if(!old_password.equals(password)){
				user.setUserPassword(new String[]{password}, encoding);
				// Give hint to the user, that he has to change the password,
				// after being saved.
				user.setPwdMustChange(true);
			}else{
				if(!old_encoding.equals(encoding)){
					user.setUserPassword(new String[]{password}, encoding);
				}
			}
		}

		
		// Fill needed data now...
		user.setUid(new String[]{uid});
		user.setGivenName(new String[]{given_name});
		// Organisational roles and active user set.
		user.setOrganisationalRoles(organisational_roles);
		if(aso.get("activeuser")!=null){
			user.setActiveUser((Boolean)aso.get("activeuser"));
		}else{
			user.setActiveUser(false);
		}
		// Legal-Authenticator set.
		if(aso.get("legal_authenticator")!=null){
			user.setLegalAuthenticator((Boolean)aso.get("legal_authenticator"));
		}else{
			user.setLegalAuthenticator(false);
		}
		
		// Set all data, if available and otherwise clear information, if empty
		// data were sent.
		if(aso.get("titel")!=null && ((String)aso.get("titel")).length()!=0){
			user.setTitle(new String[]{(String)aso.get("titel")});
		}else{
			user.clearTitle();
		}
		if(aso.get("initialien")!=null && ((String)aso.get("initialien")).length()!=0){
			user.setInitials(new String[]{(String)aso.get("initialien")});
		}else{
			user.clearInitials();
		}
		if(aso.get("angezeigter_name")!=null && ((String)aso.get("angezeigter_name")).length()!=0){
			user.setDisplayName((String)aso.get("angezeigter_name"));
		}else{
			user.clearDisplayName();
		}
		if(aso.get("mitarbeiter_nr")!=null && ((String)aso.get("mitarbeiter_nr")).length()!=0){
			user.setEmployeeNumber((String)aso.get("mitarbeiter_nr"));
		}else{
			user.clearEmployeeNumber();
		}
		if(aso.get("berufsgruppe")!=null && ((String)aso.get("berufsgruppe")).length()!=0){
			user.setEmployeeType(new String[]{(String)aso.get("berufsgruppe")});
		}else{
			user.clearEmployeeType();
		}
		if(aso.get("businesscategory")!=null && ((String)aso.get("businesscategory")).length()!=0){
			user.setBusinessCategory(new String[]{(String)aso.get("businesscategory")});
		}else{
			user.clearBusinessCategory();
		}
		if(aso.get("telefon")!=null && ((ArrayList)aso.get("telefon")).size()!=0){
			user.setTelephoneNumber((String[])((ArrayList)aso.get("telefon")).toArray(new String[0]));
		}else{
			user.clearTelephoneNumber();
		}
		if(aso.get("telefon_privat")!=null && ((ArrayList)aso.get("telefon_privat")).size()!=0){
			user.setHomePhone((String[])((ArrayList)aso.get("telefon_privat")).toArray(new String[0]));
		}else{
			user.clearHomePhone();
		}
		if(aso.get("handy")!=null && ((ArrayList)aso.get("handy")).size()!=0){
			user.setMobile((String[])((ArrayList)aso.get("handy")).toArray(new String[0]));
		}else{
			user.clearMobile();
		}
		if(aso.get("pager")!=null && ((ArrayList)aso.get("pager")).size()!=0){
			user.setPager((String[])((ArrayList)aso.get("pager")).toArray(new String[0]));
		}else{
			user.clearPager();
		}
		if(aso.get("fax")!=null && ((ArrayList)aso.get("fax")).size()!=0){
			user.setFacsimileTelephoneNumber((String[])((ArrayList)aso.get("fax")).toArray(new String[0]));
		}else{
			user.clearFacsimileTelephoneNumber();
		}
		if(aso.get("email")!=null && ((ArrayList)aso.get("email")).size()!=0){
			user.setEmail((String[])((ArrayList)aso.get("email")).toArray(new String[0]));
		}else{
			user.clearEmail();
		}
		if(aso.get("url")!=null && ((ArrayList)aso.get("url")).size()!=0){
			user.setUrl((String[])((ArrayList)aso.get("url")).toArray(new String[0]));
		}else{
			user.clearUrl();
		}
		if(aso.get("organisation")!=null && ((ArrayList)aso.get("organisation")).size()!=0){
			user.setO((String[])((ArrayList)aso.get("organisation")).toArray(new String[0]));
		}else{
			user.clearO();
		}
		if(aso.get("abteilung")!=null && ((ArrayList)aso.get("abteilung")).size()!=0){
			user.setOu((String[])((ArrayList)aso.get("abteilung")).toArray(new String[0]));
		}else{
			user.clearOu();
		}
		if(aso.get("abteilung_nr")!=null && ((String)aso.get("abteilung_nr")).length()!=0){
			user.setDepartmentNumber(new String[]{(String)aso.get("abteilung_nr")});
		}else{
			user.clearDepartmentNumber();
		}
		if(aso.get("raum_nr")!=null && ((String)aso.get("raum_nr")).length()!=0){
			user.setRoomNumber(new String[]{(String)aso.get("raum_nr")});
		}else{
			user.clearRoomNumber();
		}
		if(aso.get("vorgesetzter")!=null && ((String)aso.get("vorgesetzter")).length()!=0){
			user.setManager(new String[]{(String)aso.get("vorgesetzter")});
		}else{
			user.clearManager();
		}
		if(aso.get("sekretaerin")!=null && ((String)aso.get("sekretaerin")).length()!=0){
			user.setSecretary(new String[]{(String)aso.get("sekretaerin")});
		}else{
			user.clearSecretary();
		}
		if(aso.get("adresse")!=null && ((String)aso.get("adresse")).length()!=0){
			user.setStreet(new String[]{(String)aso.get("adresse")});
		}else{
			user.clearStreet();
		}
		if(aso.get("postleitzahl")!=null && ((String)aso.get("postleitzahl")).length()!=0){
			user.setPostalCode(new String[]{(String)aso.get("postleitzahl")});
		}else{
			user.clearPostalCode();
		}
		if(aso.get("stadt")!=null && ((String)aso.get("stadt")).length()!=0){
			user.setL(new String[]{(String)aso.get("stadt")});
		}else{
			user.clearL();
		}
		if(aso.get("staat")!=null && ((String)aso.get("staat")).length()!=0){
			user.setSt(new String[]{(String)aso.get("staat")});
		}else{
			user.clearSt();
		}
		if(aso.get("postamt")!=null && ((String)aso.get("postamt")).length()!=0){
			user.setPhysicalDeliveryOfficeName(new String[]{(String)aso.get("postamt")});
		}else{
			user.clearPhysicalDeliveryOfficeName();
		}
		if(aso.get("postadresse")!=null && ((String)aso.get("postadresse")).length()!=0){
			user.setPostalAddress(new String[]{(String)aso.get("postadresse")});
		}else{
			user.clearPostalAddress();
		}
		if(aso.get("postfach")!=null && ((String)aso.get("postfach")).length()!=0){
			user.setPostOfficeBox(new String[]{(String)aso.get("postfach")});
		}else{
			user.clearPostOfficeBox();
		}
		if(aso.get("liefermethode")!=null && ((String)aso.get("liefermethode")).length()!=0){
			user.setPreferredDeliveryMethod((String)aso.get("liefermethode"));
		}else{
			user.clearPreferredDeliveryMethod();
		}
		if(aso.get("sprache")!=null && ((String)aso.get("sprache")).length()!=0){
			user.setPreferredLanguage((String)aso.get("sprache"));
		}else{
			user.clearPreferredLanguage();
		}
		if(aso.get("isdn")!=null && ((String)aso.get("isdn")).length()!=0){
			user.setInternationaliSDNNumber(new String[]{(String)aso.get("isdn")});
		}else{
			user.clearInternationaliSDNNumber();
		}
		if(aso.get("teletex")!=null && ((String)aso.get("teletex")).length()!=0){
			user.setTeletexTerminalIdentifier(new String[]{(String)aso.get("teletex")});
		}else{
			user.clearTeletexTerminalIdentifier();
		}
		if(aso.get("telex")!=null && ((String)aso.get("telex")).length()!=0){
			user.setTelexNumber(new String[]{(String)aso.get("telex")});
		}else{
			user.clearTelexNumber();
		}
		// If the user has no unique identifier, we need one, so
		// it will be created here.
		if(user.getX500UniqueIdentifier()==null ||
				user.getX500UniqueIdentifier().length==0){
			user.setX500UniqueIdentifier(new byte[][]{user.createX500UniqueIdentifier()});
		}
		// Insert the destination indicator, if there is any sent.
		if(aso.get("indicator")!=null && ((String)aso.get("indicator")).length()!=0){
			user.setDestinationIndicator(new String[]{(String)aso.get("indicator")});
		}else{
			user.clearDestinationIndicator();
		}
		// Proceed and insert the license, if needed.
		if(aso.get("zulassung")!=null && ((String)aso.get("zulassung")).length()!=0){
			user.setCarLicense(new String[]{(String)aso.get("zulassung")});
		}else{
			user.clearCarLicense();
		}
		// Append the description of the user.
		if(aso.get("beschreibung")!=null && ((String)aso.get("beschreibung")).length()!=0){
			user.setDescription(new String[]{(String)aso.get("beschreibung")});
		}else{
			user.clearDescription();
		}
		// Check last but not least "see-also".
		if(aso.get("siehe")!=null && ((String)aso.get("siehe")).length()!=0){
			user.setSeeAlso(new String[]{(String)aso.get("siehe")});
		}else{
			user.clearSeeAlso();
		}
		
		// Manage jpeg-Photo: already stored photos are referenced
		// with "BinaryData"-names, new ones are read from the
		// uploaded files.
		if(aso.get("jpegphoto")!=null && ((ArrayList)aso.get("jpegphoto")).size()!=0){
			user.setJpegPhoto(
					getJPEGByteData(manager, dn, (String[])((ArrayList)aso.get("jpegphoto")).toArray(new String[0])));
		}else{
			user.clearJpegPhoto();
		}
		// Manage sound-file. As above, stored and uploaded
		// files are combined.
		if(aso.get("audio")!=null && ((ArrayList)aso.get("audio")).size()!=0){
			user.setAudio(
					getAudioByteData(manager, dn, (String[])((ArrayList)aso.get("audio")).toArray(new String[0])));
		}else{
			user.clearAudio();
		}
		// Manage the certificate-binary-data, as for other binary-data.
		if(aso.get("certificate")!=null && ((ArrayList)aso.get("certificate")).size()!=0){
			user.setUserCertificate(
					getCertificateByteData(manager, dn, (String[])((ArrayList)aso.get("certificate")).toArray(new String[0])));
		}else{
			user.clearUserCertificate();
		}
		
		// Manage PKCS12-certificate.
		if(aso.get("pkcs12")!=null && ((ArrayList)aso.get("pkcs12")).size()!=0){
			user.setUserPKCS12Certificate(
					getPKCS12ByteData(manager, dn, (String[])((ArrayList)aso.get("pkcs12")).toArray(new String[0])));
		}else{
			user.clearUserPKCS12Certificate();
		}
		
		// Manage SMIME-Certificates.
		if(aso.get("smime")!=null && ((ArrayList)aso.get("smime")).size()!=0){
			user.setUserSMIMECertificate(
					getSMIMEByteData(manager, dn, (String[])((ArrayList)aso.get("smime")).toArray(new String[0])));
		}else{
			user.clearUserSMIMECertificate();
		}
		
		SpiritUser userSaved = manager.addUser(user, false, false, false);
		
		if(is_new_user){
			// The user is brand new, so create now the "createUser"-Audit, naming the new user.
			audit_parameter.setUserID(userSaved.getDN());
			audit_parameter.setUserName(userSaved.getUserFullName());
			audit_parameter.setChangesAfter("User creation", userSaved.toString().getBytes());
			Audit.createUser(audit_parameter);
		}else{
			// The user changed, so create now the "saveUser"-Audit.
			audit_parameter.setChangesAfter("User after save", userSaved.toString().getBytes());
			Audit.saveUser(audit_parameter);
		}
		
		
		// Clear all binary-data-fields of the returned SpiritUser.
		userSaved.clearJpegPhoto();
		userSaved.clearAudio();
		userSaved.clearUserCertificate();
		userSaved.clearUserPKCS12Certificate();
		userSaved.clearUserSMIMECertificate();

		return (ASObject)new ASTranslator().toActionScript(userSaved);
	}
	
	/**
	 * Method for fetching a single matching SpiritUser object for
	 * the given DN. In case there is none, null is returned.
	 * 
	 * 
	 * @param aso - the DN for the requested SpiritUser object.
	 * @return - the SpiritUser object with or without binary data.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject getTUser(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		
		// This is the only parameter, related to the given ASObject
		// and is used to fetch the needed user.
		String dn = (String)aso.get("dn");
		
		if(dn==null || dn.length()==0 || dn.equals("")){
			return null;
		}

		String name = getNameFromRDN(dn);
		SpiritUser user = manager.getUserForDN(dn);
		
		manageJPEGPhoto(user, name);
		manageAudio(user, name);
		manageCertificate(user, name);
		managePKCS12Certificate(user, name);
		manageSMIMECertificate(user, name);
		
		return (ASObject)new ASTranslator().toActionScript(user);
	}
	
	/**
	 * Handles the jpeg-photo, writes the byte-data to files under download
	 * and replaces the binary-data by the file names.
	 * 
	 * @param user - the SpiritUser with binary to handle.
	 * @param name - the name, under which the files are saved (in case of no binary-data there is no folder generated).
	 * @return - the given SpiritUser object.
	 */
	public SpiritUser manageJPEGPhoto(SpiritUser user, String name){
		byte[][] jpeg_photo = user.getJpegPhotoBinary();
		if(jpeg_photo.length==1 && jpeg_photo[0].length==0){
			// There is no avatar.
			user.clearJpegPhoto();
			return user;
		}
		
		String[] tmp_data = new String[jpeg_photo.length];
		if(home_url!=null){
			// Write now data and set tmp_data for client, so the client knows,
			// how many files are prepared for download.
			writeByteData("images", name, jpeg_photo, tmp_data);
			if(tmp_data.length!=0){
				// Clear the user object, so the binary ones will not be returned to client.
				user.clearJpegPhoto();
				// Set to user now, the tmp data, so the client knows what to download with 
				// conforming URI.
				user.setJpegPhoto(tmp_data);
			}
		}
		
		return user;
	}
	
	/**
	 * Handles the audio, writes the byte-data to files under download
	 * and replaces the binary-data by the file names.
	 * 
	 * @param user - the SpiritUser with binary to handle.
	 * @param name - the name, under which the files are saved (in case of no binary-data there is no folder generated).
	 * @return - the given SpiritUser object.
	 */
	public SpiritUser manageAudio(SpiritUser user, String name){
		byte[][] audio = user.getAudioBinary();
		if(audio.length==1 && audio[0].length==0){
			// There is no audio.
			user.clearAudio();
			return user;
		}
		
		String[] tmp_data = new String[audio.length];
		if(home_url!=null){
			// Write now data and set tmp_data for client, so the client knows,
			// how many files are prepared for download.
			writeByteData("audio", name, audio, tmp_data);
			if(tmp_data.length!=0){
				// Clear the user object, so the binary ones will not be returned to client.
				user.clearAudio();
				// Set to user now, the tmp data, so the client knows what to download with 
				// conforming URI.
				user.setAudio(tmp_data);
			}
		}
		
		return user;
	}
	
	/**
	 * Handles the certificate, writes the byte-data to files under download
	 * and replaces the binary-data by the file names.
	 * 
	 * @param user - the SpiritUser with binary to handle.
	 * @param name - the name, under which the files are saved (in case of no binary-data there is no folder generated).
	 * @return - the given SpiritUser object.
	 */
	public SpiritUser manageCertificate(SpiritUser user, String name){
		byte[][] certificate = user.getUserCertificateBinary();
		if(certificate.length==1 && certificate[0].length==0){
			// There is no certificate.
			user.clearUserCertificate();
			return user;
		}
		
		String[] tmp_data = new String[certificate.length];
		if(home_url!=null){
			// Write now data and set tmp_data for client, so the client knows,
			// how many files are prepared for download.
			writeByteData("certificate", name, certificate, tmp_data);
			if(tmp_data.length!=0){
				// Clear the user object, so the binary ones will not be returned to client.
				user.clearUserCertificate();
				// Set to user now, the tmp data, so the client knows what to download with 
				// conforming URI.
				user.setUserCertificate(tmp_data);
			}
		}
		
		return user;
	}
	
	/**
	 * Handles the pkcs12 certificate, writes the byte-data to files under download
	 * and replaces the binary-data by the file names.
	 * 
	 * @param user - the SpiritUser with binary to handle.
	 * @param name - the name, under which the files are saved (in case of no binary-data there is no folder generated).
	 * @return - the given SpiritUser object.
	 */
	public SpiritUser managePKCS12Certificate(SpiritUser user, String name){
		byte[][] pkcs12 = user.getUserPKCS12CertificateBinary();
		if(pkcs12.length==1 && pkcs12[0].length==0){
			// There is no PKCS12-Certificate.
			user.clearUserPKCS12Certificate();
			return user;
		}
		
		String[] tmp_data = new String[pkcs12.length];
		if(home_url!=null){
			// Write now data and set tmp_data for client, so the client knows,
			// how many files are prepared for download.
			writeByteData("pkcs12", name, pkcs12, tmp_data);
			if(tmp_data.length!=0){
				// Clear the user object, so the binary ones will not be returned to client.
				user.clearUserPKCS12Certificate();
				// Set to user now, the tmp data, so the client knows what to download with 
				// conforming URI.
				user.setUserPKCS12Certificate(tmp_data);
			}
		}
		
		return user;
	}
	
	/**
	 * Handles the smime certificate, writes the byte-data to files under download
	 * and replaces the binary-data by the file names.
	 * 
	 * @param user - the SpiritUser with binary to handle.
	 * @param name - the name, under which the files are saved (in case of no binary-data there is no folder generated).
	 * @return - the given SpiritUser object.
	 */
	public SpiritUser manageSMIMECertificate(SpiritUser user, String name){
		byte[][] smime = user.getUserSMIMECertificateBinary();
		if(smime.length==1 && smime[0].length==0){
			// There is no SMIME-Certificate.
			user.clearUserSMIMECertificate();
			return user;
		}
		
		String[] tmp_data = new String[smime.length];
		if(home_url!=null){
			// Write now data and set tmp_data for client, so the client knows,
			// how many files are prepared for download.
			writeByteData("smime", name, smime, tmp_data);
			if(tmp_data.length!=0){
				// Clear the user object, so the binary ones will not be returned to client.
				user.clearUserSMIMECertificate();
				// Set to user now, the tmp data, so the client knows what to download with 
				// conforming URI.
				user.setUserSMIMECertificate(tmp_data);
			}
		}
		
		return user;
	}
	
	/**
	 * Writes the byte-data to files, which are
	 * saved for retrieving from client under
	 * download/&lt;dir&gt;/&lt;name&gt;/.
	 * 
	 * @param dir - the subdirectory of the chosen dynamic binary type, e.g. images, audio, etc.
	 * @param name - the name taken from the RDN of the user, used as folder name.
	 * @param data - the byte-data of the file.
	 * @param tmp_data - the names of the given files, used by caller to get them via URI-request.
	 */
	private void writeByteData(String dir, String name, byte[][] data, String[] tmp_data){
		for(int i=0;i<data.length;i++){
			try{
				
				// Make first file for subdir of download in AS3-Application.
				File f = new File(this.home_url+File.separator+"download"+File.separator+dir+File.separator+name);
				if(!isInsideFolder(new File(this.home_url+File.separator+"download"+File.separator+dir), f)){
					throw new FileNotFoundException(name);
				}
				if(!f.exists()){
					f.mkdirs();
				}
				
				FileOutputStream out = 
						new FileOutputStream(
								(String)(this.home_url+File.separator+"download"+File.separator+
										dir+File.separator+name+File.separator+"BinaryData_"+(i+1)));
				out.write(data[i]);
				out.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			tmp_data[i] = "BinaryData_"+(i+1);
		}
	}
	
	/**
	 * Returns the available SpiritUsers with the
	 * jpeg-photo and audio data cleared.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @return - the available SpiritUsers.
	 * @throws Exception - all kind of exceptions.
	 */
	public ASObject[] getTUserList(ASObject aso) throws Exception{
		UserManager manager = getUserManager(aso);
		
		SpiritUser[] users = manager.getUserList();
		
		// Clear unneeded binary data and return the list.
		ASObject[] as = new ASObject[users.length];
		
		SpiritUser user;
		for(int i=0;i<users.length;i++){
			user = users[i];
			user.clearJpegPhoto();
			user.clearAudio();
			as[i] = (ASObject)new ASTranslator().toActionScript(user);
		}
		
		return as;
	}
	
	/**
	 * Removes the user with the given DN. The logged-in
	 * user can not remove his own account.
	 * 
	 * @param aso - the configured ASObject instance content.
	 * @throws Exception - all kind of exceptions.
	 */
	public boolean removeTUser(ASObject aso) throws Exception{
		SpiritUser loggedInUser = UserLoginMap.getInstance().getLoginUser(aso);
		UserManager manager = getUserManager(aso);
		
		String dn = (String)aso.get("dn");
		
		if( loggedInUser != null && dn.equalsIgnoreCase(loggedInUser.getDN()) ){
			throw new SelfRemoveException("You can not remove your own account!");
		}
		
		SpiritUser user = manager.getUserForDN(dn);
		
		AuditParameter audit_parameter = getAuditParameter(aso);
		audit_parameter.setUserName(user.getUserFullName());
		audit_parameter.setUserID(user.getDN());
		audit_parameter.setChangesBefore("User delete", user.toString().getBytes());
		
		boolean rc = manager.removeUser(dn);
		
		Audit.deleteUser(audit_parameter);
		
		return rc;
	}
	
	
	
	/**
	 * Splits the RDN of the DN and returns the name,
	 * which is found after "=" and before the first comma.
	 * 
	 * @param rdn - the DN, from which the name should be returned.
	 * @return - the name.
	 */
	public String getNameFromRDN(String rdn){
		String dn = getNodeFromRDN(rdn);
		int index = dn.indexOf("=");
		return dn.substring(index+1, dn.length());
	}
	
	/**
	 * Simple method to get the the RDN of the DN.
	 * 
	 * @param rdn - the DN to split and get the RDN.
	 * @return - the RDN.
	 */
	public String getNodeFromRDN(String rdn){
		int index = rdn.indexOf(",");
		return rdn.substring(0, index);
	}
	
	/**
	 * Method for fetching the jpeg-photo from the passed Strings.
	 * Uploaded files are searched for, if not then the file is
	 * searched for inside the user, been found for the given dn.
	 * Byte-data from already saved or just uploaded file will be
	 * handed over.
	 * 
	 * @param manager - the UserManager for searching for user for given dn.
	 * @param dn - the dn (if set) of the user.
	 * @param the_files - the given Strings with file name.
	 * @return - the byte-array with data or an empty like byte[][]{new byte[0]}.
	 * @throws NamingException - naming exceptions are possible here.
	 * @throws IOException - IO-Exceptions may occur.
	 * @throws WrongUserException - SpiritUser not configured correctly may exist.
	 */
	private byte[][] getJPEGByteData(UserManager manager, String dn, 
			String[] the_files) throws NamingException, IOException, WrongUserException{
		if(the_files==null || the_files.length==0){
			return new byte[][]{new byte[0]};
		}
		
		SpiritUser user = null;
		byte[][] existing_data = null;
		byte[][] jpeg_data = new byte[the_files.length][];
		
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			user = manager.getUserForDN(dn);
		}
		// When there is an existing user, already stored data
		// is referenced with the "BinaryData"-keyword, so the
		// manageUploadByteData-method will decide, which one
		// goes "where".
		if(user!=null){
			existing_data = user.getJpegPhotoBinary();
		}
	
		return manageUploadByteData(the_files, existing_data, jpeg_data);
	}
	
	/**
	 * Method for fetching the audio from the passed Strings.
	 * Uploaded files are searched for, if not then the file is
	 * searched for inside the user, been found for the given dn.
	 * Byte-data from already saved or just uploaded file will be
	 * handed over.
	 * 
	 * @param manager - the UserManager for searching for user for given dn.
	 * @param dn - the dn (if set) of the user.
	 * @param the_files - the given Strings with file name.
	 * @return - the byte-array with data or an empty like byte[][]{new byte[0]}.
	 * @throws NamingException - naming exceptions are possible here.
	 * @throws IOException - IO-Exceptions may occur.
	 * @throws WrongUserException - SpiritUser not configured correctly may exist.
	 */
	private byte[][] getAudioByteData(UserManager manager, String dn, 
			String[] the_files) throws NamingException, IOException, WrongUserException{
		
		if(the_files==null || the_files.length==0){
			return new byte[][]{new byte[0]};
		}
		
		SpiritUser user = null;
		byte[][] existing_data = null;
		byte[][] audio_data = new byte[the_files.length][];
		
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			user = manager.getUserForDN(dn);
		}
		// When there is an existing user, already stored data
		// is referenced with the "BinaryData"-keyword, so the
		// manageUploadByteData-method will decide, which one
		// goes "where".
		if(user!=null){
			existing_data = user.getAudioBinary();
		}
	
		return manageUploadByteData(the_files, existing_data, audio_data);
	}
	
	/**
	 * Method for fetching the certificate from the passed Strings.
	 * Uploaded files are searched for, if not then the file is
	 * searched for inside the user, been found for the given dn.
	 * Byte-data from already saved or just uploaded file will be
	 * handed over.
	 * 
	 * @param manager - the UserManager for searching for user for given dn.
	 * @param dn - the dn (if set) of the user.
	 * @param the_files - the given Strings with file name.
	 * @return - the byte-array with data or an empty like byte[][]{new byte[0]}.
	 * @throws NamingException - naming exceptions are possible here.
	 * @throws IOException - IO-Exceptions may occur.
	 * @throws WrongUserException - SpiritUser not configured correctly may exist.
	 */
	private byte[][] getCertificateByteData(UserManager manager, String dn, 
			String[] the_files) throws NamingException, IOException, WrongUserException{
		
		if(the_files==null || the_files.length==0){
			return new byte[][]{new byte[0]};
		}
		
		SpiritUser user = null;
		byte[][] existing_data = null;
		byte[][] certificate_data = new byte[the_files.length][];
		
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			user = manager.getUserForDN(dn);
		}
		// When there is an existing user, already stored data
		// is referenced with the "BinaryData"-keyword, so the
		// manageUploadByteData-method will decide, which one
		// goes "where".
		if(user!=null){
			existing_data = user.getUserCertificateBinary();
		}
		
		return manageUploadByteData(the_files, existing_data, certificate_data);
	}
	
	/**
	 * Method for fetching the pkcs12certificate from the passed Strings.
	 * Uploaded files are searched for, if not then the file is
	 * searched for inside the user, been found for the given dn.
	 * Byte-data from already saved or just uploaded file will be
	 * handed over.
	 * 
	 * @param manager - the UserManager for searching for user for given dn.
	 * @param dn - the dn (if set) of the user.
	 * @param the_files - the given Strings with file name.
	 * @return - the byte-array with data or an empty like byte[][]{new byte[0]}.
	 * @throws NamingException - naming exceptions are possible here.
	 * @throws IOException - IO-Exceptions may occur.
	 * @throws WrongUserException - SpiritUser not configured correctly may exist.
	 */
	private byte[][] getPKCS12ByteData(UserManager manager, String dn, 
			String[] the_files) throws NamingException, IOException, WrongUserException{
		
		if(the_files==null || the_files.length==0){
			return new byte[][]{new byte[0]};
		}
		
		SpiritUser user = null;
		byte[][] existing_data = null;
		byte[][] certificate_data = new byte[the_files.length][];
		
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			user = manager.getUserForDN(dn);
		}
		// When there is an existing user, already stored data
		// is referenced with the "BinaryData"-keyword, so the
		// manageUploadByteData-method will decide, which one
		// goes "where".
		if(user!=null){
			existing_data = user.getUserPKCS12CertificateBinary();
		}
		
		return manageUploadByteData(the_files, existing_data, certificate_data);
	}
	
	/**
	 * Method for fetching the smimecertificate from the passed Strings.
	 * Uploaded files are searched for, if not then the file is
	 * searched for inside the user, been found for the given dn.
	 * Byte-data from already saved or just uploaded file will be
	 * handed over.
	 * 
	 * @param manager - the UserManager for searching for user for given dn.
	 * @param dn - the dn (if set) of the user.
	 * @param the_files - the given Strings with file name.
	 * @return - the byte-array with data or an empty like byte[][]{new byte[0]}.
	 * @throws NamingException - naming exceptions are possible here.
	 * @throws IOException - IO-Exceptions may occur.
	 * @throws WrongUserException - SpiritUser not configured correctly may exist.
	 */
	private byte[][] getSMIMEByteData(UserManager manager, String dn, 
			String[] the_files) throws NamingException, IOException, WrongUserException{
		
		if(the_files==null || the_files.length==0){
			return new byte[][]{new byte[0]};
		}
		
		SpiritUser user = null;
		byte[][] existing_data = null;
		byte[][] certificate_data = new byte[the_files.length][];
		
		if(dn!=null && !dn.equalsIgnoreCase("undefined")){
			user = manager.getUserForDN(dn);
		}
		// When there is an existing user, already stored data
		// is referenced with the "BinaryData"-keyword, so the
		// manageUploadByteData-method will decide, which one
		// goes "where".
		if(user!=null){
			existing_data = user.getUserSMIMECertificateBinary();
		}
		
		return manageUploadByteData(the_files, existing_data, certificate_data);
	}
	
	/**
	 * Manages the uploaded files and the already
	 * saved files for the given types, to decide,
	 * what is to be fetched from uploaded files, what
	 * has to be fetched from stored byte data of the given 
	 * user.
	 * 
	 * @param the_files - the given Strings with file name.
	 * @param existing_data - the existing byte-data, which has been retrieved
	 * 						  from the saved data of the user.
	 * @param data - the resulting byte[][] with the data to be added.
	 * @return - the resulting byte[][] with the data to be added.
	 */
	private byte[][] manageUploadByteData(String[] the_files, 
			byte[][] existing_data, byte[][] data){
		for(int i=0;i<the_files.length;i++){
			
			String file = the_files[i];
			
			if(file.startsWith("BinaryData")){
				// "BinaryData_N" names the N-th stored value
				data[i] = existing_data[Integer.parseInt(file.substring(file.lastIndexOf("_")+1))-1];
			}else{
				byte[] data_in = null;
				try{
					File upload_dir = new File(this.home_url+File.separator+"upload");
					File f = new File(upload_dir, file);
					if(!isInsideFolder(upload_dir, f)){
						throw new FileNotFoundException(file);
					}
					int file_length = (int)f.length();
					data_in = new byte[file_length];
			
					FileInputStream fin = new FileInputStream(f);
					fin.read(data_in);
					fin.close();
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
				data[i] = data_in;
			}
			
		}

		return data;
	}
	
	/**
	 * Checks, if the given file is located inside the given folder.
	 * 
	 * @param folder - the folder, which has to contain the file.
	 * @param f - the file to check.
	 * @return - true, if the file is located inside the folder.
	 * @throws IOException - IO-Exceptions may occur.
	 */
	private boolean isInsideFolder(File folder, File f) throws IOException{
		String folder_path = folder.getCanonicalPath();
		if(!folder_path.endsWith(File.separator)){
			folder_path = folder_path + File.separator;
		}
		return f.getCanonicalPath().startsWith(folder_path);
	}
	
	/**
	 * Short method to get Audit relevant parameter.
	 * 
	 * @param aso - the delivered ASObject instance.
	 * @return - the prepared AuditParameter object.
	 * @throws Exception - all kind of exceptions are possible.
	 */
	private AuditParameter getAuditParameter(ASObject aso) throws Exception{
		
		AuditParameter audit_parameter = new AuditParameter();
		
		SpiritUser login_user = 
				UserLoginMap.getInstance().getLoginUser(aso);
		audit_parameter.setDevice(aso);
		audit_parameter.setHumanRequestor(login_user.getUserFullName());
		audit_parameter.setHumanRequestorID(login_user.getDN());
		audit_parameter.setOrganizationName(login_user.getLoginOrganisation().getO()[0]);
		audit_parameter.setOrganizationID(login_user.getLoginOrganisation().getDN());
		
		return audit_parameter;
	}
	
}
