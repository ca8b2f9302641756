package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;

import org.w3c.dom.Element;

/**
 * Maps a v2 patient update (PID) to a patient registry record revised (ITI-44, ITI-46).
 */
public class RecordRevisedMapper extends AbstractV2V3Mapper<PRPAIN201302UV02> {

	@Override
	protected String getInteractionId() {
		return "PRPA_IN201302UV02";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		mapRecord(message, t, "PRPA_TE201302UV02");
	}
}
