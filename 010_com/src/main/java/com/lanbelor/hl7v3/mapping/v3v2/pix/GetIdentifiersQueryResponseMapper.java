package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.HL7LogicException;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps an HL7 v3 get identifiers query response (ITI-45) to a v2 PIX query response (RSP^K23):
 * QAK with the query tag and OK or NF, and a PID whose PID-3 holds the patient's identifiers. An
 * error answer (the patient is unknown, QPD-3) is thrown as such.
 */
public class GetIdentifiersQueryResponseMapper extends AbstractV3V2Mapper<PRPAIN201310UV02> {

	@Override
	public Message map_v3v2(PRPAIN201310UV02 in) throws Exception {
		Element v3 = toDocument(in, "PRPA_IN201310UV02").getDocumentElement();
		String status = value(v3, "controlActProcess/queryAck/queryResponseCode/@code");
		if ("AE".equals(status) || "AE".equals(value(v3, "acknowledgement/typeCode/@code"))) {
			String text = value(v3, "acknowledgement/acknowledgementDetail/code/@displayName");
			throw new HL7LogicException(null, text == null ? "Unknown patient" : text, "QPD", 1, 3, 1, 1, 1, HL7Exception.UNKNOWN_KEY_IDENTIFIER);
		}
		StringBuilder er7 = new StringBuilder(msh(v3, "RSP^K23^RSP_K23")).append(msa(v3));
		er7.append("QAK|").append(e(value(v3, "controlActProcess/queryAck/queryId/@extension"))).append("|").append(status == null ? "OK" : status).append("\r");
		er7.append("QPD||").append(e(value(v3, "controlActProcess/queryAck/queryId/@extension"))).append("\r");
		for (Node patient : nodes(v3, "controlActProcess/subject/registrationEvent/subject1/patient")) {
			String ids = cx(patient, "id");
			String other = cx(patient, "patientPerson/asOtherIDs/id");
			er7.append("PID|||").append(ids).append(ids.length() > 0 && other.length() > 0 ? "~" : "").append(other).append("||~^^^^^^S\r");
		}
		return parse(er7.toString());
	}
}
