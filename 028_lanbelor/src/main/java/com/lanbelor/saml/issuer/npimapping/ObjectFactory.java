package com.lanbelor.saml.issuer.npimapping;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * <p>This object contains factory methods for each Java content interface and Java
 * element interface in the com.lanbelor.saml.issuer.npimapping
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
     * Must equal the namespace in package-info. The root element name "Users" is case-sensitive.
     */
    private final static QName _Users_QNAME = new QName("urn:tiani-spirit:2014:npi-mapping", "Users");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.lanbelor.saml.issuer.npimapping
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link UsersType }
     *
     */
    public UsersType createUsersType() {
        return new UsersType();
    }

    /**
     * Create an instance of {@link UserItemType }
     *
     */
    public UserItemType createUserItemType() {
        return new UserItemType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UsersType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "urn:tiani-spirit:2014:npi-mapping", name = "Users")
    public JAXBElement<UsersType> createUsers(UsersType value) {
        // UsersType has no root-element annotation, so this declaration lets "Users" be a document
        // root. Unmarshalling it yields a JAXBElement whose getValue gives the UsersType.
        return new JAXBElement<>(_Users_QNAME, UsersType.class, null, value);
    }

}
