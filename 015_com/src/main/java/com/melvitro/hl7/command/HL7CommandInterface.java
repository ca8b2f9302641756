package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

/**
 * A command on an HL7 message.
 */
public interface HL7CommandInterface {

	Object execute() throws ApplicationException;
}
