package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Inpatient encounter discharge cancelled (PRPA_IN402007UV02).
 */
@XmlRootElement(name = "PRPA_IN402007UV02")
public class PRPAIN402007UV02 extends AnyContentMessage {
}
