/*
 * Builds the find candidates query body under the control act. It adds a queryByParameter with the
 * QPD-2 query tag as queryId, fixed status, modality and priority codes, an optional initial
 * quantity from RCP-2, and a parameterList. Each QPD-3 repetition that pairs a PID field path with
 * a value becomes one search parameter. Each QPD-8 repetition becomes one scoping organization.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;

import org.w3c.dom.Element;

/**
 * Maps a v2 PDQ query (QBP^Q22: QPD-2 the query tag, QPD-3 the demographics fields asked for as
 * @PID.n.m^value, QPD-8 the domains asked for, RCP-2 the quantity) to a patient registry find
 * candidates query (ITI-47).
 */
public class FindCandidatesQueryMapper extends AbstractV2V3Mapper<PRPAIN201305UV02> {

	@Override
	protected String getInteractionId() {
		return "PRPA_IN201305UV02";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		Segment qpd = t.getSegment("/.QPD");
		Element query = el(controlAct(message, "PRPA_TE201305UV02", t), "queryByParameter");
		id(query, "queryId", config("query.root", "1.3.6.1.4.1.21998.2.1.10.2"), t.get("/.QPD-2"));
		el(query, "statusCode", "code", "new");
		el(query, "responseModalityCode", "code", "R");
		el(query, "responsePriorityCode", "code", "I");
		if (t.get("/.RCP-2") != null) {
			el(query, "initialQuantity", "value", t.get("/.RCP-2"));
		}
		Element parameters = el(query, "parameterList");
		// Name, address and identifier parameters are created on first use and then reused, so
		// several QPD-3 entries fill one element.
		Element name = null, address = null, id = null;
		for (int i = 0; i < qpd.getField(3).length; i++) {
			String field = Terser.get(qpd, 3, i, 1, 1);
			String value = Terser.get(qpd, 3, i, 2, 1);
			// A repetition lacking either the field path or the value is skipped.
			if (field == null || value == null) {
				continue;
			}
			// Strips an optional @ and the PID. prefix, so "@PID.5.1.1" becomes "5.1.1"; paths
			// matching no branch below are ignored.
			field = field.replaceFirst("^@?PID\\.", "");
			if (field.equals("8")) {
				el(el(parameters, "livingSubjectAdministrativeGender"), "value", "code", value);
			} else if (field.matches("7(\\.1)*")) {
				el(el(parameters, "livingSubjectBirthTime"), "value", "value", value);
			} else if (field.matches("5\\.1(\\.1)?|5\\.2")) {
				name = name != null ? name : el(el(parameters, "livingSubjectName"), "value", "use", "SRCH");
				text(el(name, field.equals("5.2") ? "given" : "family"), value);
			} else if (field.matches("11\\.[1345]")) {
				address = address != null ? address : el(el(parameters, "patientAddress"), "value");
				// charAt(3) is the component digit: for "11.3", '3'-'1' is 2, giving city. The
				// pattern excludes 11.2, which is the null slot.
				text(el(address, new String[] {"streetAddressLine", null, "city", "state", "postalCode"}[field.charAt(3) - '1']), value);
			} else if (field.matches("3\\.1|3\\.4\\.2")) {
				id = id != null ? id : el(el(parameters, "livingSubjectId"), "value");
				// 3.1 sets the identifier's extension and 3.4.2 sets its root; a repeated entry
				// overwrites the attribute.
				id.setAttribute(field.equals("3.1") ? "extension" : "root", value);
			}
		}
		for (int i = 0; i < qpd.getField(8).length; i++) {
			// The root comes from component 4, subcomponent 2 of each repetition.
			el(el(parameters, "otherIDsScopingOrganization"), "value", "root", Terser.get(qpd, 8, i, 4, 2));
		}
	}
}
