/*
 * Holds string constants only, with no behaviour: URN identifiers for subject, resource and
 * environment attributes and categories under the XACML and XSPA naming schemes, plus XML Schema
 * datatype URIs that describe the type of an attribute's value.
 */
package com.lanbelor.saml.utils;

public class XSPAConstants {

	  public static final String SUBJECT  = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
	  public static final String ORGANIZATION  = "urn:oasis:names:tc:xspa:1.0:subject:organization";
	  public static final String PERMISSIONS = "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission";
	  public static final String ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";
	  public static final String PURPOSEOFUSE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse";
	  /**
	   * Unlike its neighbours, this identifier is not under the oasis namespace.
	   */
	  public static final String PURPOSEOFTRANSACTION = "urn:tiani-spirit:2013:purposeoftransaction";
	  public static final String LOCALITY = "urn:oasis:names:tc:xspa:1.0:environment:locality";
	  public static final String ORGANIZATION_ID = "urn:oasis:names:tc:xspa:1.0:subject:organization-id";
	  /**
	   * These XML Schema URIs name value types, not attributes; each is meant to be paired with
	   * one of the attribute identifiers above.
	   */
	  public static final String DATATYPE_STRING = "http://www.w3.org/2001/XMLSchema#string";
	  public static final String DATATYPE_INTEGER = "http://www.w3.org/2001/XMLSchema#integer";
	  public static final String RESOURCE_ID = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";
	  /**
	   * This is a subject category, not an attribute identifier, like SUBJECT_INTERMEDIARY1 at the
	   * end of the class.
	   */
	  public static final String RECIPIENT_SUBJECT = "urn:oasis:names:tc:xacml:1.0:subject-category:recipient-subject";
	  public static final String STARTTIME = "urn:oasis:names:tc:xacml:1.0:subject:starttime";
	  public static final String ENDTIME = "urn:oasis:names:tc:xacml:1.0:subject:endtime";
	  public static final String DATATYPE_ANYURI = "http://www.w3.org/2001/XMLSchema#anyURI";
	  /**
	   * Despite the DATATYPE-like prefix, this is the environment attribute for the current date
	   * and time; the matching value type is DATATYPE_DATETIME.
	   */
	  public static final String XACML_DATATYPE_ENVIRONMENT_DATATIME = "urn:oasis:names:tc:xacml:1.0:environment:current-dateTime";
	  public static final String DATATYPE_DATETIME = "http://www.w3.org/2001/XMLSchema#dateTime";
	public final static String SUBJECT_INTERMEDIARY1 = "urn:oasis:names:tc:xacml:1.0:subject-category:intermediary-subject";

}
