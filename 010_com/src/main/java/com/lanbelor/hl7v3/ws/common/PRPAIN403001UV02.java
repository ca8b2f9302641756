package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Emergency encounter started (PRPA_IN403001UV02).
 */
@XmlRootElement(name = "PRPA_IN403001UV02")
public class PRPAIN403001UV02 extends AnyContentMessage {
}
