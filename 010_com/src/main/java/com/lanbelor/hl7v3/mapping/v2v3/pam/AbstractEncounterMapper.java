package com.lanbelor.hl7v3.mapping.v2v3.pam;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;

import org.w3c.dom.Element;

/**
 * Maps a v2 encounter message to an HL7 v3 patient encounter interaction: the encounter (visit
 * number PV1-19, its class, status, admit time PV1-44, discharge time PV1-45, location PV1-3) with
 * its patient (PID).
 */
public abstract class AbstractEncounterMapper<T extends com.lanbelor.hl7v3.ws.interfaces.Message> extends AbstractV2V3Mapper<T> {

	private final String interactionId;
	private final String encounterClass;
	private final String status;

	/**
	 * @param encounterClass IMP, AMB or EMER (HL7 v3 ActCode)
	 * @param status active, completed or nullified
	 */
	protected AbstractEncounterMapper(String interactionId, String encounterClass, String status) {
		this.interactionId = interactionId;
		this.encounterClass = encounterClass;
		this.status = status;
	}

	@Override
	protected String getInteractionId() {
		return interactionId;
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		Element act = controlAct(message, interactionId.replace("_IN", "_TE"), t);
		Element encounter = el(el(act, "subject", "typeCode", "SUBJ"), "encounterEvent", "classCode", "ENC", "moodCode", "EVN");
		ids(encounter, t.getSegment("/.PV1"), 19);
		el(encounter, "code", "code", encounterClass, "codeSystem", "2.16.840.1.113883.5.4");
		el(encounter, "statusCode", "code", status);
		Element time = el(encounter, "effectiveTime");
		if (t.get("/.PV1-44") != null) {
			el(time, "low", "value", t.get("/.PV1-44"));
		}
		if (t.get("/.PV1-45") != null) {
			el(time, "high", "value", t.get("/.PV1-45"));
		}
		patient(el(encounter, "subject", "typeCode", "SBJ"), t.getSegment("/.PID"));
		if (t.get("/.PV1-3-1") != null) {
			id(el(el(encounter, "location", "typeCode", "LOC"), "serviceDeliveryLocation", "classCode", "SDLOC"), "id", null, t.get("/.PV1-3-1"));
		}
	}
}
