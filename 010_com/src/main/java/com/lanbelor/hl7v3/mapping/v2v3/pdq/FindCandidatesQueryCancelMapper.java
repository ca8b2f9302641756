package com.lanbelor.hl7v3.mapping.v2v3.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;

import org.w3c.dom.Element;

/**
 * Maps a v2 PDQ cancel (QCN^J01, QID-1 the query tag) to a query continuation that aborts the query (ITI-47).
 */
public class FindCandidatesQueryCancelMapper extends AbstractV2V3Mapper<QUQIIN000003UV01Type> {

	@Override
	protected String getInteractionId() {
		return "QUQI_IN000003UV01";
	}

	@Override
	protected void mapMessage(Element message, Terser t) throws HL7Exception {
		Element continuation = el(controlAct(message, "QUQI_TE000003UV01", t), "queryContinuation");
		id(continuation, "queryId", config("query.root", "1.3.6.1.4.1.21998.2.1.10.2"), t.get("/.QID-1"));
		el(continuation, "statusCode", "code", "aborted");
	}
}
