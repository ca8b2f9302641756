package com.lanbelor.saml.issuer.epsos;

import javax.xml.namespace.QName;

/**
 * Names, URIs and QNames used in epSOS assertions and in the epSOS role mapping document.
 */
public class EpSOSConstants {

    /**
     * Issuer Authority
     */
    public static final String EPSOS_ISSUER_AUTHORITY="urn:epsos:wp34:assertions";

    /**
     * The subject's friendly name.
     */
    public static final String SUBJECT_FRIENDLY_NAME = "XSPA Subject";
    /**
     * The organization's friendly name.
     */
    public static final String ORGANIZATION_FRIENDLY_NAME = "XSPA Organization";

    /**
     * Treatment purpose of use.
     */
    public static final String XSPA_TREATMENT = "TREATMENT";

    /**
     * Emergency purpose of use.
     */
    public static final String XSPA_EMERGENCY = "EMERGENCY";

    /**
     * The Clinical services role value.
     */
    public static final String ROLES_CLINICAL_SERVICES = "CLINICAL_SERVICES";
    /**
     * The ancillary services role value.
     */
    public static final String ROLES_ANCILLARY_SERVICES = "ANCILLARY_SERVICES";

    /**
     * Role friendly name.
     */
    public static final String ROLE_FRIENDLY_NAME = "XSPA Role";

    /**
     * Speciality friendly name
     */
    public static final String SPECIALITY_FRIENDLY_NAME = "HITSP Clinical Speciality";

    /**
     * Subject's On Behalf of friendly name
     */
    public static final String ON_BEHALF_OF_FRIENDLY_NAME = "OnBehalfOf";
    /**
     * Subject's On Behalf URI
     */
    public static final String ON_BEHALF_OF_URI = "urn:epsos:names:wp3.4:subject:on-behalf-of";

    /**
     * Organization ID friendly name
     */
    public static final String ORG_ID_FRIENDLY_NAME = "XSPA Organization ID";


    /**
     * type of HCP URI
     */
    public static final String TYPE_OF_HCPO = "urn:epsos:names:wp3.4:subject:healthcare-facility-type";

    /**
     * Type of HCPO friendly name
     */
    public static final String TYPE_OF_HCPO_FRIENDLY_NAME = "epSOS Healthcare Facility Type";

    /**
     * Purpose of Use Friendly name
     */
    public static final String PURPOSE_OF_USE_FRIENDLY_NAME = "XSPA Purpose of Use";


    /**
     * Locality FN
     */
    public static final String LOCALITY_FRIENDLY_NAME = "XSPA Locality";

    /**
     * HL7 Permission attribute
     */
    public static final String HL7_PERM_FRIENDLY_NAME = "Hl7 Permissions";


    /**
     * Purpose of Transaction
     */
    public static final String POT_FRIENDLY_NAME="Purpose of Transaction";


    //Role Mapping Namespace 
    public static final String epsosRoleMappingNs="urn:epsos:access-control:role-mapping";
    /**
     * Local names and attribute names inside the role mapping namespace. They must match the
     * mapping file exactly.
     */
    public static final String epsosRoleMappingLocalName="role-mapping";
    public static final String epsosRoleLocalName="role";
    public static final String epsosEpsosRoleLocalName="epsosRole";
    public static final String epsosRoleNameAtt="role-name";
    public static final String epsosPermissionLocalName="permission";
    public static final String epsosOnBehalfOfAtt="on-behalf-of";

    /**
     * Each QName pairs the role mapping namespace with a local name above. Changing either one
     * changes which elements match.
     */
    public static final QName roleMappingQn=new QName(epsosRoleMappingNs,epsosRoleMappingLocalName);
    public static final QName roleQn=new QName(epsosRoleMappingNs,epsosRoleLocalName);  
    public static final QName epsosRoleQn=new QName(epsosRoleMappingNs,epsosEpsosRoleLocalName);
    public static final QName epsosPermQn=new QName(epsosRoleMappingNs,epsosPermissionLocalName);

    /** ResourceID FName**/
    public static final String RESOURCE_ID_FRIENDLY_NAME="Patient ID";

    /**
     * Declared as Object, so it cannot be passed where a String is required without a cast. Its
     * value is still the string "nurse".
     */
    public static final Object NURSE="nurse";


    //Status
    public static final String STATUS_OK_URI="urn:epsos:status:Success";
    /**
     * Status value for a denied request; STATUS_OK_URI is the success counterpart.
     */
    public static final String STATUS_NOK_URI="urn:epsos:status:Deny";

    /**
     * Friendly name, name URI and attribute name of the status attribute.
     */
    public static final String STATUS_NAME="Status";
    public static final String STATUS_URI="urn:epsos:2010:status";
    public static final String STATUS_ATT="StatusCode";

    //Country code
    public static final String COUNTRYCODE="urn:epsos:ncp-b:countrycode";

}
