package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Patient registry record nullified (PRPA_IN201303UV02).
 */
@XmlRootElement(name = "PRPA_IN201303UV02")
public class PRPAIN201303UV02 extends AnyContentMessage {
}
