/*
 * Answers yes/no permission checks for the "TransactionBroker" module by building XACML requests.
 * Each has-method pairs an anyURI resource name, such as DicomConfiguration or ServiceControl,
 * with an action string. It then passes both to the inherited evaluate along with a freshly built
 * environment. The user id, group and the user's role for this module are handed to the superclass
 * once, in the constructor. The environment is rebuilt on every check from the current date-time
 * and the OID of the user's login organisation, so the role is read once but the organisation is
 * read on each call.
 */
package com.lanbelor.xacml;

import com.lanbelor.authentication.SpiritLoginClient;
import com.lanbelor.authorization.exception.AttributeValueException;
import com.lanbelor.authorization.xacml.PolicyRequestContext;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongUserException;
import com.sun.xacml.ParsingException;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class TransactionBrokerPolicyRequest extends PolicyRequestContext{

	private static final long serialVersionUID = -7520850294840454949L;

	/**
	 * Module name passed to the superclass and used as the key for the user's role, so a user's
	 * permissions here depend on the role stored under exactly this string.
	 */
	public static final String MODULE = "TransactionBroker";
	
	/**
	 * Kept only for the organisation environment; since each check reads its login organisation
	 * again, changing that organisation after construction affects later checks.
	 */
	private SpiritUser user = null;
	
	
	/**
	 * Demo run showing the needed order: log in, set organisation and role on the returned user,
	 * construct the request, then query. The role must be set first because the constructor reads
	 * it, and the organisation must be set because every check reads it.
	 */
	public static void main(String[] args) throws LoginException, IOException, WrongUserException, NamingException, URISyntaxException, ParsingException, AttributeValueException, InvalidCipherTextException {
		SpiritUser user = SpiritLoginClient.getInstance().login("admin", "PASSWORD_PLACEHOLDER", TransactionBrokerPolicyRequest.MODULE);


		Organization o = new Organization("A");
		o.addDescription("OID=1");
		user.setLoginOrganisation(o);
		user.setRoleForModule(TransactionBrokerPolicyRequest.MODULE, "Administrator");
		
		System.out.println(user);
		System.out.println(user.getRoleForModule(TransactionBrokerPolicyRequest.MODULE));
		
		// A null group is passed unchanged to the superclass.
		TransactionBrokerPolicyRequest service = new TransactionBrokerPolicyRequest(user, null);
		// Each call evaluates a separate request; the three printed results do not depend on one
		// another.
		System.out.println(service.hasDicomConfigurationRead());
		System.out.println(service.hasUserOrganisationAttach());
		System.out.println(service.hasUserPolicyAttach());
	}

	/**
	 * Hands the module name, the user's first uid and the user's role for this module to the
	 * superclass. The user must be non-null and have at least one uid, or the argument expressions
	 * throw before the superclass runs.
	 */
	public TransactionBrokerPolicyRequest(SpiritUser user, String group) throws URISyntaxException, NamingException, IOException, ParsingException, AttributeValueException {
		super(TransactionBrokerPolicyRequest.MODULE, user.getUid()[0], group, user.getRoleForModule(TransactionBrokerPolicyRequest.MODULE));
		this.user = user;
	}

	/**
	 * Same as the other constructor, but also hands the given LDAP connection to the superclass;
	 * the same preconditions on the user apply.
	 */
	public TransactionBrokerPolicyRequest(LdapConnection connection, SpiritUser user, String group) throws URISyntaxException, NamingException, IOException, ParsingException, AttributeValueException {
		super(connection, TransactionBrokerPolicyRequest.MODULE, user.getUid()[0], group, user.getRoleForModule(TransactionBrokerPolicyRequest.MODULE));
		this.user = user;
	}

	public boolean hasDicomConfigurationRead() {
		// Every has-method follows this shape: the result of evaluate for one resource, one action
		// name and a new environment. Only the resource and action strings vary between checks, so
		// renaming either changes what is being asked.
		return evaluate(getDicomConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasDicomConfigurationWrite() {
		return evaluate(getDicomConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasDicomConfigurationAdd() {
		return evaluate(getDicomConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasDicomConfigurationRemove() {
		return evaluate(getDicomConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	/**
	 * A new resource attribute is created on every call rather than cached.
	 */
	private Attribute getDicomConfigurationResource() {
		return resource_creator.createAnyURIResource("DicomConfiguration");
	}

	public boolean hasHL7ConfigurationRead() {
		return evaluate(getHL7ConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasHL7ConfigurationWrite() {
		return evaluate(getHL7ConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasHL7ConfigurationAdd() {
		return evaluate(getHL7ConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasHL7ConfigurationRemove() {
		return evaluate(getHL7ConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getHL7ConfigurationResource() {
		return resource_creator.createAnyURIResource("HL7Configuration");
	}

	public boolean hasXdsConfigurationRead() {
		return evaluate(getXdsConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasXdsConfigurationWrite() {
		return evaluate(getXdsConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasXdsConfigurationAdd() {
		return evaluate(getXdsConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasXdsConfigurationRemove() {
		return evaluate(getXdsConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getXdsConfigurationResource() {
		return resource_creator.createAnyURIResource("XdsConfiguration");
	}

	public boolean hasGeneralConfigurationRead() {
		return evaluate(getGeneralConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasGeneralConfigurationWrite() {
		return evaluate(getGeneralConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasGeneralConfigurationAdd() {
		return evaluate(getGeneralConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasGeneralConfigurationRemove() {
		return evaluate(getGeneralConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getGeneralConfigurationResource() {
		return resource_creator.createAnyURIResource("GeneralConfiguration");
	}

	/**
	 * The two log resources have only a read check, and their resource is built inline.
	 */
	public boolean hasAuditLogRead() {
		return evaluate(resource_creator.createAnyURIResource("AuditLog"), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasSpiritLogRead() {
		return evaluate(resource_creator.createAnyURIResource("SpiritLog"), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasServiceControlRead() {
		return evaluate(getServiceControlResource(), action_creator.createAction("read"), getEnvironment());
	}

	/**
	 * Service control uses start, stop and analyze as actions besides read.
	 */
	public boolean hasServiceControlStart() {
		return evaluate(getServiceControlResource(), action_creator.createAction("start"), getEnvironment());
	}

	public boolean hasServiceControlStop() {
		return evaluate(getServiceControlResource(), action_creator.createAction("stop"), getEnvironment());
	}

	public boolean hasServiceControlAnalyze() {
		return evaluate(getServiceControlResource(), action_creator.createAction("analyze"), getEnvironment());
	}

	private Attribute getServiceControlResource() {
		return resource_creator.createAnyURIResource("ServiceControl");
	}
	
	public boolean hasOrganisationConfigurationRead() {
		return evaluate(getOrganisationConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasOrganisationConfigurationWrite() {
		return evaluate(getOrganisationConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasOrganisationConfigurationAdd() {
		return evaluate(getOrganisationConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasOrganisationConfigurationRemove() {
		return evaluate(getOrganisationConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getOrganisationConfigurationResource() {
		return resource_creator.createAnyURIResource("OrganisationConfiguration");
	}


	public boolean hasUserConfigurationRead() {
		return evaluate(getUserConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasUserConfigurationWrite() {
		return evaluate(getUserConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasUserConfigurationAdd() {
		return evaluate(getUserConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasUserConfigurationRemove() {
		return evaluate(getUserConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getUserConfigurationResource() {
		return resource_creator.createAnyURIResource("UserConfiguration");
	}

	/**
	 * Attaching or detaching a user's organisation is checked on the sub-resource
	 * "UserConfiguration:Organisation", separate from the read/write/add/remove checks on
	 * UserConfiguration itself.
	 */
	public boolean hasUserOrganisationAttach() {
		return evaluate(getOrganisationResource(), action_creator.createAction("attach"), getEnvironment());
	}

	public boolean hasUserOrganisationDetach() {
		return evaluate(getOrganisationResource(), action_creator.createAction("detach"), getEnvironment());
	}

	private Attribute getOrganisationResource() {
		return resource_creator.createAnyURIResource("UserConfiguration:Organisation");
	}

	/**
	 * Policy assignment likewise uses its own sub-resource, "UserConfiguration:Policy", with
	 * attach and detach actions.
	 */
	public boolean hasUserPolicyAttach() {
		return evaluate(getPolicyResource(), action_creator.createAction("attach"), getEnvironment());
	}

	public boolean hasUserPolicyDetach() {
		return evaluate(getPolicyResource(), action_creator.createAction("detach"), getEnvironment());
	}

	private Attribute getPolicyResource() {
		return resource_creator.createAnyURIResource("UserConfiguration:Policy");
	}

	public boolean hasPolicyConfigurationRead() {
		return evaluate(getPolicyConfigurationResource(), action_creator.createAction("read"), getEnvironment());
	}

	public boolean hasPolicyConfigurationWrite() {
		return evaluate(getPolicyConfigurationResource(), action_creator.createAction("write"), getEnvironment());
	}

	public boolean hasPolicyConfigurationAdd() {
		return evaluate(getPolicyConfigurationResource(), action_creator.createAction("add"), getEnvironment());
	}

	public boolean hasPolicyConfigurationRemove() {
		return evaluate(getPolicyConfigurationResource(), action_creator.createAction("remove"), getEnvironment());
	}
	
	private Attribute getPolicyConfigurationResource() {
		return resource_creator.createAnyURIResource("PolicyConfiguration");
	}


	/**
	 * Builds two environment attributes in a fixed order: the current date-time, then the login
	 * organisation's OID. Because the array is built per call, each check sees the time at which
	 * it is evaluated.
	 */
	private Attribute[] getEnvironment() {
		Attribute[] environments = new Attribute[2];
		environments[0] = environment_creator.createDateTimeEnvironment();
		environments[1] = createOrganisationEnvironment();
		return environments;
	}

	/**
	 * Wraps the user's login organisation in ExtendedOrganisation and returns its OID as a string
	 * attribute with id "organisation". In the Sun XACML Attribute constructor, the two nulls are
	 * the issuer and the issue instant.
	 */
	private Attribute createOrganisationEnvironment() {
		try {
			URI organisation = new URI("organisation");
			ExtendedOrganisation eo = new ExtendedOrganisation(user.getLoginOrganisation());

			return new Attribute(organisation,
					null, null, new StringAttribute(eo.getOID()));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}	
	}
}
