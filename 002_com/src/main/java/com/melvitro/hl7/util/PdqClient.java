/*
 * Queries patient demographics over HL7 v2.5. getConnection opens a HAPI client to the configured
 * host and port. query builds a QBP with trigger Q22 from the patient's identifiers and family
 * name, sends it on that connection, and turns each QUERY_RESPONSE's PID into a PixPatientDto with
 * its identifiers.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.v25.datatype.CX;
import ca.uhn.hl7v2.model.v25.message.QBP_Q21;
import ca.uhn.hl7v2.model.v25.message.RSP_K21;
import ca.uhn.hl7v2.model.v25.segment.PID;
import ca.uhn.hl7v2.model.v25.segment.QPD;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;

/**
 * Patient demographics query over HL7 v2 (QBP^Q22, IHE PDQ): the patient's identifiers and
 * demographics as query parameters, the patients of the answer (RSP^K22) as PixPatientDto.
 */
public class PdqClient {

	public static Connection getConnection(String hl7Device, SpiritHL7ConnectionCfg.Hl7Conn conn, ArchiveLogMessage log, boolean tls) throws Exception {
		log.addInfo("PdqClient connect to " + hl7Device + " " + conn.getHL7Hostname() + ":" + conn.getHL7Port());
		return new DefaultHapiContext().newClient(conn.getHL7Hostname(), conn.getHL7Port(), tls);
	}

	/**
	 * @param domains the domains whose identifiers the answer shall hold (QPD-8), none for all
	 * @param algorithm the query's algorithm, sent as QPD-1's text
	 */
	public static HL7QueryResult query(Connection c, String sndApp, String sndFacility, PixPatientDto pat, IdentityDomainDto[] domains,
			String algorithm) throws Exception {
		QBP_Q21 qbp = new QBP_Q21();
		qbp.initQuickstart("QBP", "Q22", "P");
		qbp.getMSH().getSendingApplication().getNamespaceID().setValue(sndApp);
		qbp.getMSH().getSendingFacility().getNamespaceID().setValue(sndFacility);
		QPD qpd = qbp.getQPD();
		qpd.getMessageQueryName().getIdentifier().setValue("IHE PDQ Query");
		qpd.getMessageQueryName().getText().setValue(algorithm);
		qpd.getQueryTag().setValue(String.valueOf(System.nanoTime()));
		Terser t = new Terser(qbp);
		// n is the QPD-3 repetition index shared by all parameters: each identifier takes two
		// repetitions (its ID, then its authority's universal ID) and a family name one more, so
		// two identifiers and a name fill repetitions 0 to 4.
		int n = 0;
		for (Object o : pat.getPix()) {
			PixDto pix = (PixDto) o;
			param(t, n++, "@PID.3.1", pix.getPatientID());
			param(t, n++, "@PID.3.4.2", pix.getIdentityDom().getAuthUniversalID());
		}
		if (pat.getFamilyName() != null)
			param(t, n++, "@PID.5.1", pat.getFamilyName());
		// Each requested domain becomes one QPD-8 repetition holding only its universal ID in
		// component 4.2; an empty array adds none, and a null array fails here.
		for (int i = 0; i < domains.length; i++)
			t.set("QPD-8(" + i + ")-4-2", domains[i].getAuthUniversalID());
		// A reply of any other message type throws ClassCastException.
		RSP_K21 rsp = (RSP_K21) c.getInitiator().sendAndReceive(qbp);
		ArrayList<PixPatientDto> list = new ArrayList<PixPatientDto>();
		for (int i = 0; i < rsp.getQUERY_RESPONSEReps(); i++) {
			// Only the first patient-name repetition is read, and the birth time is kept as its
			// raw HL7 string.
			PID pid = rsp.getQUERY_RESPONSE(i).getPID();
			PixPatientDto dto = new PixPatientDto();
			dto.setFamilyName(pid.getPatientName(0).getFamilyName().getSurname().getValue());
			dto.setGivenName(pid.getPatientName(0).getGivenName().getValue());
			dto.setBirthdate(pid.getDateTimeOfBirth().getTime().getValue());
			dto.setSex(pid.getAdministrativeSex().getValue());
			// Every PID-3 repetition becomes a PixDto whose new IdentityDomainDto takes the
			// assigning authority's namespace, universal ID and its type.
			for (CX cx : pid.getPatientIdentifierList()) {
				PixDto pix = new PixDto();
				pix.setPatientID(cx.getIDNumber().getValue());
				IdentityDomainDto dom = new IdentityDomainDto();
				dom.setAuthNamespaceID(cx.getAssigningAuthority().getNamespaceID().getValue());
				dom.setAuthUniversalID(cx.getAssigningAuthority().getUniversalID().getValue());
				dom.setAuthUniversalIDType(cx.getAssigningAuthority().getUniversalIDType().getValue());
				pix.setIdentityDom(dom);
				dto.addPix(pix);
			}
			list.add(dto);
		}
		return new HL7QueryResult(list.toArray());
	}

	private static void param(Terser t, int rep, String field, String value) throws Exception {
		t.set("QPD-3(" + rep + ")-1", field);
		t.set("QPD-3(" + rep + ")-2", value);
	}
}
