package com.lanbelor.saml.issuer.npimapping;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for UserItemType.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * <complexType name="UserItemType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <attribute name="username" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="subjectid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="email" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="organization" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="npi" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="isSensitive" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserItemType")
public class UserItemType
{

    /**
     * Only username is required; every other attribute is optional and stays null when absent. The
     * required flag is not checked while unmarshalling unless a schema is set on the unmarshaller.
     */
    @XmlAttribute(name = "username", required = true)
    protected String username;
    @XmlAttribute(name = "subjectid")
    protected String subjectid;
    @XmlAttribute(name = "email")
    protected String email;
    @XmlAttribute(name = "organization")
    protected String organization;
    /**
     * Held as plain text, with no format check in this class.
     */
    @XmlAttribute(name = "npi")
    protected String npi;
    /**
     * A Boolean wrapper, not boolean, so an absent attribute is null rather than false, and
     * callers must handle null before unboxing. The schema type is xs:boolean, so "true", "false",
     * "1" and "0" are the accepted forms.
     */
    @XmlAttribute(name = "isSensitive")
    protected Boolean isSensitive;

    /**
     * Attributes not listed above are kept here, keyed by qualified name. The map exists from
     * construction, so it is never null.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Gets the value of the username property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the subjectid property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSubjectid() {
        return subjectid;
    }

    /**
     * Sets the value of the subjectid property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSubjectid(String value) {
        this.subjectid = value;
    }

    /**
     * Gets the value of the email property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the value of the email property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Gets the value of the organization property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * Sets the value of the organization property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOrganization(String value) {
        this.organization = value;
    }

    /**
     * Gets the value of the npi property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNpi() {
        return npi;
    }

    /**
     * Sets the value of the npi property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNpi(String value) {
        this.npi = value;
    }

    /**
     * Gets the value of the isSensitive property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isIsSensitive() {
        // Has a doubled "is" because the property itself is called isSensitive. Returns null, not
        // false, when the attribute is missing.
        return isSensitive;
    }

    /**
     * Sets the value of the isSensitive property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setIsSensitive(Boolean value) {
        this.isSensitive = value;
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
