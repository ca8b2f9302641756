package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import org.w3c.dom.Element;

/**
 * Maps a v2 merge (PID the surviving patient, MRG-1 the merged one) to a patient registry duplicates resolved (ITI-44).
 */
public class DuplicatesResolvedMapper extends AbstractV2V3Mapper<PRPAIN201304UV02> {

	@Override
	protected String getInteractionId() {
		return "PRPA_IN201304UV02";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		replacementOf(mapRecord(message, t, "PRPA_TE201304UV02"), t.getSegment("/.MRG"), 1);
	}
}
