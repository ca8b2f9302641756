/**
 * Places this package's elements in the role-mapping namespace, with qualified local elements.
 */
@XmlSchema(namespace = "urn:epsos:access-control:role-mapping", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanbelor.saml.issuer.epsos.rolemapping;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
