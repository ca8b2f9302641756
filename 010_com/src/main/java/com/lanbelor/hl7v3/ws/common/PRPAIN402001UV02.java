package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Inpatient encounter started (PRPA_IN402001UV02).
 */
@XmlRootElement(name = "PRPA_IN402001UV02")
public class PRPAIN402001UV02 extends AnyContentMessage {
}
