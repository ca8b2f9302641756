package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Inpatient encounter completed (PRPA_IN402003UV02).
 */
@XmlRootElement(name = "PRPA_IN402003UV02")
public class PRPAIN402003UV02 extends AnyContentMessage {
}
