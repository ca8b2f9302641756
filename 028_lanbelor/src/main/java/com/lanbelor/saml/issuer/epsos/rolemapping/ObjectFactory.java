package com.lanbelor.saml.issuer.epsos.rolemapping;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.lanbelor.saml.issuer.epsos.rolemapping
 * package.
 * <p>An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing the
 * binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Must equal the namespace in package-info, or role-mapping documents will not bind.
     * JAXBContext.newInstance with this package name finds the element declarations through this
     * class.
     */
    private final static QName _RoleMapping_QNAME = new QName("urn:epsos:access-control:role-mapping", "role-mapping");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.lanbelor.saml.issuer.epsos.rolemapping
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RoleType }
     *
     */
    public RoleType createRoleType() {
        return new RoleType();
    }

    /**
     * Create an instance of {@link PermissionType }
     *
     */
    public PermissionType createPermissionType() {
        return new PermissionType();
    }

    /**
     * Create an instance of {@link EpsosRoleElementType }
     *
     */
    public EpsosRoleElementType createEpsosRoleElementType() {
        return new EpsosRoleElementType();
    }

    /**
     * Create an instance of {@link RoleMappingType }
     *
     */
    public RoleMappingType createRoleMappingType() {
        return new RoleMappingType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RoleMappingType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "urn:epsos:access-control:role-mapping", name = "role-mapping")
    public JAXBElement<RoleMappingType> createRoleMapping(RoleMappingType value) {
        // RoleMappingType has no root-element annotation, so this declaration is what lets
        // "role-mapping" be read as a document root. Unmarshalling therefore yields a JAXBElement,
        // which RoleMappingParser.parse unwraps. The null scope makes it a global element.
        return new JAXBElement<>(_RoleMapping_QNAME, RoleMappingType.class, null, value);
    }

}
