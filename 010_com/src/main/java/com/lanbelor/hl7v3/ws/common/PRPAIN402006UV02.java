package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Inpatient encounter event nullified (PRPA_IN402006UV02).
 */
@XmlRootElement(name = "PRPA_IN402006UV02")
public class PRPAIN402006UV02 extends AnyContentMessage {
}
