/*
 * Bridges an inbound HL7 v2 merge message to a V3 PIX manager and turns the V3 acknowledgement
 * back into a v2 reply. execute tags the archive log with the sending facility, then completes
 * domains on PID-3 and MRG-1 through inherited helpers. It sets up a PixV3Consumer, maps the
 * message with DuplicatesResolvedMapper, sends it, and maps the MCCI acknowledgement back for the
 * inbound message's version. Each stage appends a timed line to the shared log message, and a
 * failure inside the try yields an error ACK instead of an exception.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.DuplicatesResolvedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientMergeT extends BridgeApplication {
	public PixPatientMergeT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
			throws ApplicationException {
		Message v2response;
		// The facility lookup sits outside the try, so a failure here reaches the caller as an
		// exception rather than becoming an error ACK.
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);

		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientMergeT.processMessage start");
			// Both identifier lists are completed before mapping so the mapper reads the completed
			// values; in HL7 v2, MRG-1 carries the prior patient identifiers.
			completeDomains(in,"PID",3,true,log_message);
			completeDomains(in,"MRG",1,true,log_message);

			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer,log_message);
					
			log_message.addInfo(
					CommandUtils.currentTime() + ":[OK]PixPatientMergeT.processMessage: sending message to:"+ consumer.getEndpoint().toExternalForm());

			// The clock starts after consumer setup, so the conversion time logged below covers
			// only map_v2v3.
			long startTime = System.currentTimeMillis();
			PRPAIN201304UV02 v3message = map_v2v3(in, updatableFields, DuplicatesResolvedMapper.class);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientMergeT.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
			startTime = System.currentTimeMillis();
			MCCIIN000002UV01 v3response = consumer.duplicatesResolvedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientMergeT.processMessage: V3 Pix Manager call end in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			// Passing in.getVersion() makes the reply's version follow the inbound message.
			v2response = AcknowledgementMapper.map_v3v2(v3response,in.getVersion());
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientMergeT.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientMergeT.processMessage: adapting V2 response");
			
			return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientMergeT.processMessage",e1);
			return new MakeACKError(in, e1).execute();
		}
	}
	@Override
	protected String getAction() {
		return "HL7 BRIDGE MERGE";
	}
}
