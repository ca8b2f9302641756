package com.lanbelor.hl7v3.mapping.v3v2.pdq;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;

import org.w3c.dom.Element;

/**
 * Maps the HL7 v3 acknowledgement of a query cancel to the v2 answer to QCN^J01, ACK^J01.
 */
public class CancelQueryResponseMapper extends AbstractV3V2Mapper<MCCIIN000002UV01> {

	@Override
	public Message map_v3v2(MCCIIN000002UV01 in) throws Exception {
		Element v3 = toDocument(in, "MCCI_IN000002UV01").getDocumentElement();
		return parse(msh(v3, "ACK^J01^ACK") + msa(v3));
	}
}
