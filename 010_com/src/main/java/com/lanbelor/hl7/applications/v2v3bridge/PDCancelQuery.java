/*
 * Handles a v2 PDQ cancel-query. The inbound message is mapped to a v3 QUQI_IN000003 cancel, sent
 * through a PDQ v3 consumer configured from the device, and the v3 acknowledgment is mapped back
 * to v2. Each step's duration is written to the archive log. A failure inside the main block is
 * logged and answered with a PDQ RSP error built from the inbound message rather than thrown.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakePdqRSPError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryCancelMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pdq.CancelQueryResponseMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PDCancelQuery extends BridgeApplication{

	public PDCancelQuery(DeviceConfiguration deviceConfiguration) {
		super(deviceConfiguration);
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {

		// The sending facility is used only to label the log entry's subject.
		String sending_facility = new GetMSHSendingFacilityForPrinting(in,log_message).execute();
		log_message.setSubject("QUERY from "+sending_facility);
		Message v2response = null;

		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage start");

			PdqV3Consumer consumer = new PdqV3Consumer();
			setConsumerConnection(consumer,log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

			// The timer is restarted before mapping, calling and mapping back, so each step's
			// duration is logged separately.
			long startTime = System.currentTimeMillis();

			QUQIIN000003UV01Type v3message = map_v2v3(in,updatableFields,FindCandidatesQueryCancelMapper.class);


			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();

			// The v3 message is sent only after the consumer's endpoint, SSL and audit settings
			// have been applied.
			MCCIIN000002UV01 v3response = consumer.activateQueryCancelSend(v3message);

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: V3 Pix Manager call end in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();

			v2response = map_v3v2(v3response, CancelQueryResponseMapper.class);

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: adapting V2 response");

			return v2response;
		} catch (Throwable e1) {

			// Catching Throwable means errors from mapping, connection setup or the remote call
			// all produce an error reply. The base class still copies the inbound header fields
			// onto that reply.
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PDCancelQuery.processMessage", e1);

			return new MakePdqRSPError(in, e1).execute();

		} 
	}
	
	@Override
	protected String getAction(){
		return "HL7 BRIDGE PDQ Cancel QUERY";
	}
}
