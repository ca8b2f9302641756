/*
 * Builds the get identifiers query body: a queryByParameter with the QPD-2 query tag as queryId,
 * status new and priority I. Its parameterList holds one dataSource per QPD-4 repetition and a
 * patientIdentifier built from the first QPD-3 repetition.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;

import org.w3c.dom.Element;

/**
 * Maps a v2 PIX query (QBP^Q23: QPD-2 the query tag, QPD-3 the patient identifier, QPD-4 the
 * domains asked for) to a patient registry get identifiers query (ITI-45).
 */
public class GetIdentifiersQueryMapper extends AbstractV2V3Mapper<PRPAIN201309UV02> {

	@Override
	protected String getInteractionId() {
		return "PRPA_IN201309UV02";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		Segment qpd = t.getSegment("/.QPD");
		Element query = el(controlAct(message, "PRPA_TE201309UV02", t), "queryByParameter");
		id(query, "queryId", config("query.root", "1.3.6.1.4.1.21998.2.1.10.2"), t.get("/.QPD-2"));
		el(query, "statusCode", "code", "new");
		el(query, "responsePriorityCode", "code", "I");
		Element parameters = el(query, "parameterList");
		for (int i = 0; i < qpd.getField(4).length; i++) {
			// Each requested domain contributes the root in component 4, subcomponent 2.
			el(el(parameters, "dataSource"), "value", "root", Terser.get(qpd, 4, i, 4, 2));
		}
		Element patientIdentifier = el(parameters, "patientIdentifier");
		// Only the first QPD-3 repetition is read: component 4 subcomponent 2 and component 1 go
		// to id. Component 4 subcomponent 1, when present, becomes assigningAuthorityName.
		Element value = id(patientIdentifier, "value", Terser.get(qpd, 3, 0, 4, 2), Terser.get(qpd, 3, 0, 1, 1));
		if (Terser.get(qpd, 3, 0, 4, 1) != null) {
			value.setAttribute("assigningAuthorityName", Terser.get(qpd, 3, 0, 4, 1));
		}
		text(el(patientIdentifier, "semanticsText"), "Patient.Id");
	}
}
