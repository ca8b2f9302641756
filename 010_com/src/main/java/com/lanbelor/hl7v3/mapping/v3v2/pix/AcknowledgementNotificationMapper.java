package com.lanbelor.hl7v3.mapping.v3v2.pix;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;

/**
 * Maps the HL7 v3 acknowledgement of a PIX update notification to a v2 ACK (version 2.5).
 */
public class AcknowledgementNotificationMapper extends AbstractV3V2Mapper<MCCIIN000002UV01> {

	@Override
	public Message map_v3v2(MCCIIN000002UV01 in) throws Exception {
		return AcknowledgementMapper.map_v3v2_5(in);
	}
}
