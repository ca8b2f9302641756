package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Emergency encounter nullified (PRPA_IN403006UV02).
 */
@XmlRootElement(name = "PRPA_IN403006UV02")
public class PRPAIN403006UV02 extends AnyContentMessage {
}
