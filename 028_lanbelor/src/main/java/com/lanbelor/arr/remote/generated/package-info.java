/**
 * Puts this package's JAXB elements in one namespace, with element names qualified.
 */
@XmlSchema(namespace = "http://services.nhin.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanbelor.arr.remote.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
