package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import org.w3c.dom.Element;

/**
 * Maps a v2 link or unlink (two PIDs) to a patient registry duplicates resolved: the first patient, the second as the registration it concerns; the v2 event tells which.
 */
public class PatientLinkMapper extends AbstractV2V3Mapper<PRPAIN201304UV02> {

	@Override
	protected String getInteractionId() {
		return "PRPA_IN201304UV02";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		ca.uhn.hl7v2.util.SegmentFinder finder = new ca.uhn.hl7v2.util.SegmentFinder(t.getSegment("/MSH").getMessage());
		Element event = registration(controlAct(message, "PRPA_TE201304UV02", t), finder.findSegment("PID", 0));
		replacementOf(event, finder.findSegment("PID", 0), 3);
	}
}
