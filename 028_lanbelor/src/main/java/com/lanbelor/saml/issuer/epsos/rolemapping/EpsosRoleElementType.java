package com.lanbelor.saml.issuer.epsos.rolemapping;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for epsosRoleElementType complex type
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "epsosRoleElementType")
public class EpsosRoleElementType
{

    /**
     * Read from the "role-name" attribute and limited to the EpsosRoleType constants. The
     * attribute text must match a constant's XML value exactly, so "administrator" in lower case
     * does not give ADMINISTRATOR.
     */
    @XmlAttribute(name = "role-name", required = true)
    protected EpsosRoleType roleName;

    /**
     * Keeps every other attribute on this element, keyed by qualified name. The map is created
     * with the object, so getOtherAttributes never returns null.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Gets the value of the roleName property.
     *
     * @return
     *     possible object is
     *     {@link EpsosRoleType }
     *
     */
    public EpsosRoleType getRoleName() {
        return roleName;
    }

    /**
     * Sets the value of the roleName property.
     *
     * @param value
     *     allowed object is
     *     {@link EpsosRoleType }
     *
     */
    public void setRoleName(EpsosRoleType value) {
        this.roleName = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     *
     * <p>
     * the map is keyed by the name of the attribute and
     * the value is the string value of the attribute.
     *
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     *
     *
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
