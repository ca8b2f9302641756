/*
 * Holds shared constants for epSOS SAML work: friendly names for XSPA and HITSP attributes,
 * purpose-of-use and role values, role-mapping XML names and QNames, status values and the
 * country-code URN. Nothing here is computed at run time except the QNames and NURSE, which are
 * set once during class initialization.
 */
package com.lanbelor.saml;

import javax.xml.namespace.QName;

public class EpSOSConstants {
	public static final String EPSOS_ISSUER_AUTHORITY = "urn:epsos:wp34:assertions";

	public static final String SUBJECT_FRIENDLY_NAME = "XSPA Subject";
	public static final String ORGANIZATION_FRIENDLY_NAME = "XSPA Organization";
	public static final String XSPA_TREATMENT = "TREATMENT";
	public static final String XSPA_EMERGENCY = "EMERGENCY";

	public static final String ROLES_CLINICAL_SERVICES = "CLINICAL_SERVICES";
	public static final String ROLES_ANCILLARY_SERVICES = "ANCILLARY_SERVICES";

	public static final String ROLE_FRIENDLY_NAME = "XSPA Role";
	public static final String SPECIALITY_FRIENDLY_NAME = "HITSP Clinical Speciality";
	public static final String ON_BEHALF_OF_FRIENDLY_NAME = "OnBehalfOf";
	public static final String ON_BEHALF_OF_URI = "urn:epsos:names:wp3.4:subject:on-behalf-of";
	public static final String ORG_ID_FRIENDLY_NAME = "XSPA Organization ID";
	public static final String TYPE_OF_HCPO = "urn:epsos:names:wp3.4:subject:healthcare-facility-type";
	public static final String TYPE_OF_HCPO_FRIENDLY_NAME = "epSOS Healthcare Facility Type";

	public static final String PURPOSE_OF_USE_FRIENDLY_NAME = "XSPA Purpose of Use";

	public static final String LOCALITY_FRIENDLY_NAME = "XSPA Locality";
	public static final String HL7_PERM_FRIENDLY_NAME = "Hl7 Permissions";
	public static final String POT_FRIENDLY_NAME = "Purpose of Transaction";

	public final static String epsosRoleMappingNs = "urn:epsos:access-control:role-mapping";
	public final static String epsosRoleMappingLocalName = "role-mapping";
	public final static String epsosRoleLocalName = "role";
	public final static String epsosEpsosRoleLocalName = "epsosRole";
	public final static String epsosRoleNameAtt = "role-name";
	public final static String epsosPermissionLocalName = "permission";
	public final static String epsosOnBehalfOfAtt = "on-behalf-of";

	/**
	 * The four QNames share the role-mapping namespace and differ only in local part, so changing
	 * epsosRoleMappingNs moves all of them together; for example roleQn is
	 * {urn:epsos:access-control:role-mapping}role.
	 */
	public final static QName roleMappingQn = new QName(epsosRoleMappingNs,
			epsosRoleMappingLocalName);
	public final static QName roleQn = new QName(epsosRoleMappingNs,
			epsosRoleLocalName);
	public final static QName epsosRoleQn = new QName(epsosRoleMappingNs,
			epsosEpsosRoleLocalName);
	public final static QName epsosPermQn = new QName(epsosRoleMappingNs,
			epsosPermissionLocalName);
	public static final String RESOURCE_ID_FRIENDLY_NAME = "Patient ID";

	/**
	 * Declared as Object and assigned in the static block below, so it is not a compile-time
	 * constant; compare it with equals against the String "nurse".
	 */
	public final static Object NURSE;

	/**
	 * Success and deny outcome URNs; the three constants after them give a status name, a status
	 * URI and an attribute name.
	 */
	public final static String STATUS_OK_URI = "urn:epsos:status:Success";
	public final static String STATUS_NOK_URI = "urn:epsos:status:Deny";
	public final static String STATUS_NAME = "Status";
	public final static String STATUS_URI = "urn:epsos:2010:status";
	public final static String STATUS_ATT = "StatusCode";
	static {
		NURSE = "nurse";
	}

	public static final String COUNTRYCODE = "urn:epsos:ncp-b:countrycode";

}
