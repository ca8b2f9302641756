package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ambulatory encounter completed (PRPA_IN401003UV02).
 */
@XmlRootElement(name = "PRPA_IN401003UV02")
public class PRPAIN401003UV02 extends AnyContentMessage {
}
