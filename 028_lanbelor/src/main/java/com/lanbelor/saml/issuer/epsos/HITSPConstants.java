/*
 * Holds the subject attribute URI for the clinical speciality.
 */
package com.lanbelor.saml.issuer.epsos;

public class HITSPConstants {

    public static final String SPECIALITY="urn:epsos:names:wp3.4:subject:clinical-speciality";

}
