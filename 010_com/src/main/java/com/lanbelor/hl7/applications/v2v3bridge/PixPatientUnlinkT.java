/*
 * Bridges an inbound HL7 v2 unlink message to a V3 PIX manager and converts the V3 acknowledgement
 * into a v2 reply. After tagging the log with the sending facility, execute completes domains on
 * field 3 of the first PID segment and sets up a PixV3Consumer. It then maps the message with
 * PatientUnlinkMapper, sends it through duplicatesResolvedSend and maps the MCCI acknowledgement
 * back. Every stage adds a timed line to the shared archive log, and a failure inside the try
 * becomes an error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.PatientUnlinkMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientUnlinkT extends BridgeApplication {
	public PixPatientUnlinkT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
			throws ApplicationException {
		Message v2response;
		// This lookup runs before the try, so its exceptions propagate to the caller instead of
		// producing an error ACK.
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);
		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientUnlinkT.processMessage start");

			// The clock starts before the segment lookup, domain completion and consumer setup, so
			// the "converted in" time logged below includes all of them, not just map_v2v3.
			long startTime = System.currentTimeMillis();
			// SegmentFinder searches the message tree, and findSegment("PID", 0) returns the first
			// PID repetition. Only that segment's identifiers are completed, whereas the merge
			// bridge passes the whole message and a segment name.
			SegmentFinder f = new SegmentFinder(in);
			completeDomains(f.findSegment("PID", 0),3,true,log_message);
			completeDomains(f.findSegment("PID", 0),3,true,log_message);
			
			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer,log_message);

			log_message.addInfo(
					CommandUtils.currentTime() + ":[OK]PixPatientUnlinkT.processMessage: sending message to:"+ consumer.getEndpoint().toExternalForm());

			// The mapper reads PID-3 after completion, so completion must stay ahead of this call.
			PRPAIN201304UV02 v3message = map_v2v3(in, updatableFields, PatientUnlinkMapper.class);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUnlinkT.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
			MCCIIN000002UV01 v3response = consumer.duplicatesResolvedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUnlinkT.processMessage: V3 Pix Manager call end in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
			// Unlike the merge and update bridges, this acknowledgement mapping takes no version
			// from the inbound message.
			v2response = AcknowledgementMapper.map_v3v2_5(v3response);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUnlinkT.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientUnlinkT.processMessage: adapting V2 response...");
            return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientUnlinkT.processMessage",e1);
            return new MakeACKError(in,e1).execute();
		}
	}
	@Override
	protected String getAction() {
		return "HL7 BRIDGE UNLINK";
	}
}
