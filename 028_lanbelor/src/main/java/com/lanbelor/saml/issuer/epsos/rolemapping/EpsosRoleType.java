/*
 * Binds the four role strings used in the role-mapping XML to enum constants. Each constant keeps
 * its exact XML text, which value returns and fromValue looks up.
 */
package com.lanbelor.saml.issuer.epsos.rolemapping;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for epsosRoleType.
 *
 *
 */
@XmlType(name = "epsosRoleType")
@XmlEnum
public enum EpsosRoleType {

    @XmlEnumValue("medical doctor")
    MEDICAL_DOCTOR("medical doctor"),
    @XmlEnumValue("pharmacist")
    PHARMACIST("pharmacist"),
    @XmlEnumValue("nurse")
    NURSE("nurse"),
    @XmlEnumValue("Administrator")
    ADMINISTRATOR("Administrator");
    private final String value;

    EpsosRoleType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant and compares case-sensitively, so "administrator" fails against
     * ADMINISTRATOR's "Administrator". A null or unknown string throws IllegalArgumentException.
     */
    public static EpsosRoleType fromValue(String v) {
        for (EpsosRoleType c: EpsosRoleType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
