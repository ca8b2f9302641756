package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Emergency encounter completed (PRPA_IN403003UV02).
 */
@XmlRootElement(name = "PRPA_IN403003UV02")
public class PRPAIN403003UV02 extends AnyContentMessage {
}
