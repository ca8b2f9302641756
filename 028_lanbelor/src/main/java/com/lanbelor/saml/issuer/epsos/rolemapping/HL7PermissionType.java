/*
 * Binds the permission codes allowed in the role-mapping XML to enum constants. Each constant
 * carries its code string unchanged. value returns that code for marshalling, and fromValue turns
 * a code back into a constant.
 */
package com.lanbelor.saml.issuer.epsos.rolemapping;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HL7PermissionType.
 *
 *
 */
@XmlType(name = "HL7PermissionType")
@XmlEnum
public enum HL7PermissionType {

    @XmlEnumValue("POE-006")
    POE_006("POE-006"),
    @XmlEnumValue("PRD-003")
    PRD_003("PRD-003"),
    @XmlEnumValue("PRD-004")
    PRD_004("PRD-004"),
    @XmlEnumValue("PRD-005")
    PRD_005("PRD-005"),
    @XmlEnumValue("PRD-006")
    PRD_006("PRD-006"),
    @XmlEnumValue("PRD-010")
    PRD_010("PRD-010"),
    @XmlEnumValue("PRD-016")
    PRD_016("PRD-016"),
    @XmlEnumValue("PPD-032")
    PPD_032("PPD-032"),
    @XmlEnumValue("PPD-033")
    PPD_033("PPD-033"),
    @XmlEnumValue("PPD-046")
    PPD_046("PPD-046"),
    @XmlEnumValue("PAD-001")
    PAD_001("PAD-001");
    /**
     * Holds the exact code text, hyphen included, while the constant name swaps the hyphen for an
     * underscore.
     */
    private final String value;

    HL7PermissionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares the input with each code in declaration order and matches only exact text. For
     * example, "PRD-003" finds PRD_003, but "PRD_003" or "prd-003" throws
     * IllegalArgumentException, as does null.
     */
    public static HL7PermissionType fromValue(String v) {
        for (HL7PermissionType c: HL7PermissionType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
