package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ambulatory encounter nullified (PRPA_IN401006UV02).
 */
@XmlRootElement(name = "PRPA_IN401006UV02")
public class PRPAIN401006UV02 extends AnyContentMessage {
}
