package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ambulatory encounter started (PRPA_IN401001UV02).
 */
@XmlRootElement(name = "PRPA_IN401001UV02")
public class PRPAIN401001UV02 extends AnyContentMessage {
}
