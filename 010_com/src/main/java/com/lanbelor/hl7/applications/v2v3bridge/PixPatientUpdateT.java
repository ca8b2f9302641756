/*
 * Sends an HL7 v2 patient update to a V3 PIX manager as a record-revised message and returns the
 * acknowledgement as a v2 reply. execute labels the log with the sending facility, completes
 * domains on PID-3 and configures a PixV3Consumer. It maps the message with RecordRevisedMapper,
 * sends it through recordRevisedSend and converts the MCCI acknowledgement back for the inbound
 * version. Each stage logs its duration, and a failure inside the try produces an error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientUpdateT extends BridgeApplication {
	public PixPatientUpdateT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
			throws ApplicationException {
		Message v2response;
		// Runs before the try, so an exception here is thrown to the caller rather than answered
		// with an ACK.
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);
		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientUpdateT.processMessage start");
			// Only PID-3 is completed; unlike the merge and identifier-change bridges, MRG is not
			// touched here.
			completeDomains(in,"PID",3,true,log_message);
			// The clock starts after domain completion but before consumer setup, so the
			// conversion time logged below includes the setup.
			long startTime = System.currentTimeMillis();

			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer,log_message);
				
			log_message.addInfo(CommandUtils.currentTime()+":[OK]PixPatientUpdateT.processMessage: sending message to:" 
							+ consumer.getEndpoint().toExternalForm());
			PRPAIN201302UV02 v3message = map_v2v3(in, updatableFields, RecordRevisedMapper.class);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			MCCIIN000002UV01 v3response = consumer.recordRevisedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage: V3 Pix Manager call end in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			// The reply is built for in.getVersion(), so it matches the inbound message's version.
			v2response = AcknowledgementMapper.map_v3v2(v3response,in.getVersion());
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientUpdateT.processMessage: adapting V2 response");
			return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientUpdateT.processMessage",e1);
			return new MakeACKError(in, e1).execute();
		}
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE UPDATE";
	}
}
