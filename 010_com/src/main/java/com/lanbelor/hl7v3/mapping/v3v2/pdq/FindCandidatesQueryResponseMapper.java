package com.lanbelor.hl7v3.mapping.v3v2.pdq;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps an HL7 v3 find candidates response (ITI-47) to a v2 PDQ response (RSP^K22): QAK with the
 * query tag, OK, NF or AE, the total, this answer's and the remaining quantities, and one PID per
 * patient (PID-3 identifiers, PID-5 name, PID-7 birth time, PID-8 gender, PID-11 address).
 */
public class FindCandidatesQueryResponseMapper extends AbstractV3V2Mapper<PRPAIN201306UV02> {

	@Override
	public Message map_v3v2(PRPAIN201306UV02 in) throws Exception {
		Element v3 = toDocument(in, "PRPA_IN201306UV02").getDocumentElement();
		StringBuilder er7 = new StringBuilder(msh(v3, "RSP^K22^RSP_K21")).append(msa(v3));
		String ack = "controlActProcess/queryAck/";
		er7.append("QAK|").append(e(value(v3, ack + "queryId/@extension"))).append("|")
				.append(e(value(v3, ack + "queryResponseCode/@code"))).append("||")
				.append(e(value(v3, ack + "resultTotalQuantity/@value"))).append("|")
				.append(e(value(v3, ack + "resultCurrentQuantity/@value"))).append("|")
				.append(e(value(v3, ack + "resultRemainingQuantity/@value"))).append("\r");
		er7.append("QPD\r");
		for (Node patient : nodes(v3, "controlActProcess/subject/registrationEvent/subject1/patient")) {
			Node person = nodes(patient, "patientPerson").get(0);
			String ids = cx(patient, "id");
			String other = cx(person, "asOtherIDs/id");
			er7.append("PID|||").append(ids).append(ids.length() > 0 && other.length() > 0 ? "~" : "").append(other).append("||")
					.append(e(value(person, "name/family"))).append("^").append(e(value(person, "name/given"))).append("||")
					.append(e(value(person, "birthTime/@value"))).append("|")
					.append(e(value(person, "administrativeGenderCode/@code"))).append("|||")
					.append(e(value(person, "addr/streetAddressLine"))).append("^^").append(e(value(person, "addr/city"))).append("^")
					.append(e(value(person, "addr/state"))).append("^").append(e(value(person, "addr/postalCode"))).append("^")
					.append(e(value(person, "addr/country"))).append("\r");
		}
		return parse(er7.toString());
	}
}
