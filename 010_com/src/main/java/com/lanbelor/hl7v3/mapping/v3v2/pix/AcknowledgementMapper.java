package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;

import org.w3c.dom.Element;

/**
 * Maps an HL7 v3 accept acknowledgement to a v2 ACK: MSA-1 its type code (AA, AE, AR), MSA-2 the
 * ID of the message it acknowledges, MSA-3 the text of its error.
 */
public class AcknowledgementMapper extends AbstractV3V2Mapper<MCCIIN000002UV01> {

	public static Message map_v3v2(MCCIIN000002UV01 in, String version) throws Exception {
		Element v3 = toDocument(in, "MCCI_IN000002UV01").getDocumentElement();
		return parse(msh(v3, "ACK").replace("|P|2.5\r", "|P|" + version + "\r") + msa(v3));
	}

	public static Message map_v3v2_5(MCCIIN000002UV01 in) throws Exception {
		return map_v3v2(in, "2.5");
	}

	@Override
	public Message map_v3v2(MCCIIN000002UV01 in) throws Exception {
		return map_v3v2_5(in);
	}
}
