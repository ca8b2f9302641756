package com.lanbelor.hl7v2.stl;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;

/**
 * An HL7 v2 message as content of a structured transaction log, with what it was to the server.
 */
public class STLHL7V2Content {

	public enum STLHL7V2ContentHandling {
		SERVER_REQUEST, SERVER_RESPONSE, CLIENT_REQUEST, RESPONSE
	}

	private final Message message;
	private final String description;
	private final STLHL7V2ContentHandling handling;

	public STLHL7V2Content(Message message, String description, STLHL7V2ContentHandling handling) {
		this.message = message;
		this.description = description;
		this.handling = handling;
	}

	public String getDescription() {
		return description;
	}

	public STLHL7V2ContentHandling getHandling() {
		return handling;
	}

	@Override
	public String toString() {
		try {
			return handling + " " + description + ":\n" + PipeParser.encode(message, EncodingCharacters.getInstance(message));
		} catch (HL7Exception e) {
			return handling + " " + description + ": " + e;
		}
	}
}
