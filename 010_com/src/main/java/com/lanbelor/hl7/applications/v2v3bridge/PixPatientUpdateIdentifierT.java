/*
 * Forwards an HL7 v2 patient identifier change to a V3 PIX manager and returns the V3
 * acknowledgement as a v2 reply. execute labels the log with the sending facility, completes
 * domains on PID-3 and MRG-1, and configures a PixV3Consumer. It maps the message with
 * ChangePatientIDMapper, sends it through duplicatesResolvedSend and converts the MCCI
 * acknowledgement back. Each step writes a timed line to the shared archive log, and any failure
 * in the try is answered with an error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.ChangePatientIDMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientUpdateIdentifierT extends BridgeApplication {

	public PixPatientUpdateIdentifierT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
			throws ApplicationException {
	     Message v2response;
	     // Outside the try, so a failure reading the sending facility is thrown to the caller, not
	     // converted to an ACK.
	     String sending_facility = new GetMSHSendingFacilityForPrinting(in,log_message).execute();
	     log_message.setSubject("FEED from "+sending_facility);
	     try{
	    	log_message.addInfo(CommandUtils.currentTime()+":[OK]PixPatientUpdateIdentifierT.processMessage"+" start");
	        // Started before domain completion and consumer setup, so the conversion time logged
	        // after mapping includes both of those steps.
	        long startTime=System.currentTimeMillis();
	        // PID-3 and MRG-1 are completed before mapping because the mapper reads both; MRG-1 is
	        // the HL7 v2 prior identifier list.
	        completeDomains(in,"PID",3,true,log_message);
	        completeDomains(in,"MRG",1,true,log_message);
	        
			PixV3Consumer consumer=new PixV3Consumer();
			setConsumerConnection(consumer,log_message);

			log_message.addInfo(CommandUtils.currentTime()+":[OK]PixPatientUpdateIdentifierT.processMessage: sending message to:"+ consumer.getEndpoint().toExternalForm());

			PRPAIN201304UV02 v3message = map_v2v3(in, updatableFields, ChangePatientIDMapper.class);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateIdentifierT.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
			// This uses the same consumer call as the merge bridge; only the mapper that built
			// v3message differs.
			MCCIIN000002UV01 v3response = consumer.duplicatesResolvedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateIdentifierT.processMessage: V3 Pix Manager call end in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
			// No inbound version is passed here, unlike the merge and update bridges.
			v2response = AcknowledgementMapper.map_v3v2_5(v3response);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateIdentifierT.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientUpdateIdentifierT.processMessage: adapting V2 response...");
		    return v2response;
	     }catch(Throwable e1){
	    	log_message.addError(CommandUtils.currentTime()+":[ERROR]PixPatientUpdateIdentifierT.processMessage",e1);
	        return new MakeACKError(in,e1).execute();
	     }
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE UPDATE IDS";
	}
}
