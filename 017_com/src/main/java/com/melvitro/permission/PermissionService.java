/*
 * Remote service behind the Flex client's permission and role screens. List calls delegate to
 * LDAPPermissionManager, and role calls use a PolicyManager built on each call from the login
 * organisation's connection. Every reply is turned into an ActionScript object by ASTranslator,
 * wrapped in a ConfigurationDTO or a PermissionResult. Permission checks fetch the session's
 * TransactionBrokerPolicyRequest from PolicyDecisionPointMap and map each client key to one of its
 * checks. Creating, deleting and saving a role write through PolicyManager and record an audit
 * event with the requester, the organisation and the policy XML before and/or after the change.
 */
package com.melvitro.permission;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.audit.Audit;
import com.lanbelor.audit.AuditParameter;
import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.xacml.TransactionBrokerPolicyRequest;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.melvitro.applicationconfig.ConfigurationDTO;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PermissionService {

	private LDAPPermissionManager manager = new LDAPPermissionManager();

	/**
	 * A new PolicyManager is created on every call; no instance is kept in this class.
	 */
	private PolicyManager getLoginPolicyManager(ASObject aso) throws Exception{
		return new PolicyManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	public ASObject getOrganisationApplicationList(ASObject aso) throws NamingException {
		String[] list = manager.getOrganisationApplicationList(aso);
		return (ASObject)(new ASTranslator().toActionScript(new ConfigurationDTO(list)));
	}

	public ASObject getOrganisationRoleList(ASObject aso) throws NamingException {
		String[] list = manager.getOrganisationRoleList(aso);
		return (ASObject)(new ASTranslator().toActionScript(new ConfigurationDTO(list)));
	}

	public ASObject getApplicationList(ASObject aso) throws NamingException, IOException {
		String [] list = manager.getApplicationList(aso);
		return (ASObject)(new ASTranslator().toActionScript(new ConfigurationDTO(list)));
	}

	public ASObject getApplicationRoleList(ASObject aso) throws Exception {
		String application = (String)aso.get("application");
		String [] list = manager.getApplicationRoleList(aso, application);
		return (ASObject)(new ASTranslator().toActionScript(new ConfigurationDTO(list)));
	}

	/**
	 * Any failure, including a session with no stored PDP or a null key, yields false instead of
	 * an exception.
	 */
	public boolean isAllowed(ASObject aso){
		String key = (String) aso.get("key");
		try{
			TransactionBrokerPolicyRequest request = PolicyDecisionPointMap.getInstance().getPDP(aso);
			return hasPermission(request, key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns one flag per entry of the "keys" list, in the same order.
	 */
	public ASObject getPermissionFor(ASObject aso){
		ArrayList keys = (ArrayList) aso.get("keys");
		boolean[] results = null;
		try{
			LdapActionHandler lah = new LdapActionHandler(LDAPConnectionMap.getInstance().getBaseConnection(aso));
			TransactionBrokerPolicyRequest request = PolicyDecisionPointMap.getInstance().getPDP(aso);
			// If the connection, the PDP lookup or the keys list fails before this line, results
			// stays null and the client receives a null flag array.
			results = new boolean[keys.size()];
			for(int i=0; i<results.length; i++){
				// Each key is checked on its own, so an exception for one key sets only that entry
				// to false.
				try{
					if(request == null && !lah.fetchObjectClass("TianiAuthorization")){
						results[i] = true;
					}else{
						results[i] = hasPermission(request, (String)keys.get(i));
					}
				}catch(Exception e){
					e.printStackTrace();
					results[i] = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (ASObject)(new ASTranslator().toActionScript(new PermissionResult(results)));
	}

	public ASObject getPermission(ASObject aso){
		String module = (String)aso.get("application");
		String role = (String)aso.get("role");
		PolicyTemplate template = null;
		try{
			template = getLoginPolicyManager(aso).reloadPolicyTemplateFor(module, role);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Covers both a missing template and a failed reload; in either case the client gets a DTO
		// built from an empty string.
		if(template == null){
			return (ASObject)new ASTranslator().toActionScript(new ConfigurationDTO(""));
		}
		// Besides the XML and the DN, the entry's CSN, last modifier and modify timestamp are sent
		// back with the policy.
		String xml = serializeXML((Element)template.getNode());
		ConfigurationDTO dto = new ConfigurationDTO(xml, template.getDN());
		dto.setEntryCSN(template.getEntryCSN());
		dto.setModifiersName(template.getModifiersName());
		dto.setModifyTimestamp(template.getModifyTimestamp());

		return (ASObject)new ASTranslator().toActionScript(dto);
	}

	public ASObject addRole(ASObject aso) throws Exception {
		String module = (String)aso.get("application");
		String role = (String)aso.get("role");
		PolicyManager manager = getLoginPolicyManager(aso);
		// The new role starts from the template fetched for the application with no role. It is
		// renamed to the application and given the new role name before it is written.
		PolicyTemplate template = manager.getPolicyTemplateFor(module, null);
		template.setInstanceName(module);
		template.setRole(role);
		manager.writePolicy(template, false);
		String xml = serializeXML((Element)template.getNode());
		// The audit runs only after the write has succeeded, since any earlier exception leaves
		// the method.
		AuditParameter audit_parameter = getAuditParameter(aso);
		audit_parameter.setRole(role);
		audit_parameter.setChangesAfter("Role creation", xml.getBytes());
		Audit.createRole(audit_parameter);
		return (ASObject)new ASTranslator().toActionScript(new ConfigurationDTO(xml, template.getDN()));
	}

	public void removeRole(ASObject aso) throws Exception {
		String module = (String)aso.get("application");
		String role = (String)aso.get("role");
		PolicyManager manager = getLoginPolicyManager(aso);
		AuditParameter audit_parameter = null;
		// Template and audit data are collected before deletion, so the before-XML reflects the
		// stored policy. Any failure here is rethrown, and nothing is removed.
		try{
			PolicyTemplate template = manager.getPolicyTemplateFor(module, role);
			audit_parameter = getAuditParameter(aso);
			audit_parameter.setRole(role);
			// a role without a policy has no template; it is removed all the same
			if(template != null){
				audit_parameter.setRoleID(template.getDN());
				audit_parameter.setChangesBefore("Role delete", serializeXML((Element)template.getNode()).getBytes());
			}
		}catch(Exception e){e.printStackTrace(); throw e;}
		// The audit event is written only after the removal, so a failed removal records nothing.
		manager.removePolicyTemplateRole(module, role);
		Audit.deleteRole(audit_parameter);
	}

	public ASObject savePermissionRole(ASObject aso) throws Exception{
		String dn = (String)aso.get("dn");
		String module = (String)aso.get("application");
		String role = (String)aso.get("role");
		Document xml = (Document)aso.get("xml");
		String oldRole = null;
		// Takes the old role name from the DN by dropping the first three characters and
		// everything from the first comma on; "cn=Admin,ou=roles" gives "Admin".
		if(dn != null && dn.length() != 0){
			oldRole = dn.substring(3, dn.length());
			oldRole = oldRole.substring(0,oldRole.indexOf(","));
		}
		AuditParameter audit_parameter = getAuditParameter(aso);
		PolicyTemplate template = null;
		try{
			// A renamed role reads its previous state under the old name and the given DN;
			// otherwise the current name is used. Failures here are only printed, so the save
			// still goes ahead, possibly with no before-state in the audit.
			if(oldRole != null && !oldRole.equals(role)){
				template = getLoginPolicyManager(aso).reloadPolicyTemplateFor(module, oldRole);
				audit_parameter = getAuditParameter(aso);
				audit_parameter.setRole(oldRole);
				audit_parameter.setRoleID(dn);
				audit_parameter.setChangesBefore("Role before save", serializeXML((Element)template.getNode()).getBytes());
			}else{
				template = getLoginPolicyManager(aso).reloadPolicyTemplateFor(module, role);
				audit_parameter = getAuditParameter(aso);
				audit_parameter.setRole(role);
				audit_parameter.setRoleID(template.getDN());
				audit_parameter.setChangesBefore("Role before save", serializeXML((Element)template.getNode()).getBytes());
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// The stored policy is rebuilt from the client's XML and DN, and the client's modify
		// timestamp is passed on when present.
		template = new PolicyTemplate(role, module, null, null, xml);
		template.setDN(dn);
		if((String)aso.get("modifytimestamp") != null){
			template.setModifyTimestamp((String)aso.get("modifytimestamp"));
		}
		PolicyManager manager = getLoginPolicyManager(aso);
		// The template is registered, then written. The returned template t, not the one built
		// here, supplies the DN, XML and metadata for both the audit and the reply.
		manager.setPolicyTemplateFor(module, role, template);
		PolicyTemplate t = manager.writePolicy(template, false);
		audit_parameter.setRole(role);
		audit_parameter.setRoleID(t.getDN());
		audit_parameter.setChangesAfter("Role after save", serializeXML((Element)t.getNode()).getBytes());
		Audit.saveRole(audit_parameter);
		ConfigurationDTO dto = new ConfigurationDTO(t.getDN());
		dto.setEntryCSN(t.getEntryCSN());
		dto.setModifiersName(t.getModifiersName());
		dto.setModifyTimestamp(t.getModifyTimestamp());
		return (ASObject)new ASTranslator().toActionScript(dto);
	}

	public ASObject getRoleOccupants(ASObject aso) throws Exception{
		String module = (String)aso.get("application");
		String role = (String)aso.get("role");
		PolicyManager manager = getLoginPolicyManager(aso);
		String[] occupants = manager.getRoleOccupants(module, role);
		return (ASObject)new ASTranslator().toActionScript(new PermissionResult(occupants));
	}

	/**
	 * Serializes the element with the JDK-internal XMLSerializer and no output format. On an
	 * IOException the trace is printed and whatever text was written so far is returned.
	 */
	private String serializeXML(Element node) {
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(writer, null);
		try{
			serializer.serialize(node);
		}catch(IOException e){e.printStackTrace();}
		return writer.toString();
	}

	/**
	 * Maps each client key to one check on the request: access maps to Read, add to Add, save to
	 * Write and remove to Remove. For example, "perm_elementkey_user_save" calls
	 * hasUserConfigurationWrite. Audit and logging keys have only access, service keys also have
	 * start, stop and analyse, and the attach/detach keys map to the user organisation or user
	 * policy checks. A null key throws from key.equals.
	 */
	private boolean hasPermission(TransactionBrokerPolicyRequest request, String key){
		if(key.equals("perm_elementkey_dcmcfg_access")){
			return request.hasDicomConfigurationRead();
		}else if(key.equals("perm_elementkey_dcmcfg_add")){
			return request.hasDicomConfigurationAdd();
		}else if(key.equals("perm_elementkey_dcmcfg_save")){
			return request.hasDicomConfigurationWrite();
		}else if(key.equals("perm_elementkey_dcmcfg_remove")){
			return request.hasDicomConfigurationRemove();
		}else if(key.equals("perm_elementkey_hl7cfg_access")){
			return request.hasHL7ConfigurationRead();
		}else if(key.equals("perm_elementkey_hl7cfg_add")){
			return request.hasHL7ConfigurationAdd();
		}else if(key.equals("perm_elementkey_hl7cfg_save")){
			return request.hasHL7ConfigurationWrite();
		}else if(key.equals("perm_elementkey_hl7cfg_remove")){
			return request.hasHL7ConfigurationRemove();
		}else if(key.equals("perm_elementkey_xdscfg_access")){
			return request.hasXdsConfigurationRead();
		}else if(key.equals("perm_elementkey_xdscfg_add")){
			return request.hasXdsConfigurationAdd();
		}else if(key.equals("perm_elementkey_xdscfg_save")){
			return request.hasXdsConfigurationWrite();
		}else if(key.equals("perm_elementkey_xdscfg_remove")){
			return request.hasXdsConfigurationRemove();
		}else if(key.equals("perm_elementkey_gencfg_access")){
			return request.hasGeneralConfigurationRead();
		}else if(key.equals("perm_elementkey_gencfg_add")){
			return request.hasGeneralConfigurationAdd();
		}else if(key.equals("perm_elementkey_gencfg_save")){
			return request.hasGeneralConfigurationWrite();
		}else if(key.equals("perm_elementkey_gencfg_remove")){
			return request.hasGeneralConfigurationRemove();
		}else if(key.equals("perm_elementkey_audit_access")){
			return request.hasAuditLogRead();
		}else if(key.equals("perm_elementkey_logging_access")){
			return request.hasSpiritLogRead();
		}else if(key.equals("perm_elementkey_service_access")){
			return request.hasServiceControlRead();
		}else if(key.equals("perm_elementkey_service_start")){
			return request.hasServiceControlStart();
		}else if(key.equals("perm_elementkey_service_stop")){
			return request.hasServiceControlStop();
		}else if(key.equals("perm_elementkey_service_analyse")){
			return request.hasServiceControlAnalyze();
		}else if(key.equals("perm_elementkey_organisation_access")){
			return request.hasOrganisationConfigurationRead();
		}else if(key.equals("perm_elementkey_organisation_add")){
			return request.hasOrganisationConfigurationAdd();
		}else if(key.equals("perm_elementkey_organisation_save")){
			return request.hasOrganisationConfigurationWrite();
		}else if(key.equals("perm_elementkey_organisation_remove")){
			return request.hasOrganisationConfigurationRemove();
		}else if(key.equals("perm_elementkey_user_access")){
			return request.hasUserConfigurationRead();
		}else if(key.equals("perm_elementkey_user_add")){
			return request.hasUserConfigurationAdd();
		}else if(key.equals("perm_elementkey_user_save")){
			return request.hasUserConfigurationWrite();
		}else if(key.equals("perm_elementkey_user_remove")){
			return request.hasUserConfigurationRemove();
		}else if(key.equals("perm_elementkey_organisation_attach")){
			return request.hasUserOrganisationAttach();
		}else if(key.equals("perm_elementkey_organisation_detach")){
			return request.hasUserOrganisationDetach();
		}else if(key.equals("perm_elementkey_policy_attach")){
			return request.hasUserPolicyAttach();
		}else if(key.equals("perm_elementkey_policy_detach")){
			return request.hasUserPolicyDetach();
		}else if(key.equals("perm_elementkey_role_access")){
			return request.hasPolicyConfigurationRead();
		}else if(key.equals("perm_elementkey_role_add")){
			return request.hasPolicyConfigurationAdd();
		}else if(key.equals("perm_elementkey_role_save")){
			return request.hasPolicyConfigurationWrite();
		}else if(key.equals("perm_elementkey_role_remove")){
			return request.hasPolicyConfigurationRemove();
		}
		// Any key not listed above is denied.
		return false;
	}

	/**
	 * get the audit parameter from the received action script object
	 * 
	 * @param aso Action Script Object
	 * @return audit parameter
	 */
	private AuditParameter getAuditParameter(ASObject aso) throws Exception{
		// Fills in requester and organisation from the session's logged-in user: the user's full
		// name and DN, plus the first o value and the DN of the login organisation; the device
		// data comes from the passed object.
		AuditParameter audit_parameter = new AuditParameter();
		SpiritUser login_user = UserLoginMap.getInstance().getLoginUser(aso);
		audit_parameter.setDevice(aso);
		audit_parameter.setHumanRequestor(login_user.getUserFullName());
		audit_parameter.setHumanRequestorID(login_user.getDN());
		audit_parameter.setOrganizationName(login_user.getLoginOrganisation().getO()[0]);
		audit_parameter.setOrganizationID(login_user.getLoginOrganisation().getDN());
		return audit_parameter;
	}
}
