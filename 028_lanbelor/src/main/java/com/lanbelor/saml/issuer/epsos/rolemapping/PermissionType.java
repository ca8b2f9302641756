package com.lanbelor.saml.issuer.epsos.rolemapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PermissionType complex type
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PermissionType")
public class PermissionType
{

    /**
     * No name is given, so the XML attribute is "id"; its text must be one of the
     * HL7PermissionType values exactly.
     */
    @XmlAttribute(required = true)
    protected HL7PermissionType id;

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link HL7PermissionType }
     *
     */
    public HL7PermissionType getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link HL7PermissionType }
     *
     */
    public void setId(HL7PermissionType value) {
        this.id = value;
    }

}
