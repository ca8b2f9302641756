package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;

import org.w3c.dom.Element;

/**
 * Maps a v2 PDQ continuation query (QBP^Q22 with DSC-1, the continuation pointer, and RCP-2, the quantity) to a query continuation (ITI-47) of the query the pointer names.
 */
public class QueryContinuationMapper extends AbstractV2V3Mapper<QUQIIN000003UV01Type> {

	@Override
	protected String getInteractionId() {
		return "QUQI_IN000003UV01";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		Element continuation = el(controlAct(message, "QUQI_TE000003UV01", t), "queryContinuation");
		id(continuation, "queryId", config("query.root", "1.3.6.1.4.1.21998.2.1.10.2"), t.get("/.DSC-1"));
		el(continuation, "statusCode", "code", "waitContinuedQueryResponse");
		if (t.get("/.RCP-2") != null) {
			el(continuation, "continuationQuantity", "value", t.get("/.RCP-2"));
		}
	}
}
