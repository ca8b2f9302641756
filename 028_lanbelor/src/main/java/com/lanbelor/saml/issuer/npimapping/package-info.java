/**
 * Places this package's elements in the npi-mapping namespace, with qualified local elements.
 */
@XmlSchema(namespace = "urn:tiani-spirit:2014:npi-mapping", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanbelor.saml.issuer.npimapping;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
