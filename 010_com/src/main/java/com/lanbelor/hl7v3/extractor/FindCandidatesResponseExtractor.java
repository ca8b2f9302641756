package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;

/**
 * Reads values of a find candidates response.
 */
public class FindCandidatesResponseExtractor {

	/**
	 * @return the pointer to continue the query with: the ID of the query (queryAck/queryId)
	 */
	public static String extractContinuationPointer(PRPAIN201306UV02 response) {
		if (response.getControlActProcess() == null || response.getControlActProcess().getQueryAck() == null
				|| response.getControlActProcess().getQueryAck().getQueryId() == null) {
			return null;
		}
		return response.getControlActProcess().getQueryAck().getQueryId().getExtension();
	}
}
