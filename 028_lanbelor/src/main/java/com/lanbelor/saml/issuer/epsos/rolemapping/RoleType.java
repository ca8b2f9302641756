package com.lanbelor.saml.issuer.epsos.rolemapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for RoleType complex type
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleType", propOrder = {
        "epsosRole",
        "permission"
        })
public class RoleType
{

    // Element names default to the field names "epsosRole" and "permission", and propOrder writes
    // epsosRole before the permission list. The required flags are not checked while
    // unmarshalling; the schema set in RoleMappingParser.parse does that.
    @XmlElement(required = true)
    protected EpsosRoleElementType epsosRole;

    @XmlElement(required = true)
    protected List<PermissionType> permission;

    // Free text, not an enum. This is the key RoleMappingParser.searchAndCreate compares against;
    // the epsos role it maps to is held in epsosRole.
    @XmlAttribute(name = "role-name", required = true)
    protected String roleName;

    // Optional; null when the attribute is absent.
    @XmlAttribute(name = "on-behalf-of")
    protected String onBehalfOf;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Gets the value of the epsosRole property.
     *
     * @return
     *     possible object is
     *     {@link EpsosRoleElementType }
     *
     */
    public EpsosRoleElementType getEpsosRole() {
        return epsosRole;
    }

    /**
     * Sets the value of the epsosRole property.
     *
     * @param value
     *     allowed object is
     *     {@link EpsosRoleElementType }
     *
     */
    public void setEpsosRole(EpsosRoleElementType value) {
        this.epsosRole = value;
    }

    /**
     * Gets the value of the permission property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the permission property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPermission().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PermissionType }
     *
     *
     */
    public List<PermissionType> getPermission() {
        // Created on first access, so it is never null. Each PermissionType in it holds one
        // HL7PermissionType, and items added here stay in this object.
        if (permission == null) {
            permission = new ArrayList<>();
        }
        return this.permission;
    }

    /**
     * Gets the value of the roleName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Sets the value of the roleName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRoleName(String value) {
        this.roleName = value;
    }

    /**
     * Gets the value of the onBehalfOf property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOnBehalfOf() {
        return onBehalfOf;
    }

    /**
     * Sets the value of the onBehalfOf property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOnBehalfOf(String value) {
        this.onBehalfOf = value;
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
